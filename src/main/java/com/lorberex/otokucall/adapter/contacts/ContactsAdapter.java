/*
 * Adapts loaded contact data to a list and also acts as its SectionIndexer for fast scrolling.
 * data.contacts gives the rows, data.sections the index labels, and data.positions the first row
 * of each section. getView prints a section label only on the first row of its section. It finds
 * that row by mapping the row to a section with getSectionForPosition and then back with
 * getPositionForSection. getSectionForPosition gets the section by passing the contact's kana to
 * ContactsUtil.getIndex.
 */
package com.lorberex.otokucall.adapter.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.lorberex.otokucall.R;
import com.lorberex.otokucall.loader.ContactsLoader;
import com.lorberex.otokucall.utility.ContactsUtil;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {
    private final Context context;
    private final ContactsLoader.LoadData data;

    public ContactsAdapter(Context context, ContactsLoader.LoadData data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return data.contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((ContactsUtil.ContactData)getItem(position)).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled views are reused, so every field below is set on each call.
        if (view == null) {
            view = View.inflate(context, R.layout.contact_list_item, null);
        }

        ContactsUtil.ContactData contact = (ContactsUtil.ContactData)getItem(position);

        AppCompatTextView tvIndex = view.findViewById(R.id.index);
        int section = getSectionForPosition(position);
        // Example: sections [A, B] and positions [0, 3]; row 3 in B gives section 1, positions[1]
        // is 3, so it shows "B", while row 4 also gives 3, which is not 4, so it stays blank.
        if (getPositionForSection(section) == position) {
            String index = data.sections.get(section);
            tvIndex.setText(index);
        } else {
            // Clears a label that a recycled view may still carry.
            tvIndex.setText("");
        }

        AppCompatImageView ivPhoto = view.findViewById(R.id.photo);
        Drawable photoDrawable = ContactsUtil.getPhotoDrawable(context, contact.photoUri);
        if (photoDrawable != null) {
            ivPhoto.setImageDrawable(photoDrawable);
        } else {
            ivPhoto.setImageResource(R.drawable.baseline_account_circle_24);
        }

        String name;
        if (!TextUtils.isEmpty(contact.name)) {
            name = contact.name;
        } else {
            name = context.getString(R.string.contact_name_nothing);
        }
        AppCompatTextView tvName = view.findViewById(R.id.name);
        tvName.setText(name);

        return view;
    }

    @Override
    public Object[] getSections() {
        return data.sections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // Any out-of-range section gives -1, including the -1 that indexOf returns for an unknown
        // index, and -1 never matches a row in getView.
        if (section >= 0 && section < data.positions.length) {
            return data.positions[section];
        } else {
            return -1;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        String kana = ((ContactsUtil.ContactData)getItem(position)).kana;
        // The section label is derived from the contact's kana, not from its name.
        String index = ContactsUtil.getIndex(context, kana);
        if (!TextUtils.isEmpty(index)) {
            // Gives -1 when this index is not among the loaded sections.
            return data.sections.indexOf(index);
        } else {
            // An empty index falls into the last section; with no sections this yields -1.
            return data.sections.size() - 1;
        }
    }
}
