/*
 * Accumulates the text of a recovery updater script in a buffer, one statement per line, through
 * methods that each append one call such as mount, delete, set_perm or ui_print. String arguments
 * are written inside double quotes as given. Permission, progress and space values are written
 * bare. The buffer is read with getCommands or written to disk with build, and reset starts a new
 * script.
 */
package zip.me.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class UpdateScript {

	private static final String NEW_LINE = "\n";
	
	/**
	 * Holds the whole script so far; every append ends with NEW_LINE, so each call takes its own
	 * line.
	 */
	private StringBuilder commands = new StringBuilder();
	
	public void abort() {
		commands.append("abort();");
		commands.append(NEW_LINE);
	}
	
	public void append(String line) {
		commands.append(line);
		commands.append(NEW_LINE);
	}
	
	public void append_line() {
		commands.append(NEW_LINE);
	}
	
	/**
	 * Emits apply_patch_check("file", "h1", "h2"); with the hashes separated by commas. An empty
	 * hash array gives apply_patch_check("file", ); instead.
	 */
	public void apply_patch_check(String file, String... sha1) {
		commands.append("apply_patch_check(" + "\"" + file + "\", ");
		for (int i = 0, length = sha1.length; i < length; i++) {
			commands.append("\"" + sha1[i] + "\"");
			if (i < length - 1)
				commands.append(", ");
		}
		commands.append(");");
		commands.append(NEW_LINE);
	}
	
	/**
	 * bytes goes in without quotes, so it is written as a bare literal.
	 */
	public void apply_patch_space(String bytes) {
		commands.append("apply_patch_space(" + bytes + ");");
		commands.append(NEW_LINE);
	}
	
	/**
	 * Deletes any existing file and creates missing parent directories, then writes the buffer in
	 * one go. The result is true only when the write and close finish; exceptions inside the try
	 * are swallowed and give false. The buffer is kept, so build can be repeated.
	 */
	public boolean build(File outputFile) {
		if (outputFile.exists())
			outputFile.delete();
		if (!outputFile.getParentFile().exists())
			outputFile.getParentFile().mkdirs();
		boolean result = false;
		try {
			FileWriter fileWriter = new FileWriter(outputFile);
			BufferedWriter writer = new BufferedWriter(fileWriter);
			writer.write(commands.toString());
			writer.close();
			result = true;
		}
		catch (Exception e) {}
		return result;
	}
	
	public boolean build(String outputFilePath) {
		return build(new File(outputFilePath));
	}
	
	/**
	 * Each argument becomes its own line, prefixed with "# ".
	 */
	public void comment(String... comment) {
		for (String line : comment) {
			commands.append("# " + line);
			commands.append(NEW_LINE);
		}
	}
	
	/**
	 * Lists every file in a single statement, e.g. delete("a", "b");, and an empty array gives
	 * delete();.
	 */
	public void delete(String... file) {
		commands.append("delete(");
		for (int i = 0, length = file.length; i < length; i++) {
			commands.append("\"" + file[i] + "\"");
			if (i < length - 1)
				commands.append(", ");
		}
		commands.append(");");
		commands.append(NEW_LINE);
	}
	
	public void delete_recursive(String... file) {
		commands.append("delete_recursive(");
		for (int i = 0, length = file.length; i < length; i++) {
			commands.append("\"" + file[i] + "\"");
			if (i < length - 1)
				commands.append(", ");
		}
		commands.append(");");
		commands.append(NEW_LINE);
	}
	
	public void file_getprop(String location, String name) {
		commands.append("file_getprop("
				+ "\"" + location + "\", \"" + name + "\");");
		commands.append(NEW_LINE);
	}
	
	public void format(String blockDevice, String fsType, String startSizeBlocks) {
		commands.append("format(" + "\"" + blockDevice + "\", "
				+ "\"" + fsType + "\", "
				+ "\"" + startSizeBlocks + "\");");
		commands.append(NEW_LINE);
	}
	
	public String getCommands() {
		return commands.toString();
	}
	
	public void getprop(String key) {
		commands.append("getprop(" + "\"" + key + "\");");
		commands.append(NEW_LINE);
	}
	
	public void is_mounted(String mount_point) {
		commands.append("is_mounted(" + "\"" + mount_point + "\");");
		commands.append(NEW_LINE);
	}

	public void mount(String fsType, String partitionType, String location, String mountPoint){
		commands.append("mount(" + "\"" + fsType + "\", "
				+ "\"" + partitionType + "\", "
				+ "\"" + location + "\", "
				+ "\"" + mountPoint + "\");");
		commands.append(NEW_LINE);
	}
	
	/**
	 * Emits run_program("/sbin/busybox", "umount", "/data");, so the RO helpers unmount and the RW
	 * helpers call busybox mount on the same mount point.
	 */
	public void mountDataRO() {
		run_program("/sbin/busybox", "umount", "/data");
	}
	
	public void mountDataRW() {
		run_program("/sbin/busybox", "mount", "/data");
	}
	
	public void mountSystemRO() {
		run_program("/sbin/busybox", "umount", "/system");
	}
	
	public void mountSystemRW() {
		run_program("/sbin/busybox", "mount", "/system");
	}
	
	public void package_extract_dir(String source, String destination) {
		commands.append("package_extract_dir(" + "\"" + source + "\", "
				+ "\"" + destination + "\");");
		commands.append(NEW_LINE);
	}

	public void package_extract_file(String source, String destination) {
		commands.append("package_extract_file(" + "\"" + source + "\", "
				+ "\"" + destination + "\");");
		commands.append(NEW_LINE);
	}
	
	public void read_file(String location) {
		commands.append("read_file(" + "\"" + location + "\");");
		commands.append(NEW_LINE);
	}
	
	/**
	 * Swaps in a fresh builder; strings already returned by getCommands stay as they were.
	 */
	public void reset() {
		commands = new StringBuilder();
	}
	
	/**
	 * A null or empty args array gives only run_program("prog");. Otherwise each argument follows
	 * the program, quoted and separated by commas.
	 */
	public void run_program(String program, String... args) {
		commands.append("run_program(" + "\"" + program + "\"");
		if (args != null && args.length > 0) {
			commands.append(", ");
			for (int i = 0, length = args.length; i < length; i++) {
				commands.append("\"" + args[i] + "\"");
				if (i < length - 1)
					commands.append(", ");
			}
		}
		commands.append(");");
		commands.append(NEW_LINE);
	}
	
	/**
	 * Adds a fixed three-line banner through ui_print.
	 */
	public void setFooter() {
		ui_print("****************************************");
		ui_print("*       YCTAHOBKA 3ABEP6EHA!         *");
		ui_print("****************************************");
	}
	
	public void setHeader() {
		ui_print("****************************************");
		ui_print("*   Script generator by Sample Soft    *");
		ui_print("*             Bcem npuBeT!             *");
		ui_print("*    Mod by ModMaker   *");
		// ui_print emits one statement per argument, so this call adds three lines.
		ui_print("****************************************",
				"*     ynakoBaHo nporpamou ZIPme.       *",
				"****************************************");
	}
	
	/**
	 * uid, gid and perm go in unquoted, so set_perm("0", "0", "0644", "/system/bin/sh") writes
	 * set_perm(0, 0, 0644, "/system/bin/sh");.
	 */
	public void set_perm(String uid, String gid, String perm, String... filename) {
		commands.append("set_perm(" + uid + ", " + gid + ", " + perm + ", ");
		for (int i = 0, length = filename.length; i < length; i++) {
			commands.append("\"" + filename[i] + "\"");
			if (i < length - 1)
				commands.append(", ");
		}
		commands.append(");");
		commands.append(NEW_LINE);
	}
	
	/**
	 * Uses the same layout as set_perm but with separate directory and file modes, both unquoted.
	 */
	public void set_perm_recursive(String uid, String gid, String dperm,
			String fperm, String... filename) {
		commands.append("set_perm_recursive(" + uid + ", " + gid
					+ ", " + dperm + ", " + fperm + ", ");
		for (int i = 0, length = filename.length; i < length; i++) {
			commands.append("\"" + filename[i] + "\"");
			if (i < length - 1)
				commands.append(", ");
		}
		commands.append(");");
		commands.append(NEW_LINE);
	}
	
	public void set_progress(String fraction) {
		commands.append("set_progress(" + fraction + ");");
		commands.append(NEW_LINE);
	}
	
	/**
	 * fraction is unquoted and seconds is an int, so ("0.5", 10) writes show_progress(0.5, 10);.
	 */
	public void show_progress(String fraction, int seconds) {
		commands.append("show_progress(" + fraction + ", " + seconds + ");");
		commands.append(NEW_LINE);
	}
	
	/**
	 * filename comes first, followed by each sforname, all quoted and separated by commas.
	 */
	public void symlink(String filename, String... sforname) {
		commands.append("symlink(" + "\"" + filename + "\", ");
		for (int i = 0, length = sforname.length; i < length; i++) {
			commands.append("\"" + sforname[i] + "\"");
			if (i < length - 1)
				commands.append(", ");
		}
		commands.append(");");
		commands.append(NEW_LINE);
	}
	
	/**
	 * Writes one ui_print statement per message, in the order given.
	 */
	public void ui_print(String... line) {
		for (String message : line) {
			commands.append("ui_print(\"" + message + "\")" + ";");
			commands.append(NEW_LINE);
		}
	}
	
	public void unmount(String mount_point) {
		commands.append("unmount(\"" + mount_point + "\");");
		commands.append(NEW_LINE);
	}
	
	public void write_raw_image(String filename, String location) {
		commands.append("write_raw_image(\"" + filename + "\", "
				+ "\"" + location + "\");");
		commands.append(NEW_LINE);
	}

}
