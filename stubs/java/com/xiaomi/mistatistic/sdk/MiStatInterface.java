/*
 * Stand-in for the Xiaomi statistics SDK, which no registry here serves: the members StatHelper
 * calls, and they send nothing.
 */
package com.xiaomi.mistatistic.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class MiStatInterface {

    public static void initialize(Context context, String appId, String appKey, String channel) {
    }

    public static void setUploadPolicy(int policy, long interval) {
    }

    public static void recordCountEvent(String category, String key, Map<String, String> params) {
    }

    public static void recordStringPropertyEvent(String category, String key, String value) {
    }

    public static void recordPageStart(Activity activity, String pageName) {
    }

    public static void recordPageEnd() {
    }
}
