/*
 * Shows centered toasts through a single Toast kept in a static field. The first call creates it,
 * and later calls only swap its text and show it again, so a new message replaces the visible one
 * instead of queuing behind it. The int overloads resolve a string resource first.
 */
package com.miui.whitenoise.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.miui.whitenoise.R;

public class ToastUtils {
    private static Toast toast;

    public static void showShort(Context context, CharSequence message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void showShort(Context context, int message) {
        showShort(context, context.getResources().getString(message));
    }

    public static void showLong(Context context, CharSequence message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    public static void showLong(Context context, int message) {
        showLong(context, context.getResources().getString(message));
    }

    public static void show(Context context, CharSequence message, int duration) {
        if (toast == null) {
            // makeText gets null text and the message is set right after; the duration given here
            // stays with the shared Toast, since later calls never reset it.
            toast = Toast.makeText(context, null, duration);
            toast.setText(message);
        } else {
            toast.setText(message);
        }
        // Gravity is reapplied on every show.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void show(Context context, int message, int duration) {
        show(context, context.getResources().getString(message), duration);
    }

    /**
     * Same steps as show, for a String message.
     */
    public static void makeText(Context context, String message, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context, null, duration);
            toast.setText(message);
        } else {
            toast.setText(message);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showNetworkNotAvailable(Context context) {
        showShort(context, context.getResources().getString(R.string.network_not_available));
    }
}
