/*
 * Wraps two analytics SDKs, MobclickAgent and MiStatInterface, behind static methods that record
 * events, page visits and errors. initialize must run first: it sets up both SDKs with the channel
 * read from manifest meta-data and stores the app version. Only its MobclickAgent part and the
 * version lookup decide whether the record methods do anything. Count and value events get the
 * version name and code added to their parameters. MobclickAgent calls run on the caller's thread,
 * while MiStatInterface event calls are handed to WhiteNoiseThreadPool and its page calls run
 * directly.
 */
package com.miui.whitenoise.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.miui.whitenoise.SoundEffectApp;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashMap;
import java.util.Map;

public class StatHelper {

    /**
     * Prefix added to this class's log messages.
     */
    private static final String TAG = "StatHelper: ";
    public static final boolean IS_ENABLED = true;

    private static final String PARAM_VERSION_NAME = "param_version_name";
    private static final String PARAM_VERSION_CODE = "param_version_code";

    private static final String MI_APP_ID = "YOUR_MI_APP_ID";
    private static final String MI_APP_KEY = "YOUR_MI_APP_KEY";
    private static final String MI_APP_SECRET = "YOUR_MI_APP_SECRET";
    /**
     * 300 seconds in milliseconds: 300L * 1000 = 300000.
     */
    private static final long MI_UPLOAD_POLICY_INTERVAL = 300L * 1000;

    private static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    private static final String UMENG_PUSH_KEY = "YOUR_UMENG_PUSH_KEY";
    /**
     * Channel text that getChannelValue treats the same as a missing value.
     */
    private static final String EMPTY_CHANNEL_VALUE = "${channel_value}";
    private static final String CHANNEL_NAME = "UMENG_CHANNEL";
    private static final String DEFAULT_CHANNEL_MIUI = "miui";
    public static final String DEFAULT_CATEGORY = "category_mi_relax";
    /**
     * Taken once when the class is first loaded, so SoundEffectApp must already hold its context
     * by then. The record methods pass it to MobclickAgent.
     */
    private static final Context sContext = SoundEffectApp
            .getMyApplicationContext();

    /**
     * Set only when the MobclickAgent setup and the version lookup both succeed; every record
     * method checks it through isUsable.
     */
    private static boolean sInitialized = false;

    /**
     * Parameter keys and event names passed to the record methods below.
     */
    public static final String KEY_TIMER_DURATION = "timer_duration";
    public static final String KEY_TIMER_ALARM_TYPE = "timer_alarm_type";
    public static final String EVENT_TIMER_START = "timer_start";
    public static final String EVENT_TIMER_FINISH = "timer_finish";
    public static final String EVENT_TIMER_PAUSE = "timer_pause";
    public static final String EVENT_TIMER_CONTINUE = "timer_continue";
    public static final String EVENT_TIMER_STOP = "timer_stop";
    public static final String EVENT_TIMER_PAUSE_NOTIFICATION = "timer_pause_notification";
    public static final String EVENT_TIMER_CONTINUE_NOTIFICATION = "timer_continue_notification";
    public static final String EVENT_TIMER_ACTIVE_COUNT = "timer_active_count";
    public static final String EVENT_TIMER_KEEP_SCREEN = "timer_keep_screen";

    /**
     * Expected to run once before any record call. The channel is looked up first because both SDK
     * setups take it.
     */
    public static void initialize() {
        Context context = SoundEffectApp.getMyApplicationContext();
        String channel = getChannelValue(context);
        try {
            // A failure here is ignored silently and does not block the MobclickAgent setup or the
            // gate below.
            MiStatInterface.initialize(context, MI_APP_ID, MI_APP_KEY, channel);
            MiStatInterface.setUploadPolicy(0, 0L);
        } catch (Exception e) {}

        try {
            UMConfigure.init(context, UMENG_APP_KEY, channel, 1, null);
            MobclickAgent.setCatchUncaughtExceptions(true);
            MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
            // Set before the version lookup, but the catch resets it, so the gate opens only when
            // sVersionName and sVersionCode were filled.
            sInitialized = true;

            PackageInfo pi = context.getPackageManager().getPackageInfo
                    (context.getPackageName(), 0);
            sVersionName = pi.versionName;
            // versionCode is stored as text because the parameter maps take String values.
            sVersionCode = String.valueOf(pi.versionCode);
            Log.i(TAG + "sVersionName = " + sVersionName
                    + ", sVersionCode=" + sVersionCode);
        } catch (Exception e) {
            Log.e(TAG + "initialize StatHelper error", e);
            sInitialized = false;
        }
    }

