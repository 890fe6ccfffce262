package com.cysavik.CysaVik;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.cysavik.CysaVik.base.ui.C2WActivity;

/**
 * Shows the web page of the extra "url" (the terms of use) under the title of the extra "title".
 */
public class WebActivity extends C2WActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// Links open inside this screen
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("title") != null) {
				getSupportActionBar().setTitle(extras.getString("title"));
			}
			if (extras.getString("url") != null) {
				// Without "url" the page stays blank.
				webView.loadUrl(extras.getString("url"));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes the screen; it does not go back through the page history.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
