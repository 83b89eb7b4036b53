package com.evvavio.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.blankj.utilcode.util.Utils;
import com.evvavio.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the open screens, which StopAppActivity adds and removes, so that the
 * app can close them all or go back to the main screen.
 */
public class SysApplication extends Application {

    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    // Closes every open screen.
    public void exit() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    // Closes every screen above the main screen, and opens the main screen if none is open.
    public void showMainUI() {
        boolean hasMain = false;
        for (Activity activity : new ArrayList<>(activities)) {
            if (((StopAppActivity) activity)._isMainActivity) {
                hasMain = true;
            } else {
                activity.finish();
            }
        }
        if (!hasMain) {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
