/*
 * Downloads a feed and reads its items. fetchXml returns the response body as text, parseXml
 * builds a DOM Document from that text, and getValue reads an element's text from an item element
 * of that document. No state is kept between calls, so one instance can serve many feeds. Every
 * failure reaches the caller as an exception.
 */
package com.britetec.android.radio.service;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches an RSS feed and reads the values of its items.
 */
public class FeedParser {

    public String fetchXml(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // This runs whether or not reading succeeded, so the connection is released even when
            // the read throws.
            connection.disconnect();
        }
    }

    public Document parseXml(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The text of the item's first element of that name, or null when it has none.
     */
    public String getValue(Element item, String name) {
        NodeList nodes = item.getElementsByTagName(name);
        // getElementsByTagName searches all descendants, not just direct children, in document
        // order.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}
