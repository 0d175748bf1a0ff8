/*
 * Tracks app-wide activity state in static fields, fed by Android activity lifecycle callbacks, so
 * ad code can tell when the app comes back from the background. The Application forwards its
 * attach, create and terminate hooks here. Attach sets up logging. Create loads plugins and
 * registers the callbacks, and both steps run only in the main process. The start and stop
 * callbacks keep a count of visible activities, a list of live activities and the time the last
 * one stopped. A return with exactly one live activity can trigger AdManager's in-out callback.
 */
package com.ey.sdk.base.ad.auto;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ey.sdk.base.common.log.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class AppLifecycleHelper {
    /**
     * Activities are appended on start if absent and removed on destroy, so this holds started but
     * not yet destroyed activities in insertion order rather than acting as a stack.
     */
    public static List activityStack = new ArrayList();
    public static Activity currentActivity;
    public static boolean firstStart = true;
    public static boolean inBackground = false;
    /**
     * Counts starts minus stops; zero means no activity is visible.
     */
    public static int activityCount = 0;
    /**
     * Wall-clock milliseconds when the visible count last dropped to zero; stays 0 until that
     * first happens.
     */
    public static long backgroundTime = 0;

    public static int getActivityCount() {
        return activityCount;
    }

    /**
     * Post-increment returns the value before the change, e.g. a count of 0 returns 0 and leaves
     * the field at 1; callers here ignore the result.
     */
    public static int increaseActivityCount() {
        return activityCount++;
    }

    /**
     * Also returns the old value; a count of 1 returns 1 and leaves 0.
     */
    public static int decreaseActivityCount() {
        return activityCount--;
    }

    public static long getBackgroundTime() {
        return backgroundTime;
    }

    public static int getRunningActivityCount() {
        return activityCount;
    }

    public static boolean isFirstStart() {
        return firstStart;
    }

    public static boolean setFirstStart(boolean firstStart) {
        AppLifecycleHelper.firstStart = firstStart;
        return firstStart;
    }

    public static void enterBackground() {
        inBackground = true;
    }

    public static boolean isInBackground() {
        return inBackground;
    }

    public static List getActivityStack() {
        return activityStack;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean setInBackground(boolean inBackground) {
        AppLifecycleHelper.inBackground = inBackground;
        return inBackground;
    }

    public static Activity setCurrentActivity(Activity currentActivity) {
        AppLifecycleHelper.currentActivity = currentActivity;
        return currentActivity;
    }

    public static long setBackgroundTime(long backgroundTime) {
        AppLifecycleHelper.backgroundTime = backgroundTime;
        return backgroundTime;
    }

    /**
     * Log is set up in onAttachBaseContext, which Android calls before Application.onCreate, so
     * this logging runs after initialization.
     */
    public static void onAppCreate(Application application) {
        if (isMainProcess(application)) {
            Log.i("application version =============================================== EY.1.0.0");
            Log.d("application call onApplicationCreate");
            PluginLoader.getInstance().init(application);
            // Registering more than once would add a second callback object, and each start or
            // stop would then change the count twice.
            registerLifecycleCallbacks(application);
        }
    }

    public static void onAppTerminate(Application application) {
        if (isMainProcess(application)) {
            Log.destroy();
        }
    }

    public static void onLowMemory(Application application) {
        Log.e("application call onLowMemory");
    }

    public static void onAppTrimMemory(Application application, int level) {
        Log.d("application call onTrimMemory level:" + level);
    }

    public static void onAttachBaseContext(Application application, Context base) {
        if (isMainProcess(application)) {
            Log.init(base);
            Log.d("application call attachBaseContext");
        }
    }

    public static void registerLifecycleCallbacks(Application application) {
        if (isMainProcess(application)) {
            Log.d("application add registerActivityLifecycle");
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    Log.d("application activity ==================== create:" + activity.getClass().getName());
                }

                public void onActivityStarted(Activity activity) {
                    Log.d("application activity ==================== start:" + activity.getClass().getName()
                            + " activityAount:" + getActivityCount() + ", list:" + getActivityStack().size());
                    setCurrentActivity(activity);
                    // Trace: a launch with activity A finds count 0 and an empty list, so no
                    // callback fires, then count becomes 1 and the list holds A. Pressing Home
                    // stops A, so count becomes 0 and the time is stored. Returning finds count 0
                    // and a list size of 1, so the elapsed time is compared with
                    // getNativeLoadTime.
                    if (getActivityCount() == 0) {
                        setFirstStart(true);
                        if (getActivityStack().size() == 1) {
                            Log.d("application inout ==================== back time:" + (System.currentTimeMillis() - AppLifecycleHelper.getBackgroundTime()));
                            // back from background: fire the in-out callback once enough time has passed
                            if (!isInBackground() && AdManager.getInstance().getInitialized()
                                    && System.currentTimeMillis() - AppLifecycleHelper.getBackgroundTime() > AdManager.getInstance().getNativeLoadTime()) {
                                AdManager.getInstance().handleInOutCallback();
                            }
                            // Cleared after the check, so a flag set through enterBackground
                            // suppresses only one return callback.
                            setInBackground(false);
                        }
                    }

                    increaseActivityCount();

                    // onActivityStarted fires again each time the same activity restarts, and this
                    // check keeps it from being listed twice.
                    if (!getActivityStack().contains(activity)) {
                        getActivityStack().add(activity);
                    }
                }

                public void onActivityResumed(Activity activity) {
                    Log.d("application activity ==================== resume:" + activity.getClass().getName()
                            + " activityAount:" + getActivityCount());
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                    Log.d("application activity ==================== stop:" + activity.getClass().getName()
                            + " activityAount:" + getActivityCount());
                    decreaseActivityCount();
                    // Only the last visible activity stopping counts as going to the background.
                    if (getActivityCount() == 0) {
                        setFirstStart(false);
                        AppLifecycleHelper.setBackgroundTime(System.currentTimeMillis());
                    }
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                }

                public void onActivityDestroyed(Activity activity) {
                    Log.d("application activity ==================== destroy:" + activity.getClass().getName()
                            + " activityAount:" + getActivityCount() + ", size:" + getActivityStack().size());
                    // An activity that is stopped but not destroyed stays listed, which is why a
                    // return with one such activity sees size 1.
                    getActivityStack().remove(activity);
                }
            });
        }
    }

    /**
     * The main process is named after the package. Any exception makes this return true so setup
     * still runs, and no matching pid yields "", which returns false.
     */
    public static boolean isMainProcess(Context base) {
        try {
            return base.getPackageName().equals(getProcessName(base));
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The last process whose pid matches wins; exceptions raised here propagate to
        // isMainProcess.
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }
}
