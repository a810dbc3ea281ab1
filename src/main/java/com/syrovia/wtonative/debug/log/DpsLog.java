package com.syrovia.wtonative.debug.log;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.syrovia.wtonative.MainApplication;

import java.util.IllegalFormatException;

/**
 * The viewer's log. Messages are format strings with optional arguments; a message with no
 * arguments is logged as it is, so text holding a stray '%' (URLs, JSON) is safe.
 */
public final class DpsLog {
    private static final String TAG_PREFIX = "Dps/";

    private DpsLog() {
    }

    public static void v(DpsLogCategory category, String format, Object... args) {
        Log.v(tag(category), format(format, args));
    }

    public static void d(DpsLogCategory category, String format, Object... args) {
        Log.d(tag(category), format(format, args));
    }

    public static void w(DpsLogCategory category, String format, Object... args) {
        Log.w(tag(category), format(format, args));
    }

    public static void w(DpsLogCategory category, Throwable throwable, String format, Object... args) {
        Log.w(tag(category), format(format, args), throwable);
    }

    public static void e(DpsLogCategory category, String format, Object... args) {
        Log.e(tag(category), format(format, args));
    }

    public static void e(DpsLogCategory category, Throwable throwable) {
        Log.e(tag(category), String.valueOf(throwable), throwable);
    }

    public static void e(DpsLogCategory category, Throwable throwable, String format, Object... args) {
        Log.e(tag(category), format(format, args), throwable);
    }

    /**
     * Logs the message and shows it to the user as a toast, on the UI thread.
     */
    public static void toast(DpsLogCategory category, final String message) {
        Log.i(tag(category), String.valueOf(message));
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    private static String tag(DpsLogCategory category) {
        return TAG_PREFIX + category.name();
    }

    static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            StringBuilder builder = new StringBuilder(format);
            for (Object arg : args) {
                builder.append(' ').append(arg);
            }
            return builder.toString();
        }
    }
}
