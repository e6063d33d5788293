/*
 * Builds an indexed contact list in the background. It fetches contacts for the configured group
 * or filters and buckets them by the index label that ContactsUtil.getIndex gives for each
 * reading. It then orders the buckets by ContactsUtil.numIndex and sorts each bucket by reading.
 * The buckets are flattened into one list with a parallel array of section start positions, so a
 * list view can show section headers and jump to them. Contacts without a label go to a trailing
 * "others" section.
 */
package com.lorberex.otokucall.loader;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.lorberex.otokucall.R;
import com.lorberex.otokucall.utility.ContactsUtil;
import com.lorberex.otokucall.utility.PreferenceUtil;
import com.lorberex.otokucall.utility.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ContactsLoader extends AsyncTaskLoader<ContactsLoader.LoadData> {
	private final long showGroup;
	private final boolean favorite;
	private final String searchText;

	public ContactsLoader(final Context context, final long showGroup, final boolean favorite, final String searchText) {
		super(context);
		this.showGroup = showGroup;
		this.favorite = favorite;
		this.searchText = searchText;
	}

	@Override
	public LoadData loadInBackground() {
		// showGroup ALL_GROUPS lists all contacts filtered by favorite and searchText; any other
		// value lists that group and ignores both filters.
		final ArrayList<ContactsUtil.ContactData> sourceList = (this.showGroup == PreferenceUtil.ALL_GROUPS) ? ContactsUtil.getContacts(this.getContext(), this.favorite, this.searchText) : ContactsUtil.getContactsByGroup(this.getContext(), this.showGroup);

		final String otherSectionName = this.getContext().getString(R.string.contact_index_others);
		final ArrayList<ContactsUtil.ContactData> others = new ArrayList<>();
		final HashMap<String, ArrayList<ContactsUtil.ContactData>> map = new HashMap<>();

		for (final ContactsUtil.ContactData contactData : sourceList) {
			// An empty kana is replaced by the name on the contact object itself, so indexing and
			// sorting below use the name instead.
			if(TextUtils.isEmpty(contactData.kana))
			contactData.kana = contactData.name;
			final String sectionName = ContactsUtil.getIndex(this.getContext(), contactData.kana);
			// A null index label sends the contact to the others list rather than to a named
			// section.
			if (sectionName != null) {
				ArrayList<ContactsUtil.ContactData> group = map.get(sectionName);
				if (group == null) {
					group = new ArrayList<>();
					map.put(sectionName, group);
				}
				group.add(contactData);
			}
			else {
				others.add(contactData);
			}
		}

		final ArrayList<String> sections = new ArrayList<>(map.keySet());
		Collections.sort(sections, new Comparator<String>() {
			@Override
			public int compare(final String o1, final String o2) {
				return ContactsUtil.numIndex(ContactsLoader.this.getContext(), o1) - ContactsUtil.numIndex(ContactsLoader.this.getContext(), o2);
			}
		});
		// The others section is appended after sorting, so it is always last, and only when it has
		// members.
		if (others.size() > 0) {
			sections.add(otherSectionName);
			map.put(otherSectionName, others);
		}

		final LoadData loadData = new LoadData();
		loadData.sections = sections;
		loadData.positions = new int[loadData.sections.size()];
		loadData.contacts = new ArrayList<>();
		for(int i = 0; i < loadData.sections.size(); i++) {
			// Each position is the list size before the section is added, which is the index of
			// the section's first contact; sections of 3 and 2 contacts give positions [0, 3] and
			// five contacts in all.
			loadData.positions[i] = loadData.contacts.size();
			final ArrayList<ContactsUtil.ContactData> contacts = map.get(loadData.sections.get(i));
			Collections.sort(contacts, new Comparator<ContactsUtil.ContactData>() {
				@Override
				public int compare(final ContactsUtil.ContactData o1, final ContactsUtil.ContactData o2) {
					return StringUtil.compareIgnoreCase(o1.kana, o2.kana);
				}
			});
			loadData.contacts.addAll(contacts);
		}
		return loadData;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		if (this.takeContentChanged())
			this.forceLoad();
	}

	public static class LoadData {
		public ArrayList<String> sections;
		public int[] positions;
		public ArrayList<ContactsUtil.ContactData> contacts;
	}
}
