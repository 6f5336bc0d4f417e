/*
 * Keeps the game's activity and settings in static fields that every caller shares, and runs a few
 * UI actions on that activity. Each action posts its work through runOnUiThread, so background
 * threads may call it. init must run first, or the null activity fails at once. One progress
 * dialog lives in a shared field: showOnGoing creates it, updateOnGoing copies MessageDownload
 * into it, and stopOnGoing dismisses and clears it.
 */
package com.mt.platform;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

public class PlatformSingleton {
    private static Activity activity;
    private static ProgressDialog onGoing;
    public static String APIKey = "";
    public static String language = "";
    public static String version = "";
    public static String MessageDownload = "";

    // The game hands its activity in before it calls the library
    public static void init(Activity _activity) {
        activity = _activity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void showOnGoing(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onGoing = new ProgressDialog(activity);
                onGoing.setMessage(message);
                onGoing.setCancelable(false);
                onGoing.show();
            }
        });
    }

    public static void updateOnGoing() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onGoing != null) {
                    // MessageDownload is read when this runs on the UI thread, so the newest value
                    // set by then is the one shown.
                    onGoing.setMessage(MessageDownload);
                }
            }
        });
    }

    public static void stopOnGoing() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onGoing != null) {
                    onGoing.dismiss();
                    // Clearing the field makes later updates and stops do nothing.
                    onGoing = null;
                }
            }
        });
    }

    public static void showToastLong(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void restart() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, activity.getClass());
                // Starts the same activity class in a fresh task and drops the old one; finish
                // then closes this instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }
}
