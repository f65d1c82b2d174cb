package com.jalrinor.solnodor;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Helper class for working with Firebase Crash.
 * It's mainly to check what run type is app run.
 */

public class FirebaseCrashUtil {

    public static final String CRASH_PROCESS = "background_crash";

    /**
     * @param context Application or Activity context.
     * @return true if app is running as a crash process
     */
    public static boolean isCrashProcess(Context context) {
        // Any process whose name contains CRASH_PROCESS counts, not only an exact match. A null
        // name, meaning the process was not found, gives false.
        String currentProcessName = getProcessName(context);
        return (currentProcessName != null && currentProcessName.contains(CRASH_PROCESS));
    }

    /**
     * @param context Application or Activity context.
     * @return name of current process
     */
    protected static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list can be null. It is then treated the same as finding no entry with this pid.
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }

        // Reached when no running entry has this pid.
        return null;
    }

}
