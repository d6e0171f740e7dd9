/*
 * Lists Billboard countries as rows with a name and icon, and opens a chart for the tapped
 * country. initViews takes the country list cached in AppUtils, loading it on first use, sets the
 * page title and adds one row per country. A click stores the country's id and name in the shared
 * AppUtils params. It then clears the existing fragments and adds a BillboardChartFragment, which
 * reads those two params when it builds its feed URL.
 */
package com.britetec.android.radio.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.model.Country;
import com.britetec.android.radio.util.AppUtils;
import com.ispl.android.radio.R;

import java.util.List;

public class BillboardCountryFragment extends Fragment{

	private Context context = null;
	private LinearLayout listLayout = null;
	private Typeface typeface = null;	
	private List<Country> countries = null;
	
	private String logTag = "FreeMusic";
	
	private boolean debugEnabled = AppUtils.DEBUG;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_genres, container, false);
		initViews(rootView);
		return rootView;
	}
	
	
	private void initViews(View rootView){
		
		context = getActivity().getApplicationContext();
		
		MainActivity baseActivity = (MainActivity) getActivity();
		baseActivity.setAdVisibility(false);
		
		AppUtils.setFragmentVisible(true);
		
		typeface = AppUtils.getTypeface();
		
		// The list is cached in AppUtils. If it is missing, it is loaded once and read again. If
		// it is still null, no rows are added.
		countries = AppUtils.getBillboardCountries();
		if(countries == null){
			AppUtils.loadBillboardCountries(context);
			countries = AppUtils.getBillboardCountries();
		}
		
		TextView pageTitle = (TextView) getActivity().findViewById(R.id.page_name_textview);
		pageTitle.setTypeface(typeface);
		pageTitle.setText(getResources().getString(R.string.billboard));
		
		listLayout = (LinearLayout) rootView.findViewById(R.id.geners_list_linearlayout);
		
		if(countries != null){
			addCountryRows();
		}
		
	}
	
	
	private void addCountryRows(){
		
		for(int i=0;i<countries.size();i++){
			
			addCountryRow(countries.get(i),i);
		}
	}
	
	/**
	 * The row id j is the country's index in countries, which the click handler uses to fetch the
	 * same entry again.
	 */
	private void addCountryRow(final Country country, int j){
		
		final RelativeLayout row = (RelativeLayout) View.inflate(getActivity(), R.layout.custom_category_listview_row, null);
		row.setId(j);
		
		TextView name = (TextView) row.findViewById(R.id.category_name_textview);
		ImageView imageView = (ImageView) row.findViewById(R.id.category_imageview);
		name.setTypeface(AppUtils.getTypeface());
		
		// A null entry still gets a clickable row with the layout's default text and icon.
		// Clicking it finds null and does nothing.
		if(country != null){
			name.setText(country.getName());
			imageView.setImageResource(country.getIcon());
		}		
		
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				row.setBackgroundColor(getResources().getColor(R.color.sky_blue));
				
				Country bData = countries.get(view.getId());
				
				if(bData != null){
					
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					MainActivity.removeFragments(fragmentManager);
					
					String id = bData.getId();
					String name = bData.getName();
					
					if(debugEnabled){
						Log.v(logTag, "Selected Country : "+name + " - "+id);
					}
					
					// These params must be set before the chart fragment is created, because its
					// initViews reads "id" and "name" from them.
					AppUtils.putParam("id", id);
					AppUtils.putParam("name",name);
					
					BillboardChartFragment billboardDetailFragment = new BillboardChartFragment();
				    if(billboardDetailFragment!=null){				    	
				    	transaction.add(R.id.frame_container,billboardDetailFragment,"BillboardDetail");
				    	transaction.show(billboardDetailFragment);
				    	transaction.commit();
				    }
					
				}
				
			}
		});
		
		listLayout.addView(row);
		
	}
	
	
}
