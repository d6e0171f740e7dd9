/*
 * Shows a music chart as a list of song titles read from an RSS feed, and opens a music search
 * when a title is tapped. initViews reads "id" and "name" from the shared AppUtils params, sets
 * the page title and starts ChartLoadTask with a feed URL built from the id. The task shows a
 * progress dialog, then downloads and parses the feed off the main thread and collects each item
 * title into its own list. Back on the main thread, it adds one row per title and dismisses the
 * dialog. The progressDialog field is shared between onPreExecute, which creates it, and
 * showResults, which closes it.
 */
package com.britetec.android.radio.fragments;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.service.FeedParser;
import com.britetec.android.radio.util.AppUtils;
import com.ispl.android.radio.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BillboardChartFragment extends Fragment{

	private LinearLayout listLayout = null;
	private Typeface typeface = null;
	private ProgressDialog progressDialog;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_genres, container, false);
		initViews(rootView);
		return rootView;
	}
	
	
	private void initViews(View rootView){
		
		MainActivity baseActivity = (MainActivity) getActivity();
		baseActivity.setAdVisibility(false);
		
		typeface = AppUtils.getTypeface();
		
		// With no params map, id and name stay empty, so the feed URL ends in "charts/" and the
		// heading shows only the suffix text.
		Map<String,String> map = AppUtils.getParams();
		String name = "";
		String id = "";
		if(map != null){
			id = map.get("id");
			name = map.get("name");
		}
		
		
		listLayout = (LinearLayout) rootView.findViewById(R.id.geners_list_linearlayout);
		
		TextView pageTitle = (TextView) getActivity().findViewById(R.id.page_name_textview);
		pageTitle.setTypeface(typeface);
		pageTitle.setText(name+" "+getResources().getString(R.string.billboard));
		
		// The id is appended to the path as it is, with no encoding.
		final String url = "http://www.billboard.com/rss/charts/"+id;
		
		ChartLoadTask chartLoadTask = new ChartLoadTask();
	    chartLoadTask.execute(url);		
		
	}
	
	
	/**
	 * Titles pass from the worker thread to the main thread through the chartItems list, not
	 * through the String result. That result is always the empty string.
	 */
	private class ChartLoadTask extends AsyncTask<String, Object, String> {
		    

		List<String> chartItems = new ArrayList<String>();
		     
		@Override
	    protected String doInBackground( String... params ) {
			return fetchChartTitles(params);
	    }		 
	     
		@Override
	    protected void onPostExecute( String result ) {
			showResults(result);
	    }
	    
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.loadig_billboard));		    
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	    
		
		/**
		 * Any exception, such as a malformed URL, a failed fetch or a parse error, is printed and
		 * swallowed. chartItems then keeps whatever titles were added before the failure, and
		 * those rows are still shown. Each colon in a title becomes a period. For example, "1:
		 * Song" is stored as "1. Song", which the row click handler later recognises as a position
		 * prefix.
		 */
		protected String fetchChartTitles(String... params) {

			String result = "";

			try {
				// Ready a URL object with the supplied feed address (assume all is well)
				URL url = new URL( params[0] );

				// It makes sense to check the URL before trying to connect...
				if( url != null ) {
		    		FeedParser feedParser = new FeedParser();
			    	String xml = feedParser.fetchXml(url.toString());

					if( xml != null ) {

						// Ready a Document object
						Document document = feedParser.parseXml(xml);

						if( document != null ) {
							// Get a list of "item" Elements within the Document
							NodeList items = document.getElementsByTagName( "item" );

							if( items != null ) {
								// Iterate over this Element list...
								for( int i = 0; i < items.getLength(); i++ ) {

									// Get a specific Element from the list...
									Element item = (Element)items.item( i );
					
									if(item != null){								
										String title = feedParser.getValue(item, "title");
										
										if(title != null){
											if(title.contains(":")){
												title = title.replace(":",".");
											}
											chartItems.add(title);
										}
									}

								}
							}
						}
					}
				}
			}
			catch( Exception e ) { e.printStackTrace(); }
			return result;
		}

		/**
		 * Runs on the main thread after the fetch. Rows are added first, and the dialog is
		 * dismissed only if it still exists and is showing.
		 */
		protected void showResults(String result) {
			addSongRows(chartItems);
			
			if(progressDialog!=null){
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		}
	}
	
	
	/**
	 * Each row's view id is set to its index in songTitles, so a click looks its title up by view
	 * id rather than holding the string.
	 */
	private void addSongRows(List<String> songTitles){
		
		if(songTitles != null){
			
			final Typeface typeface = AppUtils.getTypeface();
			
			for(int i=0;i<songTitles.size();i++){
				
				String title = songTitles.get(i);
				
				final LinearLayout row = (LinearLayout) View.inflate(getActivity(), R.layout.custom_billboard_detail_listview_row, null);
				row.setId(i);
				
				TextView name = (TextView) row.findViewById(R.id.name_textview);
				name.setText(title);
				name.setTypeface(typeface);
				
				row.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						row.setBackgroundColor(getResources().getColor(R.color.sky_blue));
						
						String songName = songTitles.get(view.getId());
						
						if(songName != null){
							
							FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
							FragmentTransaction transaction = fragmentManager.beginTransaction();
							// Existing fragments are cleared through MainActivity before the
							// search fragment is added in this transaction.
							MainActivity.removeFragments(fragmentManager);
							
							// Drop the chart position prefix
							if(songName.contains(". ")){
								
								// Keeps the text after the first ". ". For example, in "1. Bad
								// Habits" indexOf gives 1, so the substring from 2 is " Bad
								// Habits", and the trim leaves "Bad Habits".
								songName = songName.substring(songName.indexOf(". ")+1, songName.length());
								
								songName = songName.trim();
							}
							
							// The cleaned title and a source marker go into the shared params
							// before the search fragment is created and committed.
							AppUtils.putParam("search_song",songName);
			
							AppUtils.putParam("from_search","BillBoardSearch" );
							
							MusicSearchFragment searchFragment = new MusicSearchFragment();
							if(searchFragment!=null){				    	
								transaction.add(R.id.frame_container,searchFragment,"SearchMusic");						
								transaction.show(searchFragment);
								transaction.commit();
							}
			
						}
			
					}
				});
				
				listLayout.addView(row);
				
			}
		}
	}			
	

}
