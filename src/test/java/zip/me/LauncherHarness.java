package zip.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.StandIns;
import com.valdaza.file.manager.FileManagerHarness;
import com.valdaza.file.manager.filelist.FileInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import zip.me.activities.MainActivity;
import zip.me.content.ZipMeView;

/**
 * Drives the update-zip builder from its launcher activity as a person would.
 */
public class LauncherHarness {

	public MainActivity mActivity;

	/**
	 * Every other instance method uses mActivity, so this must be called first.
	 */
	public MainActivity start() {
		StandIns.require();
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return mActivity;
	}

	public GridView grid() {
		return (GridView) mActivity.findViewById(R.id.gridview);
	}

	/** The names of the queued items, as the grid shows them. */
	public List<String> queued() {
		// Grid items are shown by path, name or package. Anything not a FileInfo or AppDataItem is
		// cast to AppInfo and would throw ClassCastException.
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = grid().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof FileInfo) names.add(((FileInfo) item).getPath());
			else if (item instanceof ZipMeView.AppDataItem) names.add(((ZipMeView.AppDataItem) item).name);
			else names.add(((com.valdaza.apps.app.manager.types.AppInfo) item).packageName);
		}
		return names;
	}

	/** Clicks the add icon and picks the kind of item (0 apps ... 4 folder). */
	public void add(int kind) {
		// Positions used here: 3 adds a file and 4 adds a folder.
		mActivity.findViewById(R.id.launcher_icon).performClick();
		FileManagerHarness.chooseItemAt(kind);
	}

	/** Clicks the rows of the picker dialog's list, one folder name after another, down the path. */
	public static void browse(Dialog picker, File target) throws Exception {
		// The list must be showing "/" when called. Each component of the absolute path, e.g. tmp,
		// j1, b for /tmp/j1/b, is awaited and clicked in turn.
		final ListView list = (ListView) picker.findViewById(R.id.listview);
		String path = target.getAbsolutePath();
		for (final String name : path.substring(1).split("/")) {
			FileManagerHarness.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					for (int i = 0; i < list.getAdapter().getCount(); i++) {
						if (name.equals(((FileInfo) list.getAdapter().getItem(i)).getFilename())) {
							list.performItemClick(list, i, i);
							return true;
						}
					}
					return false;
				}
			});
		}
	}

	/** Queues a file through the file picker of the add dialog. */
	public void addFile(File file) throws Exception {
		// Returns only once the grid shows the file's path.
		add(3);
		browse(ShadowDialog.getLatestDialog(), file);
		waitForQueued(file.getPath());
	}

	/** Queues a folder through the folder picker of the add dialog. */
	public void addFolder(File folder) throws Exception {
		add(4);
		EasyDialog picker = FileManagerHarness.latestDialog();
		browse(picker, folder);
		final ListView list = (ListView) picker.findViewById(R.id.listview);
		final String name = folder.getName();
		// the picker has left the parent's listing once the folder's own name is gone from it
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					if (name.equals(((FileInfo) list.getAdapter().getItem(i)).getFilename())) return false;
				}
				// A count of zero is rejected so the empty moment between listings is not taken
				// for the folder's own listing.
				return list.getAdapter().getCount() > 0;
			}
		});
		// Confirming queues the folder the picker has entered.
		picker.getPositiveButton().performClick();
		waitForQueued(folder.getPath());
	}

	private void waitForQueued(final String path) throws Exception {
		FileManagerHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return queued().contains(path);
			}
		});
	}

	public void clickCell(int position) {
		GridView grid = grid();
		// The position is passed as the id too.
		grid.performItemClick(grid, position, position);
	}

	public static void idle() {
		// Runs every task pending on the main looper.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	public View view(int id) {
		return mActivity.findViewById(id);
	}
}
