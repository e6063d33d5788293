/*
 * Loads one contact's detail off the main thread by passing the stored lookup URI to
 * ContactsUtil.getContactDetail and handing the result to the loader's callbacks.
 */
package com.lorberex.otokucall.loader;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import com.lorberex.otokucall.utility.ContactsUtil;

public class ContactDetailLoader extends AsyncTaskLoader<ContactsUtil.ContactDetailData> {
	private final Uri lookupUri;

	public ContactDetailLoader(final Context context, final Uri lookupUri) {
		super(context);
		this.lookupUri = lookupUri;
	}

	@Override
	public ContactsUtil.ContactDetailData loadInBackground() {
		return ContactsUtil.getContactDetail(this.getContext(), this.lookupUri);
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// takeContentChanged clears the flag it reads, so each reported change triggers one reload
		// on start.
		if (this.takeContentChanged())
			this.forceLoad();
	}
}
