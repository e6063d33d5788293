/*
 * Reads and writes a few app settings in the default shared preferences under fixed keys, and
 * reads dialing rules and the app name from resources. Setters use apply, so writes are queued
 * asynchronously rather than committed before returning.
 */
package com.lorberex.otokucall.utility;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lorberex.otokucall.R;

public class PreferenceUtil {

    /**
     * Returned by getShowGroup when no group id has been stored.
     */
    public static final long ALL_GROUPS = -1;

    private static final String IS_AGREED = "isAgreed";
    private static final String IS_ADD_BOOK = "isAddBook";
    private static final String SHOW_GROUP = "showGroup";

    public static boolean isAgreed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(IS_AGREED, false);
    }
    /**
     * Only ever stores true; nothing in this class clears the flag.
     */
    public static void setAgreed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(IS_AGREED, true).apply();
    }

    /**
     * Reads true until the key has been stored as false.
     */
    public static boolean isAddBook(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(IS_ADD_BOOK, true);
    }

    public static long getShowGroup(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(SHOW_GROUP, ALL_GROUPS);
    }
    public static void setShowGroup(Context context, long showGroup) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(SHOW_GROUP, showGroup).apply();
    }

    /**
     * Each resource entry is a regular expression that must match the whole number, since
     * String.matches needs a full match, so a pattern "110" accepts "110" but not "1100"; a null
     * number throws NullPointerException.
     */
    public static boolean isDirectNumber(Context context, String number) {
        for (String pattern : context.getResources().getStringArray(R.array.direct_number)) {
            if (number.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    public static String[] getPrefixNumber(Context context) {
        return context.getResources().getStringArray(R.array.prefix_number);
    }

    public static String[] getPrefixPattern(Context context) {
        return context.getResources().getStringArray(R.array.prefix_pattern);
    }

    public static String[] getPrefixStarts(Context context) {
        return context.getResources().getStringArray(R.array.prefix_starts);
    }

    public static String getLabelName(Context context) {
        return context.getString(R.string.app_name);
    }
}
