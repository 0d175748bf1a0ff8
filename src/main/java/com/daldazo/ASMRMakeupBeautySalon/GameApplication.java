/*
 * Forwards the Application-level callbacks to AppLifecycleHelper, each after the framework's super
 * call, passing this Application and the callback's argument where there is one.
 */
package com.daldazo.ASMRMakeupBeautySalon;

import android.app.Application;
import android.content.Context;

import com.ey.sdk.base.ad.auto.AppLifecycleHelper;

/**
 * The game's Application: starts the SDK's Application-stage plugins from assets/log and its
 * activity tracker.
 */
public class GameApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the helper gets the base Context before
        // onAppCreate.
        AppLifecycleHelper.onAttachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLifecycleHelper.onAppCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AppLifecycleHelper.onAppTerminate(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLifecycleHelper.onLowMemory(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AppLifecycleHelper.onAppTrimMemory(this, level);
    }
}
