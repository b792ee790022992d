package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK's agent under the shortened name that the app calls. The real
 * SDK reports to a server that is not here; this one logs each event it is given and sends
 * nothing. A session is active from the init call on; b() marks the end of a screen's part of it,
 * and the session goes on for the next screen, as the SDK's own sessions do.
 */
public final class a {
    private static final String TAG = "Analytics";
    private static boolean sessionActive;

    /** Init options; a is the session listener. */
    public static final class a_2 {
        public static b a;
        public boolean b = true;
        public int c = Log.WARN;
        public long d = 10000L;
        public boolean e = true;
        public boolean f;
        public boolean g;
        public int h;
    }

    public static void a(String versionName) {
        log("version " + versionName);
    }

    public static void a(b listener, boolean logging, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulse, boolean includeBackgroundSessions,
            int performanceMetrics, Context context, String apiKey) {
        sessionActive = true;
        log("session started for " + context.getPackageName());
        if (listener != null) {
            listener.a();
        }
    }

    public static boolean a() {
        return sessionActive;
    }

    public static void b() {
        log("session end");
    }

    public static void a(String eventName, Map<String, String> parameters) {
        log("event " + eventName + " " + parameters);
    }

    public static void a(String key, String value) {
        log("session property " + key + "=" + value);
    }

    private static void log(String message) {
        Log.i(TAG, message);
    }
}