    /**
     * Returns the channel name from manifest meta-data. A package lookup failure is printed and
     * falls through to the default.
     */
    private static String getChannelValue(Context context) {
        String channel = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the UMENG_CHANNEL meta-data entry of the application.
            channel = appInfo.metaData.getString(CHANNEL_NAME);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty value, a missing value or the literal ${channel_value} text all fall back to
        // "miui".
        if (TextUtils.isEmpty(channel) || channel.equals(EMPTY_CHANNEL_VALUE)) {
            channel = DEFAULT_CHANNEL_MIUI;
        }
        Log.i(TAG + "getChannelValue: " + channel);
        return channel;
    }

    /**
     * Single gate for the record and page methods; it reflects only the result of the last
     * initialize call.
     */
    private static boolean isUsable() {
        return sInitialized;
    }

    /**
     * Writes into the caller's map, so a map passed to recordCountEvent or recordValueEvent comes
     * back with the two version keys added. Any entries already under those keys are replaced.
     */
    private static void appendVersions(Map<String, String> params) {
        params.put(PARAM_VERSION_NAME, sVersionName);
        params.put(PARAM_VERSION_CODE, sVersionCode);
    }

    private static String sVersionName;
    private static String sVersionCode;

    /**
     * Not gated by isUsable, so it reaches MobclickAgent even before initialize.
     */
    public static void openActivityDurationTrack(boolean value) {
        MobclickAgent.openActivityDurationTrack(value);
    }

    /**
     * Event names for the home, edit, recommend, timer, instruction and background management
     * screens, passed to the record methods.
     */
    public static final String KEY_EVENT_HOME_SCENE = "key_event_home_scene";
    public static final String KEY_EVENT_SELECT_ELEMENT = "key_event_select_element";
    public static final String KEY_CLICK_ADJUST_SEEKBAR = "key_click_adjust_seekbar";

    public static final String KEY_CLICK_EDIT_BTN = "key_click_edit_btn";
    public static final String KEY_CLICK_ELEMENT_DOWNLOAD_DIALOG = "key_click_element_download_dialog";
    public static final String KEY_CLICK_ENTER_ADVICE_WINDOW = "key_click_enter_advice_window";
    public static final String KEY_CLICK_ENTER_ADVICE_I = "key_click_enter_advice_i";
    public static final String KEY_CLICK_CLOSE_ADVICE_WINDOW = "key_click_close_advice_window";
    public static final String KEY_CLICK_HIDE_ADVICE_MARK = "key_click_hide_advice_mark";
    public static final String KEY_CLICK_ADVICE_DIALOG_HIDE = "key_click_advice_dialog_hide";
    public static final String KEY_CLICK_ADVICE_DIALOG_CONFIRM = "key_click_advice_dialog_confirm";
    public static final String KEY_CLICK_ENTER_EDIT_PLAYBACK = "key_click_enter_edit_playback";
    public static final String KEY_CLICK_EDIT_PLAYBACK_PAUSE = "key_click_edit_playback_pause";
    public static final String KEY_CLICK_EDIT_PLAYBACK_RESUME = "key_click_edit_playback_resume";
    public static final String KEY_CLICK_EDIT_PLAYBACK_BACK = "key_click_edit_playback_back";
    public static final String KEY_CLICK_CLOSE_EDIT_STATE = "key_click_close_edit_state";

    public static final String KEY_CLICK_SELF_DEFINE = "key_click_self_define";
    public static final String KEY_CLICK_SCENE_ELEMENT = "key_click_scene_element";
    public static final String KEY_CLICK_RECOMMEND = "click_recommend";
    public static final String KEY_CLICK_RECOMMEND_DOWNLOAD_DIALOG = "key_click_recommend_download_dialog";
    public static final String KEY_CLICK_DEFINE_PLAY_PAUSE = "key_click_define_play_pause";
    public static final String KEY_CLICK_RECOMMEND_PAUSE = "key_click_recommend_pause";
    public static final String KEY_CLICK_RECOMMEND_RESUME = "key_click_recommend_resume";
    public static final String KEY_CLICK_ENTER_SETTING = "key_click_enter_setting";

