/*
 * Places calls with a configurable prefix and converts numbers between prefixed and plain forms.
 * Three arrays from PreferenceUtil share one index: prefix numbers, match patterns, and leading
 * digits replaced by the prefix. A leading 184 or 186 is set aside before matching and put back
 * afterwards. call dials a number that PreferenceUtil treats as direct only after a confirmation
 * dialog; any other number is dialed with the prefix applied. startCall can then add the dialed
 * form to the contact.
 */
package com.lorberex.otokucall;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.lorberex.otokucall.utility.ContactsUtil;
import com.lorberex.otokucall.utility.PreferenceUtil;

public class PrefixDialer {

    /**
     * contactDetail may be null for an unregistered number; then nothing is added to the contacts.
     */
    public static void call(final Context context, final ContactsUtil.ContactDetailData contactDetail, final String number) {
        if (PreferenceUtil.isDirectNumber(context, number)) {
            confirmCall(context, contactDetail, number, context.getString(R.string.message_direct));
        } else {
            String prefixedNumber = appendPrefix(context, number);
            startCall(context, contactDetail, prefixedNumber);
        }
    }

    private static void confirmCall(final Context context,
                                    final ContactsUtil.ContactDetailData contactDetail,
                                    final String number,
                                    String confirmMessage) {
        new AlertDialog.Builder(context).setTitle(R.string.title_confirm).setMessage(confirmMessage)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startCall(context, contactDetail, number);
                    }
                }).show();
    }

    private static void startCall(final Context context, final ContactsUtil.ContactDetailData contactDetail, final String number) {
        // ACTION_CALL needs CALL_PHONE. Without it, startActivity throws a SecurityException,
        // which is caught below, so no call is placed and nothing is added.
        Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        try {
            context.startActivity(intentCall);
            // The dialed form is compared with the stored numbers by exact text. For example,
            // "0035312345678" is added even if the contact already holds "0312345678".
            if (contactDetail != null && PreferenceUtil.isAddBook(context)) {
                boolean exists = false;
                for (ContactsUtil.PhoneData data : contactDetail.phones) {
                    exists = TextUtils.equals(number, data.number);
                    if (exists) break;
                }

                if (!exists) {
                    String label = PreferenceUtil.getLabelName(context);
                    ContactsUtil.insertNumber(context, contactDetail.id, label, number);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first prefix the number starts with, after dropping 184 or 186, or
     * -1. For example, prefixes {"0035","0036"} and "1840036312345678" give 1.
     */
    public static int indexPrefix(Context context, String number) {
        String display = numberDisplay(number);
        if (!TextUtils.isEmpty(display)) {
            number = number.substring(display.length());
        }

        String[] prefixNumber = PreferenceUtil.getPrefixNumber(context);

        for (int i = 0; i < prefixNumber.length; i++) {
            if (number.startsWith(prefixNumber[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the same index space as the prefixes. matches needs the whole remaining number to fit
     * the regex, and an empty pattern accepts any number at its position.
     */
    public static int indexPattern(Context context, String number) {
        String display = numberDisplay(number);
        if (!TextUtils.isEmpty(display)) {
            number = number.substring(display.length());
        }

        String[] prefixPattern = PreferenceUtil.getPrefixPattern(context);

        for (int i = 0; i < prefixPattern.length; i++) {
            if (prefixPattern[i].length() == 0 || number.matches(prefixPattern[i])) {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasPrefix(Context context, String number) {
        return indexPrefix(context, number) != -1;
    }

    /**
     * For example, with start "0" and prefix "0035", "1860312345678" becomes "186" + "0035" +
     * "312345678". A number that already has a prefix, or that matches no pattern, is returned
     * unchanged.
     */
    private static String appendPrefix(Context context, String number) {
        int index = indexPrefix(context, number);
        // The prefix test runs on the full number, since indexPrefix strips 184 or 186 itself.
        if (index == -1 && indexPattern(context, number) != -1) {
            String display = numberDisplay(number);
            if (!TextUtils.isEmpty(display)) {
                number = number.substring(display.length());
            }

            index = indexPattern(context, number);

            String[] prefixStarts = PreferenceUtil.getPrefixStarts(context);

            // The start digits are removed only when present; otherwise the prefix goes before the
            // whole remaining number.
            if (number.startsWith(prefixStarts[index])) {
                number = number.substring(prefixStarts[index].length());
            }

            String[] prefix = PreferenceUtil.getPrefixNumber(context);
            number = prefix[index] + number;
            if (!TextUtils.isEmpty(display)) number = display + number;
        }
        return number;
    }

    /**
     * Inverse of appendPrefix. With prefix "0035" and start "0", "1860035312345678" becomes "186"
     * + "0" + "312345678".
     */
    public static String removePrefix(Context context, String number) {
        int index = indexPrefix(context, number);
        if (index != -1) {
            String display = numberDisplay(number);
            if (!TextUtils.isEmpty(display)) {
                number = number.substring(display.length());
            }

            String[] prefix = PreferenceUtil.getPrefixNumber(context);
            String rest = number.substring(prefix[index].length());

            number = PreferenceUtil.getPrefixStarts(context)[index] + rest;

            if (!TextUtils.isEmpty(display)) number = display + number;
        }
        return number;
    }

    /**
     * Returns the first three digits for 184 or 186, otherwise null; callers test the result with
     * isEmpty. number must be non-null.
     */
    private static String numberDisplay(String number) {
        if (number.startsWith("184") || number.startsWith("186")) {
            return number.substring(0, 3);
        }
        return null;
    }
}
