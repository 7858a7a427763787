package com.valdaza.file.manager.viewer;

import android.content.Context;
import android.webkit.WebView;

/**
 * Shows a GIF file (a file:// url) in a WebView, which animates it.
 */
public class GifWebView extends WebView {

	public GifWebView(Context context, String url) {
		super(context);
		getSettings().setAllowFileAccess(true);
		loadUrl(url);
	}
}
