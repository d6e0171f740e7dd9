/*
 * Shows the privacy policy page. It sets the toolbar title and icons and hides the ad, then loads
 * a fixed HTTPS page in a WebView with JavaScript enabled, and PolicyWebViewClient keeps every
 * link that is followed inside that WebView.
 */
package com.britetec.android.radio.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.util.AppUtils;
import com.ispl.android.radio.R;

public class PrivacyPolicyFragment extends Fragment {

	private Typeface typeface;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_privacy, container, false);

		initViews(view);
		return view;
	}

	private void initViews(View view) {
		AppUtils.setFragmentVisible(true);
		((MainActivity) getActivity()).setAdVisibility(false);
		typeface = AppUtils.getTypeface();

		TextView pageNameView = (TextView) getActivity().findViewById(R.id.page_name_textview);
		pageNameView.setTypeface(typeface);
		pageNameView.setText(getResources().getString(R.string.privacy_policy));

		// These icons are in the activity's layout and may be missing, hence the null checks
		// before changing visibility.
		ImageView musicImageView = (ImageView) getActivity().findViewById(R.id.music_imageview);
		ImageView countryImageView = (ImageView) getActivity().findViewById(R.id.country_imageview);

		if (musicImageView != null) {
			musicImageView.setVisibility(View.VISIBLE);
		}

		if (countryImageView != null) {
			countryImageView.setVisibility(View.GONE);
		}

		WebView contactWebView = (WebView) view.findViewById(R.id.help_webview);
		contactWebView.getSettings().setJavaScriptEnabled(true);
		contactWebView.loadUrl("https://radioapp.example/terms-of-service-and-privacy-policy/");
		contactWebView.setWebViewClient(new PolicyWebViewClient());

	}

	public class PolicyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

	}
}
