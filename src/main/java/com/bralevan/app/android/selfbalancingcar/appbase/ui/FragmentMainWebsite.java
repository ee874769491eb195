/*
 * Shows the app's website in a WebView with JavaScript, DOM storage and overview-mode scaling
 * turned on. The URL comes from the website_url string passed through SystemUtils.toServerUrl. A
 * chrome client hides the progress bar once loading reaches 70 percent. It answers geolocation
 * prompts, granting them only when the asking origin matches the website URL by scheme, host and
 * port. A view client keeps followed links inside the same WebView.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import unnamed.SystemUtils;

public class FragmentMainWebsite extends AbstractFragment {
    public static final String TAG = "FragmentMainWebsite";
    public static final int DEFAULT_VALUE = 0;
    private ProgressBar progressBar;
    private String websiteUrl;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_main_website, container, false);
        initWebView(view);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    private void initWebView(View view) {
        WebView webView = (WebView) view.findViewById(R.id.webview);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        webView.setWebViewClient(new LinkWebViewClient());
        webView.setWebChromeClient(new ProgressWebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);

        // websiteUrl is stored before loading so that isWebsiteOrigin has it when a page asks for
        // location.
        websiteUrl = SystemUtils.toServerUrl(getActivity().getString(R.string.website_url));
        webView.loadUrl(websiteUrl);
    }

    private boolean isWebsiteOrigin(String origin) {
        if (origin == null || websiteUrl == null) {
            return false;
        }
        Uri requested = Uri.parse(origin);
        Uri site = Uri.parse(websiteUrl);
        return site.getScheme() != null && site.getScheme().equalsIgnoreCase(requested.getScheme())
                && site.getHost() != null && site.getHost().equalsIgnoreCase(requested.getHost())
                && site.getPort() == requested.getPort();
    }

    class ProgressWebChromeClient extends WebChromeClient {

        private ProgressWebChromeClient() {
        }

        @TargetApi(Build.VERSION_CODES.ECLAIR)
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The last argument, false, means the answer is not retained, so each prompt is
            // checked again.
            callback.invoke(origin, isWebsiteOrigin(origin), false);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // Progress of 70 or 100 hides the bar; at 69 it stays visible.
            if (progress >= 70) {
                if (progressBar!=null){
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

    }

    class LinkWebViewClient extends WebViewClient {

        private LinkWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loadUrl keeps the link in this WebView. A null URL returns
            // false and leaves the link to the default handling.
            boolean isSuccess = false;
            if (url != null) {
                view.loadUrl(url);
                isSuccess = true;
            }
            return isSuccess;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void clearState() {

    }

}
