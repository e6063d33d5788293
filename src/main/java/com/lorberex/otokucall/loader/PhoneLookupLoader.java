/*
 * Resolves one phone number to contact lookup data in the background through
 * ContactsUtil.getPhoneLookup.
 */
package com.lorberex.otokucall.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.lorberex.otokucall.utility.ContactsUtil;

public class PhoneLookupLoader extends AsyncTaskLoader<ContactsUtil.PhoneLookupData> {
	private final String number;

	public PhoneLookupLoader(final Context context, final String number) {
		super(context);
		this.number = number;
	}

	@Override
	public ContactsUtil.PhoneLookupData loadInBackground() {
		return ContactsUtil.getPhoneLookup(this.getContext(), this.number);
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// A restart reloads only if a content change was reported since the last load.
		if (this.takeContentChanged())
			this.forceLoad();
	}
}
