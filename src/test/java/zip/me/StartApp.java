package zip.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, not a test: Robolectric is the host here. It starts the manifest's launcher activity
 * (or the one named by -Dactivity=...), writes a screenshot of its window to target/screen.png
 * and prints the texts it shows. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The LAUNCHER category and the app's own package limit the query below to this app's
		// launcher activities.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = System.getProperty("activity");
		if (name == null || name.isEmpty()) {
			// the first launcher activity in the manifest's order
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			List<String> launchers = new ArrayList<String>();
			// The query only tells which activities are launchers; their order comes from the
			// package's activity list. If none matches, name stays null and Class.forName fails.
			for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) launchers.add(info.activityInfo.name);
			for (ActivityInfo info : pm.getPackageInfo(intent.getPackage(), PackageManager.GET_ACTIVITIES).activities) {
				if (launchers.contains(info.name)) {
					name = info.name;
					break;
				}
			}
		} else {
			// A named activity gets a plain intent, so it need not be a launcher.
			intent = new Intent();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		intent.setClassName(RuntimeEnvironment.getApplication(), name);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// lets the worker threads that load the screen finish and the window lay out and draw
		for (int i = 0; i < 20; i++) {
			// 20 rounds of 50 ms give about 1 s of real time and move the main looper's clock on
			// by 1 s.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}

		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a width or height of 0, so a window that never laid out gives a 1×1
		// image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File screen = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(screen);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Started " + name + "; screenshot: " + screen.getAbsolutePath());
		System.out.println("Texts on screen:");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// GONE and INVISIBLE views are skipped with their whole subtree; texts print depth first,
		// in child order.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
