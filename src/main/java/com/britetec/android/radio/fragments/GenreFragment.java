/*
 * Shows the list of genres along with a country selector. initViews makes sure the country and
 * genre lists cached in AppUtils are loaded, hides the music icon and shows the selected country's
 * flag. It then makes the flag open a country dialog and adds one row per genre. The first genre
 * row opens GenresFragment with its name as the "title" param, and any other row opens
 * MusicSearchFragment to search by the genre name. In the dialog, a tapped country becomes the
 * only selected one, its icon replaces the flag and its id is saved as the "country" preference.
 */
package com.britetec.android.radio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.adapter.CountryAdapter;
import com.britetec.android.radio.model.Country;
import com.britetec.android.radio.model.Genre3;
import com.britetec.android.radio.util.AppUtils;
import com.ispl.android.radio.R;

import java.util.List;

/**
 * The fragment itself listens only for clicks on the country flag image.
 */
public class GenreFragment extends Fragment implements View.OnClickListener{

	private Context context = null;
	private LinearLayout listLayout = null;
	private Typeface typeface = null;
	
	private List<Country> countries = null;
	
	private String logTag = "FreeMusic";
	
	private boolean debugEnabled = AppUtils.DEBUG;
	
	private List<Genre3> genres = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_genres, container, false);
		initViews(rootView);
		return rootView;
	}
	
	
	private void initViews(View rootView){
		
		context = getActivity().getApplicationContext();
		
		AppUtils.setFragmentVisible(true);
		
		MainActivity baseActivity = (MainActivity) getActivity();
		baseActivity.setAdVisibility(false);
		
		typeface = AppUtils.getTypeface();
		
		countries = AppUtils.getCountries();
		if(countries == null){
			// Country icons come from a typed array resource and are handed to loadCountries,
			// which fills the shared cache read on the next line.
			TypedArray ar = getResources().obtainTypedArray(R.array.country_icon_array);
			AppUtils.loadCountries(context,ar);
			countries = AppUtils.getCountries();
		}
		
		genres = AppUtils.getGenres();
		if(genres == null){
			
			AppUtils.loadGenres(context);
			genres = AppUtils.getGenres();
		}
		
		
		ImageView musicImageView = (ImageView) getActivity().findViewById(R.id.music_imageview);
		
		ImageView countryImageView = (ImageView) getActivity().findViewById(R.id.country_imageview);
		
		if(musicImageView != null){
			musicImageView.setVisibility(View.GONE);
		}
		
		String country = AppUtils.getSelectedCountry(context);
		if(debugEnabled){
			Log.v(logTag, "Selected Country : "+country);
		}
		
		if(countryImageView != null){
			countryImageView.setVisibility(View.VISIBLE);
			
			// The drawable is looked up by the lowercased country name, so a value "US" looks for
			// a drawable named "us". A result of 0 means no such drawable exists, and the default
			// R.drawable.in is used.
			int resID = context.getResources().getIdentifier(country.toLowerCase(), "drawable", context.getPackageName());
			
			if(resID == 0){
				countryImageView.setImageDrawable(getResources().getDrawable(R.drawable.in));
			}else{
				countryImageView.setImageResource(resID);
			}
			
		}
		
		// onClick below handles this image by switching on its view id.
		countryImageView.setOnClickListener(this);
		
		listLayout = (LinearLayout) rootView.findViewById(R.id.geners_list_linearlayout);
		
		addGenreRows();
		
		TextView pageTitle = (TextView) getActivity().findViewById(R.id.page_name_textview);
		pageTitle.setTypeface(typeface);
		pageTitle.setText(getResources().getString(R.string.genres));
	}
	
	
	
	
	@Override
	public void onClick(View view) {
		
		switch(view.getId()){
		
			case R.id.country_imageview:
				showCountryDialog();
				break;
		}
		
	}

	private void showCountryDialog(){
		
		// A full-screen dialog with no title bar that an outside touch cannot close. Its views are
		// looked up only after setContentView.
		final Dialog dialog = new Dialog(getActivity()); 
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.custom_country_dialog);
	    
	    Window window = dialog.getWindow(); 
	    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    dialog.setCanceledOnTouchOutside(false);
	    
	    dialog.show();
	    
	    
	    TextView cancelTextView = (TextView) dialog.findViewById(R.id.cancel_textview);
	    cancelTextView.setTypeface(typeface);
	    
	    cancelTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				
			}
		});
	    
	    final CountryAdapter listAdapter = new CountryAdapter(context, countries);
	    
	    ListView countryListView = (ListView) dialog.findViewById(R.id.country_name_listview);
	    
	    countryListView.setAdapter(listAdapter);
	    
	    countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        
	    	  // Every country is cleared first, so only the tapped one is marked selected.
	    	  for(Country c : countries){
	    		  c.setSelected(false);
	    	  }
	    	  
	    	  Country country = countries.get(position);
	          if(debugEnabled){
	        	  Log.v(logTag, "Selected Item Position : "+position);
	          }
	          
	          country.setSelected(true);
	          if(debugEnabled){
	        	  Log.v(logTag, "Selected Country : "+country.getName());
	          }	          
	          
	          
	          ImageView countryImageView = (ImageView) getActivity().findViewById(R.id.country_imageview);
	          countryImageView.setImageResource(country.getIcon());
	          
	          dialog.dismiss();
	          
	          // The chosen id is saved under the "country" key. The flag was already updated from
	          // the in-memory list just above.
	          AppUtils.savePreference("country",country.getId(),context);
	      }
	    });   
		
	}	
	
	private void addGenreRows(){
		
		// genres must be non-null here, because the loop calls size on it directly.
		for(int i=0;i<genres.size();i++){
			
			addGenreRow(genres.get(i),i);
		}
	}
	
	private void addGenreRow(final Genre3 genre, int j){
		
		final RelativeLayout row = (RelativeLayout) View.inflate(getActivity(), R.layout.custom_category_listview_row, null);
		// The row id is the genre's index, which the click handler uses to look the genre up
		// again. Index 0 also selects the top-list branch.
		row.setId(j);
		
		TextView name = (TextView) row.findViewById(R.id.category_name_textview);
		
		ImageView countryImageView = (ImageView) row.findViewById(R.id.category_imageview);
		countryImageView.setVisibility(View.GONE);
		
		name.setTypeface(AppUtils.getTypeface());
		
		if(genre != null){
			name.setText(genre.getName());
		}		
		
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				row.setBackgroundColor(getResources().getColor(R.color.sky_blue));
				
				Genre3 gData = genres.get(view.getId());
				
				if(gData != null){
					
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					MainActivity.removeFragments(fragmentManager);
					
					// The first row opens the top list, the others search by genre
					if(view.getId() == 0){
						// The genre name becomes the "title" param for GenresFragment.
						AppUtils.putParam("title",gData.getName());
						
						GenresFragment genresTopFragment = new GenresFragment();
					    if(genresTopFragment!=null){				    	
					    	transaction.add(R.id.frame_container, genresTopFragment,"ItuneTop");
					    	transaction.show(genresTopFragment);
					    	transaction.commit();
					    }
						
					}else{
						
						// The genre name is used as the search text, with "ItuneSearch" stored as
						// its source marker.
						AppUtils.putParam("search_song", gData.getName());
						
						AppUtils.putParam("from_search","ItuneSearch");
						
						MusicSearchFragment searchFragment = new MusicSearchFragment();
						if(searchFragment!=null){				    	
							transaction.add(R.id.frame_container,searchFragment,"SearchMusic");						
							transaction.show(searchFragment);
							transaction.commit();
						}
					}
					
				}
				
			}
		});
		
		listLayout.addView(row);
	}
	
	
	
}
