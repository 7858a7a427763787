package com.valdaza.file.manager.viewer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

public class GifViewer extends Activity {
	
	public static final String KEY_VIEW = "view";
	public static final int GIF_DECODER = 152;
	public static final int GIF_WEBVIEW = 153;
	
	private int view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	       // The theme is applied before super.onCreate so that it already holds when views are
	       // created.
	       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	           setTheme(android.R.style.Theme_Holo_NoActionBar);
		super.onCreate(savedInstanceState);
		
		// The intent must carry a data URI; only its path part is used, both for the web view URL
		// and for the decoder.
		String path = getIntent().getData().getPath();
		Bundle b = getIntent().getExtras();
		if (b != null)
			view = b.getInt(KEY_VIEW);
		else
			view = -1;
		
		// Unknown or missing values, including -1 when there are no extras, end in the default
		// branch and become GIF_WEBVIEW.
		switch (view) {
		
		case (GIF_DECODER):
			view = GIF_DECODER;
			break;
		case (GIF_WEBVIEW):
			view = GIF_WEBVIEW;
			break;
		default:
			view = GIF_WEBVIEW;
		}
		
    	LinearLayout lb = new LinearLayout(this);
    	lb.setLayoutParams(new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.MATCH_PARENT,
    			LinearLayout.LayoutParams.MATCH_PARENT));
    	lb.setGravity(Gravity.CENTER);
		if (view == GIF_WEBVIEW) {
			GifWebView wv = new GifWebView(this, "file://" + path);
			wv.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			wv.setLayoutParams(layoutParams);
			lb.addView(wv);
			this.setContentView(lb);
		} else {
			// The GifView is attached and the content view set before setGif and play are called.
			GifView gv = new GifView(this);
			lb.addView(gv);
			this.setContentView(lb);
	        gv.setGif(path);
	        gv.play();
		}
    }
	
	
}
