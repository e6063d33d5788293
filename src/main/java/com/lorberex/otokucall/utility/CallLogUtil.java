/*
 * Reads the call log into display groups and deletes chosen entries. getCallLogs reads up to 100
 * newest rows for one direction and fills missing name, label and photo from the log's cached
 * columns. It then tries the contact behind the cached lookup URI, or else a phone-number lookup.
 * Consecutive rows from the same contact or unmatched number are merged. Lookups are memoized in
 * static maps until clearCache drops them.
 */
package com.lorberex.otokucall.utility;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.text.TextUtils;

import com.lorberex.otokucall.PrefixDialer;
import com.lorberex.otokucall.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class CallLogUtil {
	/**
	 * Maps a lookup URI to its contact and a number to its phone lookup; only non-null results are
	 * stored, so misses are retried on the next call.
	 */
	private static HashMap<String, ContactsUtil.PhoneLookupData> lookupCache = null;
	private static HashMap<String, ContactsUtil.ContactData> contactCache = null;
	private static final int CALL_LOG_LIMIT = 100;

	public static void clearCache() {
		lookupCache = null;
		contactCache = null;
	}

	public static ArrayList<ArrayList<CallLogData>> getCallLogs(final Context context, final CallLogDirection direction) {
		if (lookupCache == null)
			lookupCache = new HashMap<>();
		if (contactCache == null)
			contactCache = new HashMap<>();
		final ArrayList<ArrayList<CallLogData>> list = new ArrayList<>();

		try {
			// OUTGOING selects rows whose type equals the outgoing type; INCOMING selects every
			// other type, so missed and rejected calls land there too. Rows come newest first.
			final Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.TYPE + (direction == CallLogDirection.OUTGOING ? "=?" : "<>?"), new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)}, CallLog.Calls.DATE + " DESC");
			if (cursor != null) {
				ArrayList<CallLogData> group = null;
				// The position is checked after moving, so rows 0 to 99 are read and the loop
				// stops on the 101st row.
				while (cursor.moveToNext() && cursor.getPosition() < CALL_LOG_LIMIT) {
					final CallLogData data = new CallLogData();
					data.id = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
					data.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
					data.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
					data.date = new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
					data.name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
					data.label = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
					data.photo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI)) : null;
					data.contactId = -1;
					data.lookupKey = null;
					// The cached lookup URI column is read only from Lollipop and the cached photo
					// column only from Marshmallow; on older versions the lookups below supply
					// these values.
					final String lookupUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_LOOKUP_URI)) : null;
					if (!TextUtils.isEmpty(lookupUri)) {
						ContactsUtil.ContactData contactData;
						if (contactCache.containsKey(lookupUri))
							contactData = contactCache.get(lookupUri);
						else {
							contactData = ContactsUtil.getContact(context, Uri.parse(lookupUri));
							if (contactData != null)
								contactCache.put(lookupUri, contactData);
						}
						if (contactData != null) {
							if (TextUtils.isEmpty(data.name))
								data.name = contactData.name;
							if (TextUtils.isEmpty(data.photo))
								data.photo = contactData.photoUri;
							data.contactId = contactData.id;
							data.lookupKey = contactData.lookupKey;
						}
					}
					else if(!TextUtils.isEmpty(data.number)) {
						ContactsUtil.PhoneLookupData lookupData;
						if (lookupCache.containsKey(data.number))
							lookupData = lookupCache.get(data.number);
						else {
							lookupData = ContactsUtil.getPhoneLookup(context, data.number);
							// If the number as logged matches no contact, the lookup is retried
							// with the dial prefix stripped; the result is cached under the
							// original number.
							if (lookupData == null && PrefixDialer.hasPrefix(context, data.number)) {
								lookupData = ContactsUtil.getPhoneLookup(context, PrefixDialer.removePrefix(context, data.number));
							}
							if (lookupData != null)
								lookupCache.put(data.number, lookupData);
						}
						if (lookupData != null) {
							if (TextUtils.isEmpty(data.name))
								data.name = lookupData.name;
							if (TextUtils.isEmpty(data.label))
								data.label = lookupData.label;
							if (TextUtils.isEmpty(data.photo))
								data.photo = lookupData.photoUri;
							data.contactId = lookupData.contactId;
							data.lookupKey = lookupData.lookupKey;
						}
					}
					// A row joins the current group only when it matches the group's first row:
					// both are unmatched (-1) with equal numbers after prefix removal and ignoring
					// case, or both have the same contactId. For example, contact 5, contact 5,
					// unknown, contact 5 gives three groups, since only adjacent rows merge.
					if (group != null) {
						if (data.contactId == -1) {
							if (group.get(0).contactId != -1
									|| StringUtil.compareIgnoreCase(PrefixDialer.removePrefix(context, data.number), PrefixDialer.removePrefix(context, group.get(0).number)) != 0)
								group = null;
						} else {
							if (group.get(0).contactId == -1 || data.contactId != group.get(0).contactId)
								group = null;
						}
					}
					if (group == null) {
						group = new ArrayList<>();
						list.add(group);
					}
					group.add(data);
				}
				cursor.close();
			}
		}
		catch (final SecurityException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * number must not be null, since switching on a null string throws NullPointerException.
	 * "-2", "-1" and empty map to fixed labels.
	 */
	public static String getDisplayNumber(final Context context, final String number, final boolean removePrefix) {
		switch (number) {
			case "-2":
				return context.getString(R.string.history_name_no_number);
			case "-1":
				return context.getString(R.string.history_name_unknown);
			default:
				if (TextUtils.isEmpty(number))
					return context.getString(R.string.history_name_no_number);
				else
					return removePrefix ? PrefixDialer.removePrefix(context, number) : number;
		}
	}
    /**
     * Deletes all given entries in one batch operation whose selection has one placeholder per id;
     * three entries give "_id IN (?,?,?)" with their ids as arguments. Failures are only logged.
     */
    public static void deleteCallLogs(final Context context, final ArrayList<CallLogData> callLogs) {

        //IDを文字列の配列に格納
        final ArrayList<String> stringIds = new ArrayList<>();
        for (final CallLogData callLog : callLogs)
            stringIds.add(String.valueOf(callLog.id));

        //削除実行
        try {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            operations.add(ContentProviderOperation.newDelete(CallLog.Calls.CONTENT_URI)
                    .withSelection("_id IN (" + TextUtils.join(",", Collections.nCopies(stringIds.size(), "?")) + ")", stringIds.toArray(new String[0]))
                    .build());
            context.getContentResolver().applyBatch(CallLog.AUTHORITY, operations);
        } catch (final RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }
	public enum CallLogDirection {
		OUTGOING,
		INCOMING
	}

	/**
	 * contactId stays -1 and lookupKey null when no contact was matched; getCallLogs relies on -1
	 * when grouping.
	 */
	public static class CallLogData {
		public long id;
		public String number;
		public int type;
		public Date date;
		public String name;
		public String label;
		public String photo;
		public long contactId;
		public String lookupKey;
	}
}
