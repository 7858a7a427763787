/*
 * Shows one screenshot as a pager page and lets a long press open it in an external image viewer.
 * When the fragment is given image bytes that decode, the bitmap is shown at once; otherwise the
 * URL is loaded through the shared Universal Image Loader with memory and disc caching, and its
 * listener switches between the progress bar and the image. The flag mSetScreenshotFromIconBytes
 * is set while the view is built and read later by the long-click handler. It picks the file to
 * open: the bytes written to a file under the external cache folder, or the loader's disc-cache
 * file for the URL.
 */
package com.valdaza.apps.screenshots;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valdaza.apps.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public class ScreenshotFragment extends Fragment {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built only on the loader path, just before displayImage is called.
     */
    private DisplayImageOptions options;
    private boolean mSetScreenshotFromIconBytes;

    /**
     * Scales by densityDpi / 160, so 480 dp on a 320 dpi screen gives 480 * 2 = 960 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
	Resources resources = context.getResources();
	DisplayMetrics metrics = resources.getDisplayMetrics();
	float px = dp * (metrics.densityDpi / 160f);
	return px;
    }

    /**
     * Url and bytes go into the arguments so they survive the fragment being re-created; the bytes
     * may be null, which sends onCreateView to the URL loader path.
     */
    public static Fragment newInstance(String url, byte[] iconBytes) {
	ScreenshotFragment f = new ScreenshotFragment();
	Bundle args = new Bundle();
	args.putString("url", url);
	args.putByteArray("icon_bytes", iconBytes);
	f.setArguments(args);
	return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	// Inflated with a null parent, so the layout is not attached here and the returned view is
	// added by the pager.
	ViewGroup rootView = (ViewGroup) inflater.inflate(
		R.layout.sv_screenshot, null);

	final ImageView screenshot = (ImageView) rootView
		.findViewById(R.id.screenshot);
	final ProgressBar progressBar = (ProgressBar) rootView
		.findViewById(R.id.progress_bar);
	final String url = getArguments().getString("url");
	final byte[] iconBytes = getArguments().getByteArray("icon_bytes");
	final Activity activity = getActivity();

	DisplayMetrics m = getResources().getDisplayMetrics();
	int screenshotWidth = m.widthPixels;
	int screenshotHeight = m.heightPixels;

	int maxWidth = (int) convertDpToPixel(480f, getActivity());
	int maxHeight = (int) convertDpToPixel(640f, getActivity());

	// Each side is clamped on its own: a 1080x1920 screen at 480 dpi has limits of 1440x1920 px
	// and stays 1080x1920, while a 1440x2560 screen at 320 dpi is cut to 960x1280.
	int finalWidth = screenshotWidth > maxWidth ? maxWidth : screenshotWidth;
	int finalHeight = screenshotHeight > maxHeight ? maxHeight
		: screenshotHeight;

	// Now set the max width and height the screenshot can be
	screenshot.getLayoutParams().height = finalHeight;
	screenshot.getLayoutParams().width = finalWidth;

	screenshot.setOnLongClickListener(new OnLongClickListener() {

	    @Override
	    public boolean onLongClick(View v) {
		// The flag is checked at click time, after onCreateView has set it, so the bytes are used
		// only if they actually decoded and were shown.
		if (iconBytes != null && mSetScreenshotFromIconBytes) {
		    try {
			File sdCard = Environment.getExternalStorageDirectory();
			String cacheRootPath = "Android/data/"
				+ activity.getPackageName() + "/cache/";
			File cacheRoot = new File(sdCard, cacheRootPath);
			// The name is a random number from 0 to 4999, so a repeated number overwrites the
			// earlier file.
			String fileName = String.valueOf(new Random()
				.nextInt(5000));
			File cacheFile = new File(cacheRoot, fileName);

			// The folders must exist before FileOutputStream opens the file inside them.
			if (!cacheRoot.exists()) {
			    cacheRoot.mkdirs();
			}

			FileOutputStream out = new FileOutputStream(cacheFile);
			out.write(iconBytes);
			out.close();

			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			// Only logs the loader's cache entry; the intent below points at cacheFile.
			Log.i("ScreenshotFragment",
				"cacheFile: " + imageLoader.getDiscCache().get(url));
			i.setDataAndType(Uri.parse("file://"
				+ cacheFile.getPath()), "image/*");
			startActivity(i);
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		} else {
		    // Opens the loader's disc-cache file for the URL, which is cached because the display
		    // options call cacheOnDisc.
		    Intent i = new Intent();
		    i.setAction(Intent.ACTION_VIEW);
		    i.setDataAndType(Uri.parse("file://"
			    + imageLoader.getDiscCache().get(url).getPath()),
			    "image/*");
		    startActivity(i);
		}
		// Returning true consumes the long press so no normal click follows.
		return true;
	    }
	});

	// Reset before decoding so that a failed decode falls through to the URL loader below.
	mSetScreenshotFromIconBytes = false;
	if (iconBytes != null) {
	    try {
		Options opts = new Options();
		// A sample size of 1 decodes at full resolution; a bitmap too large for memory lands in
		// the OutOfMemoryError catch.
		opts.inSampleSize = 1;
		opts.inPurgeable = true;
		opts.inDither = false;
		opts.inInputShareable = true;
		opts.inTempStorage = new byte[12 * 1024];
		Bitmap bmp = BitmapFactory.decodeByteArray(iconBytes, 0,
			iconBytes.length, opts);
		// decodeByteArray returns null for bytes that are not an image, leaving the flag false.
		if (bmp != null) {
		    screenshot.setVisibility(View.VISIBLE);
		    progressBar.setVisibility(View.GONE);
		    screenshot.setImageBitmap(bmp);
		    mSetScreenshotFromIconBytes = true;
		}
	    } catch (OutOfMemoryError e) {
		// Such a large screen shot it didn't fit in memory
	    } catch (Exception e) {
		// Failed for some reason
	    }
	}

	if (!mSetScreenshotFromIconBytes) {
	    // Runs every time a page view is built and uses the default configuration for the
	    // activity.
	    imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
	    options = new DisplayImageOptions.Builder().cacheInMemory()
		    .cacheOnDisc().build();
	    // Started hides the image and shows the progress bar; complete shows the image; failed or
	    // cancelled hide both, leaving the page blank.
	    imageLoader.displayImage(url, screenshot, options,
		    new ImageLoadingListener() {
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			    screenshot.setVisibility(View.GONE);
			    progressBar.setVisibility(View.GONE);
			    Log.i("ScreenshotFragment", "Cancelled loading "
				    + url);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    screenshot.setVisibility(View.VISIBLE);
			    progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason r) {
			    screenshot.setVisibility(View.GONE);
			    progressBar.setVisibility(View.GONE);
			    Log.i("ScreenshotFragment", "Failed loading " + url
				    + " (" + r + ")");
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			    screenshot.setVisibility(View.GONE);
			    progressBar.setVisibility(View.VISIBLE);
			}
		    });
	}

	return rootView;
    }

}
