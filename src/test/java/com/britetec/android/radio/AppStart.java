/*
 * Launches the app once and prints its first screen: the page title, then the texts of the page,
 * then those of any dialog on top, marked [dialog]. Nothing is asserted, so the test fails only if
 * launch does.
 */
package com.britetec.android.radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: MainActivity launched in Robolectric, the app's host, with the stand-in server
 * up. Prints the page title and the texts of the page, top to bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch();
        StringBuilder screen = new StringBuilder("\n== " + AppHost.pageTitle(activity) + " ==\n");
        for (String text : AppHost.texts(activity)) {
            screen.append(text).append('\n');
        }
        for (String text : AppHost.dialogTexts()) {
            screen.append("[dialog] ").append(text).append('\n');
        }
        System.out.println(screen);
    }
}