    public static final String KEY_CLICK_TIME_CHOICE_EDIT = "key_click_time_choice_edit";
    public static final String KEY_CLICK_TIME_CHOICE_RECOMMEND = "key_click_time_choice_recommend";
    public static final String KEY_CLICK_TIME_CHOOSE_BTN_RECOMMEND = "key_click_time_choose_btn_recommend";
    public static final String KEY_CLICK_TIME_CHOOSE_BTN_EDIT = "key_click_time_choose_btn_edit";
    public static final String KEY_EVENT_TIMER_COMPLETE_EDIT = "key_event_timer_complete_edit";
    public static final String KEY_EVENT_TIMER_COMPLETE_RECOMMEND = "key_event_timer_complete_recommend";

    public static final String EVENT_CLICK_TIMER_CANCEL_EDIT = "event_click_timer_cancel_edit";
    public static final String EVENT_CLICK_TIMER_CANCEL_RECOMMEND = "event_click_timer_cancel_recommend";

    public static final String KEY_EVENT_HOME_SCENE_INDEX = "key_event_home_scene_index";
    public static final String KEY_EVENT_HOME_SCENE_PLAYED = "key_event_home_scene_played";
    public static final String KEY_SELECTED_SCENE_ELEMENT = "key_selected_scene_element";
    public static final String KEY_EVENT_ELEMENT_COUNT = "key_event_element_count";

    public static final String EVENT_CLICK_INSTRUCTION_LEARN_MIUI10 = "click_instruction_to_learn_miui10";
    public static final String EVENT_CLICK_INSTRUCTION_COPY = "click_instruction_to_copy";
    public static final String EVENT_CLICK_INSTRUCTION_SHARE = "click_instruction_to_share";
    public static final String EVENT_CLICK_INSTRUCTION_BACK = "click_instruction_to_back";
    public static final String EVENT_CLICK_INSTRUCTION_FORUM = "click_instruction_to_forum";
    public static final String EVENT_CLICK_INSTRUCTION_QQ = "click_instruction_to_qq";
    public static final String EVENT_CLICK_INSTRUCTION_WEIBO = "click_instruction_to_weibo";
    public static final String EVENT_CLICK_INSTRUCTION_WEBSITE = "click_instruction_to_website";
    public static final String EVENT_CLICK_BG_MANAGEMENT_LOCAK = "click_bg_managemet_lock";
    public static final String EVENT_CLICK_BG_MANAGEMENT_PLAY = "click_bg_managemet_play";
    public static final String EVENT_CLICK_BG_MANAGEMENT_SELF_START = "click_bg_managemet_self_start";
    public static final String EVENT_CLICK_INSTRUCTION_BG_MANAGEMENT = "click_instruction_bg_management";

    public static final String EVENT_CLICK_TIMER_INSTRUCTION_COUNT = "click_timer_instruction_count";

    public static final String EVENT_CLICK_TIMER_NOISE_MUTE_COUNT = "click_timer_noise_mute_count";
    public static final String EVENT_CLICK_TIMER_NOISE_FOREST_COUNT = "click_timer_noise_forest_count";
    public static final String EVENT_CLICK_TIMER_NOISE_FIRE_COUNT = "click_timer_noise_fire_count";
    public static final String EVENT_CLICK_TIMER_NOISE_BEACH_COUNT = "click_timer_noise_beach_count";
    public static final String EVENT_CLICK_TIMER_NOISE_RAIN_COUNT = "click_timer_noise_rain_count";
    public static final String EVENT_CLICK_TIMER_NOISE_SUMMER_COUNT = "click_timer_noise_summer_count";


    public static final String EVENT_CLICK_TIMER_START = "click_start_timer";
    public static final String EVENT_CLICK_TIMER_PAUSE = "click_timer_pause";
    public static final String EVENT_CLICK_TIMER_CONTINUE = "click_timer_continue";

