package com.ralsatro.receiver;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application. It counts this app's started activities, so an incoming cast knows whether
 * the app is in front and may open its screen without the overlay permission.
 */
public class RalsatroApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public volatile int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
