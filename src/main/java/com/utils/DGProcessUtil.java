/*
 * Both public checks look up this process's entry in ActivityManager's running-process list by
 * pid, and answer false when no entry is found.
 */
package com.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * 进程状态工具：当前进程是否在前台、是否为主进程（进程名等于包名）。
 */
public class DGProcessUtil {

    /**
     * Returns null when the service or its list is unavailable, or when no entry has this pid.
     */
    private static ActivityManager.RunningAppProcessInfo currentProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info;
                }
            }
        }
        return null;
    }

    public static boolean isRunningInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = currentProcess(context);
        // Only IMPORTANCE_FOREGROUND counts, so a process at IMPORTANCE_VISIBLE answers false.
        return info != null && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean isMainProcess(Context context) {
        ActivityManager.RunningAppProcessInfo info = currentProcess(context);
        // A secondary process such as com.example.dggame:push has a name different from the
        // package, so it answers false.
        return info != null && context.getPackageName().equals(info.processName);
    }
}