    /**
     * Divides timerValue by 1000 with integer division, so 90500 is sent as "90". The alarm type
     * is sent as its decimal text.
     */
    public static void recordTimerEvent(String eventName, long timerValue, int alarmType) {
        if (isUsable()) {
            Map<String, String> params = new HashMap<>();
            params.put(KEY_TIMER_DURATION, timerValue / 1000 + "");
            params.put(KEY_TIMER_ALARM_TYPE, alarmType + "");
            recordCountEvent(eventName, params);
        }
    }

    public static void recordCountEvent(String eventName) {
        if (isUsable()) {
            // A fresh map, so only the version keys are sent.
            recordCountEvent(eventName, new HashMap<String, String>());
        }
    }


    public static void recordCountEvent(final String eventName, Map<String, String> params) {
        if (isUsable()) {
            // A null map is replaced by an empty one before the version keys are added.
            if (params == null) {
                params = new HashMap<String, String>();
            }

            appendVersions(params);
            // The same map object goes to both SDKs. MobclickAgent gets it now, and the pool task
            // reads it later, so callers should not change the map after this call returns.
            MobclickAgent.onEvent(sContext, eventName, params);
            final Map<String, String> miParam = params;

            // Runs off the calling thread; any exception from MiStatInterface is logged inside the
            // task instead of reaching the caller.
            WhiteNoiseThreadPool.poolExecute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MiStatInterface.recordCountEvent(DEFAULT_CATEGORY, eventName, miParam);
                    } catch (Exception e) {
                        Log.e("recordCountEvent error", e);
                    }

                }
            });
        }
    }

    public static void recordValueEvent(String eventName, int value) {
        if (isUsable()) {
            recordValueEvent(eventName, new HashMap<String, String>(), value);
        }
    }

    /**
     * Sent to MobclickAgent only, with the version keys added; MiStatInterface gets no value
     * events.
     */
    public static void recordValueEvent(String eventName, Map<String, String> params, int value) {
        if (isUsable()) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            appendVersions(params);
            MobclickAgent.onEventValue(sContext, eventName, params, value);
        }
    }

    /**
     * No version keys are added here. MobclickAgent gets the property as the event name and the
     * value as its single string argument, and the pool task sends the same pair to
     * MiStatInterface.
     */
    public static void recordStringPropertyEvent(final String property, final String value) {
        if (isUsable()) {
            MobclickAgent.onEvent(sContext, property, value);
            WhiteNoiseThreadPool.poolExecute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MiStatInterface.recordStringPropertyEvent(DEFAULT_CATEGORY,
                                property, value);
                    } catch (Exception e) {
                        Log.e("recordStringPropertyEvent error", e);
                    }
                }
            });
        }
    }

    /**
     * Page start and end go to MobclickAgent only; callers pair them with the same id.
     */
    public static void recordPageStart(String id) {
        if (isUsable()) {
            MobclickAgent.onPageStart(id);
        }
    }

    public static void recordPageEnd(String id) {
        if (isUsable()) {
            MobclickAgent.onPageEnd(id);
        }
    }

    /**
     * Paired with onPause for the same activity. The MiStatInterface page is named by the
     * activity's simple class name, for example "MainActivity".
     */
    public static void onResume(Activity activity) {
        if (isUsable()) {
            MobclickAgent.onResume(activity);
            try {
                MiStatInterface.recordPageStart(activity, activity.getClass().getSimpleName());
            } catch (Exception e) {
                Log.e("recordPageStart error", e);
            }
        }
    }

    public static void onPause(Activity activity) {
        if (isUsable()) {
            MobclickAgent.onPause(activity);
            try {
                // Ends the page opened by the matching onResume; any exception is logged and not
                // rethrown.
                MiStatInterface.recordPageEnd();
            } catch (Exception e) {
                Log.e("recordPageEnd error", e);
            }
        }
    }

    /**
     * Not gated by isUsable, unlike the record methods, so it calls MobclickAgent even if
     * initialize failed.
     */
    public static void reportError(Exception ex) {
        MobclickAgent.reportError(sContext, ex);
    }

}
