/*
 * Holds process-wide state behind static members: the application context, an analytics tracker,
 * the image loader setup and an in-memory id-to-nickname list for Twitter users. onCreate fills
 * the context and tracker and configures the image loader, so the static getters and sendEventLog
 * depend on it having run. Nicknames are stored as separate one-entry maps that are appended and
 * scanned in order.
 */
package com.garneno.buzzpop;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BuzzPopApplication extends Application {
    /**
     * Stays null until onCreate runs, so getContext returns null before then.
     */
    private static Context m_context = null;

    private static EasyTracker m_tracker = null;

    /**
     * Each element is a single-entry map from id to nickname; lookups scan the whole list.
     */
    public static ArrayList<Map<String, String>> twitterUserList = null;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onCreate() {
        super.onCreate();
        m_context = this;
        m_tracker = EasyTracker.getInstance(this);
        
        initImageLoader(getApplicationContext());
    }

    public static void initImageLoader(Context context) {
        // Loader threads run at NORM_PRIORITY - 2 (3). Only one size of each image is kept in the
        // memory cache. Disk cache files are named by MD5, and the most recently queued task is
        // loaded first (LIFO).
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static void sendEventLog(String category, String action,
            String label, Long value) {
        // m_tracker is set in onCreate, so this must only be called after the application has been
        // created.
        m_tracker.send(MapBuilder.createEvent(category, action, label, value)
                .build());
    }

    public static boolean isJapanese() {
        // Compares only the language code of the default locale with "ja", ignoring the region.
        return Locale.getDefault().getLanguage().equals("ja");
    }

    public static Context getContext() {
        return m_context;
    }

    /**
     * Returns an empty string for an empty id, a missing list or no match. The first entry in
     * insertion order wins: after setTwitterUser("7","a") and then ("7","b"), this returns "a".
     */
    public static String getTwitterUserNickName(String id) {
        String nick_name = "";

        if (TextUtils.isEmpty(id)) {
            return nick_name;
        }

        if (twitterUserList == null) {
            return nick_name;
        }

        for (int i = 0; i < twitterUserList.size(); i++) {
            Map<String, String> user = twitterUserList.get(i);
            if (user != null) {
                String name = user.get(id);
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        }

        return nick_name;
    }

    /**
     * Empty ids or nicknames are ignored. Entries are always appended and never replaced, so the
     * same id can be stored more than once.
     */
    public static void setTwitterUser(String id, String nick_name) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(nick_name)) {
            return;
        }

        if (twitterUserList == null) {
            twitterUserList = new ArrayList<Map<String, String>>();
        }

        Map<String, String> user = new HashMap<String, String>();

        user.put(id, nick_name);
        twitterUserList.add(user);
    }

}
