/*
 * Builds one shell command that optionally changes into a base directory and runs a zip binary
 * recursively over the given paths, then runs it through a root shell. Lines the shell prints are
 * parsed to report which requested paths were added, and the exit result goes to the listener's
 * finished or failed callback. The base path and compression are set beforehand through the
 * chained setters and apply to every later zip call.
 */
package zip.me.util;

import android.content.Context;
import android.util.Log;

import com.valdaza.apps.root.InteractiveShell;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.Shell;

import java.io.File;

public class RootZipper {
	
	private static final int DEFAULT_COMPRESSION = 9;
	private String zip;
	private String path;
	private Integer compression;
	private InteractiveShell shell = new InteractiveShell("su");
	
	public interface ZipListener {
		public void onFinished(File outputZip);
		public void onFailed();
		public void onAdded(String filePath);
	}
	
	public RootZipper(Context c) {
		zip = RootUtils.getUtil(c, "zip");
		compression = DEFAULT_COMPRESSION;
	}
	
	public RootZipper setCompression(int compression) {
		this.compression = compression;
		return this;
	}
	
	public RootZipper setPath(String path) {
		this.path = path;
		return this;
	}
	
	/**
	 * Wraps the argument in single quotes for the shell and turns each embedded quote into '\'' so
	 * that it's becomes 'it'\''s' and reaches zip as one argument.
	 */
	private static String quote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	public void zip(final ZipListener listener, final File outputZip, final String... files) {
		String cmd = "";
		if (path != null)
			cmd += "cd " + quote(path) + " ; ";
		Log.d("ZIPme", "files: " + files.length);
		// With a path set the command reads cd '/base' ; <zip> -r -9 '/out.zip' 'META-INF', so
		// relative file arguments resolve against the base directory.
		cmd += zip + " -r";
		if (compression != null)
			cmd += " -" + String.valueOf(compression);
		cmd += " " + quote(outputZip.getAbsolutePath());
		for (String file : files)
			cmd += " " + quote(file);
		shell.run(new InteractiveShell.OnExecuteListener() {
			@Override public void onReadStdoutLine(String line) {
				Log.d("ZIPme", line);
				// For "  adding: META-INF/ (stored 0%)" the slice is "META-INF/", which is
				// normalized to "/META-INF" and matches the argument "META-INF", so onAdded gets
				// the argument as the caller passed it. Entries below a requested directory match
				// nothing, and a line with no "(" throws on the substring and is skipped by the
				// catch.
				try {
					// zip prints lines like "  adding: path (deflated ..)"
					String path = line.substring(line.indexOf(":") + 2,
							line.lastIndexOf("(") - 1);
					if (!path.startsWith(File.separator))
						path = File.separator + path;
					if (path.endsWith(File.separator))
						path = path.substring(0, path.length() - 1);
					boolean compute = false;
					for (String file : files)
						if (file.equals(path) || (File.separator + file).equals(path)) {
							path = file;
							compute = true;
							break;
						}
					if (compute)
						listener.onAdded(path);
				}
				catch (Exception e) {}
			}
			@Override public void onReadStderrLine(String line) {
				Log.d("ZIPme", line);
			}
			@Override public void onExecute(String command) {
				Log.d("ZIPme", "zip command: " + command);
			}
			@Override public void onError(String error) {
				Log.d("ZIPme", "zip error: " + error);
				listener.onFailed();
			}
			// Success comes from the shell result rather than from the parsed output, and the
			// listener gets the same outputZip that was passed in.
			@Override public void onFinished(Shell.CommandResult result, String... output) {
				Log.d("ZIPme", "zip result: " + result.exitValue);
				if (!result.success())
					listener.onFailed();
				else
					listener.onFinished(outputZip);
			}
		}, cmd);
	}
}
