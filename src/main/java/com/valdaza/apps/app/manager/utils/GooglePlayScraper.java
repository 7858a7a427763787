/*
 * Fetches an app's Google Play details page with Jsoup and pulls either the category text or the
 * banner-icon URL out of the HTML, then loads that icon as a Bitmap or saves it to external
 * storage. The details URL comes from the store.details.url system property when it is set,
 * otherwise from the public Play details address, and the package name is appended to it. Each
 * scraping method catches its own exceptions and returns null, so callers test for null rather
 * than handling errors. The save flow passes the chosen size from the dialog to a worker thread
 * through the static sIconSize.
 */
package com.valdaza.apps.app.manager.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.appicon.AppIcon;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.theme.ThemeUtil;
import com.valdaza.download.util.DownloadUtil;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.filelist.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class GooglePlayScraper {
	private static final String DETAILS_PAGE = System.getProperty("store.details.url",
			"https://play.google.com/store/apps/details?id=");
	/**
	 * Icon width used by saveGooglePlayIconToFile and set from the dialog's size list, where -1
	 * means the installed icon is exported instead of downloading one.
	 */
	static int sIconSize = 512;

	/**
	 * Get app category from Google Play
	 * 
	 * @param pkg
	 *            App to get category of
	 * @return Category if successful, null if unsuccessful
	 */
	public static String getCategoryFromGooglePlay(String pkg) {
		String category = null;
		try {
			org.jsoup.nodes.Document dom = Jsoup.connect(DETAILS_PAGE + pkg).get();
			String page = dom.toString();

			// Splitting on the marker gives exactly two pieces only when it appears once with text
			// after it; in any other case category stays null.
			String[] categroyToks = page.split("feature=category-nav");
			if (categroyToks.length == 2) {
				String tmp = categroyToks[1];
				// Because category starts as "", a marker with no '>' before the next '<' returns
				// an empty string rather than null.
				category = "";

				boolean id = false;
				// Collects the text between the first '>' after the marker and the next '<'. For
				// example, ">Tools &amp; Utilities</a>" yields "Tools & Utilities" after
				// unescaping.
				for (char a : tmp.toCharArray()) {
					if (a == '<')
						break;

					if (id)
						category += a;

					if (a == '>')
						id = true;
				}

				category = category.replaceAll("&amp;", "&");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return category;
	}

	/**
	 * Combines the URL lookup with loadBitmap, so it makes two network requests, and null from
	 * either step gives null.
	 */
	public static Bitmap getMarketIconFromGooglePlay(String pkg) {
		String iconUrl = getMarketIconUrlFromGooglePlay(pkg);
		if (iconUrl != null) {
			return loadBitmap(iconUrl);
		}
		return null;
	}

	/**
	 * Get the URL of the app's icon from Google Play
	 * 
	 * @param pkg
	 *            App to get the icon of
	 * @return URL to icon
	 */
	public static String getMarketIconUrlFromGooglePlay(String pkg) {
		String iconUrl = null;
		try {
			org.jsoup.nodes.Document dom = Jsoup.connect(DETAILS_PAGE + pkg).get();
			// get(0) throws when no element has this class, and the catch turns that into a null
			// result.
			Elements elements = dom.getElementsByClass("doc-banner-icon");
			// Splitting the first banner element's inner HTML on double quotes puts the first
			// attribute value at index 1, which is kept as the icon URL only if it starts with
			// "http".
			String[] temp = elements.get(0).html().split("\"");
			if (temp.length >= 2) {
				if (temp[1].startsWith("http"))
					iconUrl = temp[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iconUrl;
	}

	/**
	 * Get the app's icon from Google Play with desired dimension
	 * 
	 * @param dimension
	 *            Desired dimension
	 * @return URL to icon
	 */
	public static String getMarketIconUrlFromGooglePlay(String pkg, int dimension) {
		String iconUrl = null;
		try {
			org.jsoup.nodes.Document dom = Jsoup.connect(DETAILS_PAGE + pkg).get();
			Elements elements = dom.getElementsByClass("doc-banner-icon");
			String[] temp = elements.get(0).html().split("\"");
			if (temp.length >= 2) {
				if (temp[1].startsWith("http"))
					iconUrl = temp[1].replace("=w124", "=w" + Integer.toString(dimension));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iconUrl;
	}

	public static Bitmap loadBitmap(String url) {
		Bitmap bm = null;
		try {
			// Reads the whole remote stream on the calling thread; a bad URL or a failed
			// connection is caught and yields null, as does data that BitmapFactory cannot decode.
			bm = BitmapFactory.decodeStream(new URL(url).openStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	public static void saveGooglePlayIconToFile(final Context context, final AppInfo info) {
		String name = info.getAppName(context.getPackageManager());
		String[] items = { "64x64", "72x72", "92x92", "124x124", "512x512", "Original" };
		// Matches items by index; the -1 for "Original" sends the save to the installed app icon.
		final int[] sizes = { 64, 72, 92, 124, 512, -1 };
		// Resets the shared size to 512 each time the dialog opens so that it matches the choice
		// preselected at index 4.
		sIconSize = sizes[4];
		EasyDialog.Builder builder = new EasyDialog.Builder(context).setTitle(name)
				.setSubtitle(R.string.btn_download_banner_icon).setIcon(info.getAppIcon(context))
				.setSingleChoiceItems(items, 4, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sIconSize = sizes[which];
					}
				}).setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
				.setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Created inside the click callback, so it is bound to the main thread's
						// looper; the worker posts dialog and toast updates through it.
						final Handler handler = new Handler();
						final EasyDialog pd = new EasyDialog.Builder(context, R.style.Theme_Dialog_ICS).setTitle(R.string.please_wait)
								.setIndeterminateProgress(R.string.prg_downloading).setIndeterminateHorizontalProgress("").show();

						new Thread() {
							@Override
							public void run() {
								// Gives this worker thread its own message queue.
								Looper.prepare();

								Log.i("AppIcon", "Downloading app icon for " + info.packageName);
								// Runs the network scrape off the main thread and reads sIconSize
								// here, after the dialog has set it.
								final String url = GooglePlayScraper.getMarketIconUrlFromGooglePlay(info.packageName, sIconSize);

								File directory = new File(RootUtils.EXTERNAL_STORAGE_DIRECTORY, "app-icons");
								final File saveFile = new File(directory, info.getAppName(context.getPackageManager()) + ".png");

								directory.mkdirs();

								// Downloads only when a URL was found and a fixed size was chosen;
								// otherwise the installed icon is exported, which covers both
								// "Original" and a failed scrape.
								if (url != null && sIconSize != -1) {
									final DownloadUtil.DownloadListener listener = new DownloadUtil.DownloadListener() {
										@Override
										public void onAborted() {
											Log.i("GooglePlayScraper", "onAborted");
											pd.dismiss(handler);
											ThemeUtil.showLongToast(handler, context, "Cancelled download");
										}

										@Override
										public void onCancelled() {
											Log.i("GooglePlayScraper", "onCancelled");
											pd.dismiss(handler);
											ThemeUtil.showLongToast(handler, context, "Cancelled download");
										}

										@Override
										public void onDownloadError(String error) {
											Log.i("GooglePlayScraper", "onDownloadError");
											pd.dismiss(handler);
											ThemeUtil.showLongToast(handler, context, "Error downloading: " + error);
										}

										@Override
										public void onFinished(String downloadFilePath) {
											Log.i("GooglePlayScraper", "onFinished");
											pd.dismiss(handler);
											ThemeUtil.showLongToast(handler, context, "Exported icon to " + downloadFilePath);
											File downloadFile = new File(downloadFilePath);
											FileInfo file = new FileInfo(context, downloadFile);
											OpenFileActions openFileActions = new OpenFileActions(context);
											openFileActions.openFileDialog(file, "image/*").show();
										}

										@Override
										public void onProgressUpdate() {
											Log.i("GooglePlayScraper", "onProgressUpdate");
											pd.incrementProgress(handler);
										}

										@Override
										public void onStart() {
											Log.i("GooglePlayScraper", "onStart");
											pd.getBuilder().setHorizontalProgress(100, 0, info.packageName);
											pd.rebuild(handler);
										}
									};

									// DownloadUtil is built and started on the main thread through
									// the handler, and its listener callbacks dismiss the progress
									// dialog and report the result.
									handler.post(new Runnable() {
										@Override
										public void run() {
											DownloadUtil download = new DownloadUtil(url, saveFile, listener);
											download.download();
										}
									});
								} else {
									try {
										Bitmap appIcon = AppIcon.drawableToBitmap(info.getAppIcon(context));
										FileOutputStream out = new FileOutputStream(saveFile);
										appIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
										out.flush();
										out.close();
									} catch (Exception e) {
									}

									handler.post(new Runnable() {
										@Override
										public void run() {
											String message = "";
											// url is null only when the scrape failed, so choosing
											// "Original" after a working scrape shows just the
											// export path.
											if (url == null)
												message += "Error getting data from Google Play.\n\n";
											message += "Exported icon to " + saveFile.getPath();
											pd.dismiss();
											Toast.makeText(context, message, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}.start();
					}
				});

		builder.show();
	}
}
