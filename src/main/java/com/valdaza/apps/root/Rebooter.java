/*
 * Turns a RebootOption into a shell action. Most options call ShellCommands.reboot with an
 * argument, or ShellCommands.kill with a process name. Special_Reboot_Recovery first looks up a
 * device-specific command by Build.DEVICE or Build.MODEL and runs it through Shell.RootShell. If
 * no command matches or the command fails, it falls back to a plain recovery reboot. An instance
 * only stores one option so that execute() can apply it later, while the static methods work
 * without an instance, and every path reports a boolean.
 */
package com.valdaza.apps.root;

import android.os.Build;

public class Rebooter
{
	
    /**
     * The switch in reboot() has one case for each of these seven constants.
     */
    public static enum RebootOption {
    	Reboot, 				// standard reboot
		Hot_Reboot,				// hot reboot
		Shutdown,				// shutdown device
		Reboot_Recovery,		// reboot into recovery
		Special_Reboot_Recovery,// start recovery from pre-determined command
		Reboot_Bootloader, 		// bootloader reboot
		Restart_Statusbar		// restarts the status bar only
	};
    
    /**
     * Set only in the constructor and read by execute().
     */
    private RebootOption mRebootOption = null;
    
    public Rebooter(RebootOption rebootOption)
    {
    	mRebootOption = rebootOption;
    }
    
	/**
	 * Matching uses exact, case-sensitive equals against either Build.DEVICE or Build.MODEL. The
	 * first matching branch wins, so a device whose DEVICE hits one name and whose MODEL hits a
	 * later name gets the earlier command. Many code names share identical command text.
	 */
	public static String getSpecialRebootRecoveryCommand() {
  		String specialRebootRecoveryCommand = null;
  		String device = android.os.Build.DEVICE;
  		String model = android.os.Build.MODEL;
  		// the device code name is matched against both DEVICE and MODEL
  		if (device.equals("droidx") || model.equals("droidx")) {
  			specialRebootRecoveryCommand = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
  		} else if (device.equals("shadow") || model.equals("shadow")) {
  			specialRebootRecoveryCommand = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
  		} else if (device.equals("droid2") || model.equals("droid2")) {
  			specialRebootRecoveryCommand = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
  		} else if (device.equals("vega") || model.equals("vega")) {
  			specialRebootRecoveryCommand = "echo start > /proc/ota";
  		} else if (device.equals("encore") || model.equals("encore")) {
  			specialRebootRecoveryCommand = "dd if=/dev/zero of=/rom/bcb bs=64 count=1 ; echo 'recovery' >> /rom/bcb ; reboot";
        } else if (device.equals("captivatemtd") || model.equals("captivatemtd")) {
              specialRebootRecoveryCommand = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("showcasemtd") || model.equals("showcasemtd")) {
              specialRebootRecoveryCommand = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("mesmerizemtd") || model.equals("mesmerizemtd")) {
              specialRebootRecoveryCommand = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("fascinatemtd") || model.equals("fascinatemtd")) {
        	specialRebootRecoveryCommand = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("vibrantmtd") || model.equals("vibrantmtd")) {
        	specialRebootRecoveryCommand = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("galaxysbmtd") || model.equals("galaxysbmtd")) {
        	specialRebootRecoveryCommand = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("galaxysmtd") || model.equals("galaxysmtd")) {
        	specialRebootRecoveryCommand = "echo 'boot-recovery' | dd of=/dev/block/mmcblk0p3 seek=6144 bs=1 ; reboot";
        } else if (device.equals("p999") || model.equals("p999")) {
        	specialRebootRecoveryCommand = "echo 'boot-recovery' | dd of=/dev/block/mmcblk0p3 seek=6144 bs=1 ; reboot";
        } else if (device.equals("p990") || model.equals("p990")) {
        	specialRebootRecoveryCommand = "echo 'boot-recovery' | dd of=/dev/block/mmcblk0p3 seek=6144 bs=1 ; reboot";
        } else if (device.equals("p920") || model.equals("p920")) {
        	specialRebootRecoveryCommand = "echo '518 R 1' > /sys/kernel/kobject_lge_nvdata/dynamic_nvdata_raw_write ; reboot";
        } else if (device.equals("droid2we") || model.equals("droid2we")) {
 			specialRebootRecoveryCommand = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("targa") || model.equals("targa")) { 
         	specialRebootRecoveryCommand = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("daytona") || model.equals("daytona")) {
 			specialRebootRecoveryCommand = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("solana") || model.equals("solana")) {
			specialRebootRecoveryCommand = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("epicmtd") || model.equals("epicmtd")) {
        	specialRebootRecoveryCommand = "/system/xbin/busybox devmem 0x57fff800 32 0x5EC0B007; sync ; reboot";
        } else if (device.equals("maserati") || model.equals("maserati")) {
			specialRebootRecoveryCommand = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("spyder") || model.equals("spyder")) {
			specialRebootRecoveryCommand = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("p1") || model.equals("p1")) {
        	specialRebootRecoveryCommand = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("p1c") || model.equals("p1c")) {
        	specialRebootRecoveryCommand = "echo 1 > /cache/.startrecovery ; sync ; reboot";
  		}
  		// A null result means the device is not listed; rebootRecovery() treats that as a reason
  		// to use the standard recovery reboot.
  		return specialRebootRecoveryCommand;
	}
  	
  	/**
  	 * The result is whatever the chosen ShellCommands call or rebootRecovery() reports. For
  	 * example, Shutdown becomes reboot("-p") and Reboot_Bootloader becomes reboot("bootloader").
  	 * The default branch leaves the result false.
  	 */
  	public static boolean reboot(RebootOption rebootOption) {
  		boolean completed = false;
  		switch (rebootOption) {
  			case Reboot:
  				// An empty argument asks for a plain reboot with no target.
  				completed = ShellCommands.reboot("");
  				break;
  			case Hot_Reboot:
  				// Hot_Reboot and Restart_Statusbar kill a process by name instead of calling
  				// reboot.
  				completed = ShellCommands.kill("system_server");
  				break;
  			case Shutdown:
  				completed = ShellCommands.reboot("-p");
  				break;
  			case Reboot_Recovery:
  				completed = ShellCommands.reboot("recovery");
  				break;
  			case Special_Reboot_Recovery:
  				completed = rebootRecovery();
  				break;
  			case Reboot_Bootloader:
  				completed = ShellCommands.reboot("bootloader");
  				break;
  			case Restart_Statusbar:
  				completed = ShellCommands.kill("com.android.systemui");
  				break;	
  			default:
  				break;
  		}
  		return completed;
  	}
  	
  	public static boolean rebootRecovery() {
  		String rebootRecoveryCommand = getSpecialRebootRecoveryCommand();
  		boolean completed = false;
  		if (rebootRecoveryCommand != null) {
  			// Success is judged by CommandResult.success(), whose rules live in Shell.
  			Shell.CommandResult cr = Shell.RootShell.execute(rebootRecoveryCommand);
  			if (cr.success()) {
  				completed = true;
  			}
  		}
  		// This covers both an unlisted device, where the command is null, and a listed one whose
  		// command failed. Example: on a device named "foo" no branch matches, the command is null,
  		// and only reboot("recovery") runs.
  		if (!completed) {
  			completed = ShellCommands.reboot("recovery");
  		}
  		return completed;
  	}
  	
  	/**
  	 * Delegates to the static reboot() with the option stored at construction.
  	 */
  	public boolean execute() {
  		return reboot(mRebootOption);
  	}
  	
}
