/*
 * A full-screen web page for a discover item. The title and url arrive as Intent extras, the title
 * goes in the action bar, and the url loads in a WebView with JavaScript and DOM storage on. Links
 * inside the page load in the same WebView, and the spinner is hidden once loading reaches 70
 * percent. Geolocation requests are put to the user in a dialog and the answer is not remembered,
 * and the back button closes the activity.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

import unnamed.AppLog;

public class ActivityDiscoverDetail extends BaseActivtiy {

	public static final String LOG_TAG = "FragmentMainDiscoverDetail";

	private WebView webView;
	private ProgressBar progressBar;
	private View backButton;// action bar back

	/**
	 * Stays an empty string when the Intent has no usable url extra.
	 */
	private String url = "";
	/**
	 * Replaced by the extra in initExtras, and becomes null if that extra is absent.
	 */
	private String title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before initViews, which reads title and url.
		initExtras();
		// The layout must be set before initViews, which looks up its views.
		setContentView(R.layout.fragment_main_discover_detail);
		initViews();
		initListeners();
	}


	@Override
	protected void initViews() {
		TextView titleTV = (TextView) findViewById(R.id.action_bar_title);
		titleTV.setText(title);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		backButton = findViewById(R.id.action_bar_button_back);
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new DetailWebClient());
		webView.setWebChromeClient(new DetailChromeClient());

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// A wide viewport together with overview mode makes the page fit the screen width when it
		// first loads.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		webView.loadUrl(url);
	}

	@Override
	protected void initListeners() {
		BackClickListener backClickListener = new BackClickListener();
		backButton.setOnClickListener(backClickListener);
	}

	@Override
	protected void initExtras() {
		Intent intent = this.getIntent();
		if (intent == null) {
			AppLog.error(LOG_TAG, "getIntent() == null");
		} else {
			title = intent.getStringExtra("title");
			String extraUrl=intent.getStringExtra("url");
			if(!TextUtils.isEmpty(extraUrl)){
				if (!extraUrl.startsWith("http")){
					url="http://"+extraUrl;
				}else {
					url=extraUrl;
				}
			}
			// Logs the raw extra before normalisation, not the url actually loaded.
			AppLog.debug(LOG_TAG, "mURL:" + extraUrl);
		}
	}

	class DetailWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean consumed=false;
			if (url != null) {
				view.loadUrl(url);
				consumed=true;
			}
			return consumed;
		}
	}

	class DetailChromeClient extends WebChromeClient {
		@TargetApi(Build.VERSION_CODES.ECLAIR)
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			new AlertDialog.Builder(ActivityDiscoverDetail.this)
					.setMessage(origin + " wants to use your location.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The third argument, false, means the choice is not kept, so the page
							// is asked again on its next request.
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Dismissing the dialog counts as a denial, so the page always gets an
							// answer.
							callback.invoke(origin, false, false);
						}
					})
					.show();
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The spinner is made visible only in initViews. Once hidden here it stays hidden for
			// later pages loaded in this WebView.
			if (newProgress >= 70 && progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	class BackClickListener implements View.OnClickListener {


		@Override
		public void onClick(View view) {
			// Only the back button uses this listener. The id check keeps it from closing the
			// activity if it is attached to another view.
			if (view.getId() == R.id.action_bar_button_back) {
				finish();
			}
		}
	}

}
