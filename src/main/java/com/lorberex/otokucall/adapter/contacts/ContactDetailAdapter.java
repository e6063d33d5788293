/*
 * Shows one contact as a list: position 0 is a header with photo, kana, name and a favorite
 * checkbox, and each later position is one phone number. When contactDetail is null, the adapter
 * still shows two rows: a header with only its photo visible, and one phone row built from
 * phoneNumber. getItem is the single source for getItemId, isEnabled and getPhoneView, and it
 * returns null for the header. Toggling the favorite checkbox writes the new flag into
 * contactDetail and saves it through ContactsUtil.updateFavorite.
 */
package com.lorberex.otokucall.adapter.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.lorberex.otokucall.R;
import com.lorberex.otokucall.utility.CallLogUtil;
import com.lorberex.otokucall.utility.ContactsUtil;

public class ContactDetailAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * View type ids returned by getItemViewType; getViewTypeCount reports 2 to cover both.
     */
    final private static int TYPE_HEADER = 0;
    final private static int TYPE_PHONES = 1;

    final private Context context;
    /**
     * May be null; every method branches on it and then falls back to phoneNumber.
     */
    final private ContactsUtil.ContactDetailData contactDetail;
    final private String phoneNumber;

    public ContactDetailAdapter(Context context, ContactsUtil.ContactDetailData contactDetail, String phoneNumber) {
        this.context = context;
        this.contactDetail = contactDetail;
        this.phoneNumber = phoneNumber;
    }

    public ContactsUtil.ContactDetailData getContactDetail() {
        return contactDetail;
    }

    @Override
    public int getCount() {
        if (contactDetail != null) {
            // One header row plus one row per phone, e.g. 3 phones give 4 rows.
            return contactDetail.phones.size() + 1;
        }
        // Header plus the single phone row that getItem builds from phoneNumber.
        return 2;
    }

    @Override
    public Object getItem(int i) {
        // Position 0 is the header and has no data item.
        if (i > 0) {
            if (contactDetail != null) {
                // Shifted by one past the header, so position 1 maps to phones[0].
                return contactDetail.phones.get(i - 1);
            } else {
                // A new PhoneData is built on every call, with id 0 and no label, so its row shows
                // the unknown-label text.
                ContactsUtil.PhoneData data = new ContactsUtil.PhoneData();
                data.id = 0;
                data.number = phoneNumber;
                data.label = null;
                return data;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        if (i > 0) {
            // getItem is never null for i > 0, so the cast and field read succeed; the header gets
            // id 0.
            return ((ContactsUtil.PhoneData)getItem(i)).id;
        }
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        ContactsUtil.PhoneData phone = (ContactsUtil.PhoneData)getItem(position);
        // The header gives null and so is never enabled; phone rows are disabled when the number
        // is empty or equals the literal "-1" or "-2".
        return (phone != null && !TextUtils.isEmpty(phone.number) && !phone.number.equals("-1") && !phone.number.equals("-2"));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (i == 0) {
            return getHeaderView();
        } else {
            return getPhoneView(i);
        }
    }

    private View getHeaderView() {
        // A new view is inflated on every call and convertView is not reused, so no state from an
        // earlier header carries over.
        View view = View.inflate(context, R.layout.contact_detail_header, null);

        AppCompatImageView ivPhoto = view.findViewById(R.id.photo);
        AppCompatTextView tvKana = view.findViewById(R.id.kana);
        AppCompatTextView tvName = view.findViewById(R.id.name);
        AppCompatCheckBox ckFavorite = view.findViewById(R.id.favorite);

        if (contactDetail != null) {
            Drawable photoDrawable = ContactsUtil.getPhotoDrawable(context, contactDetail.photoUri);
            if (photoDrawable != null) {
                ivPhoto.setImageDrawable(photoDrawable);
            } else {
                // Fallback icon when the contact has no photo or it cannot be loaded.
                ivPhoto.setImageResource(R.drawable.baseline_account_circle_24);
            }

            tvKana.setText(contactDetail.kana);
            if (TextUtils.isEmpty(contactDetail.name)) {
                tvName.setText(context.getString(R.string.contact_name_nothing));
            } else {
                tvName.setText(contactDetail.name);

            }
            // The checked state is set before the listener is attached, so setting the initial
            // value does not call onCheckedChanged or write the favorite again.
            ckFavorite.setChecked(contactDetail.favorite);
            ckFavorite.setText(contactDetail.favorite ? R.string.detail_now_favorite : R.string.detail_set_favorite);
            ckFavorite.setOnCheckedChangeListener(this);
        } else {
            // Only the photo keeps its layout default; the header shows no kana, name or checkbox.
            tvKana.setVisibility(View.GONE);
            tvName.setVisibility(View.GONE);
            ckFavorite.setVisibility(View.GONE);
        }

        return view;
    }

    private View getPhoneView(int i) {
        // As with the header, every phone row is inflated fresh.
        View view = View.inflate(context, R.layout.contact_detail_item, null);

        ContactsUtil.PhoneData phone = (ContactsUtil.PhoneData)getItem(i);

        String label;
        if (!TextUtils.isEmpty(phone.label)) {
            label = phone.label;
        } else {
            label = context.getString(R.string.phone_label_unknown);
        }
        AppCompatTextView tvLabel = view.findViewById(R.id.label);
        tvLabel.setText(label);

        // Formatted by CallLogUtil.getDisplayNumber with its flag false, while HistoryAdapter
        // passes true.
        String number = CallLogUtil.getDisplayNumber(context, phone.number, false);
        AppCompatTextView tvNumber = view.findViewById(R.id.number);
        tvNumber.setText(number);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Registered only in the non-null branch of getHeaderView, so contactDetail is set
        // whenever this runs. The flag is kept so a rebuilt header shows the new state.
        contactDetail.favorite = isChecked;
        // Saved at once on every toggle, using the contact id held in contactDetail.
        ContactsUtil.updateFavorite(context, contactDetail.id, isChecked);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_PHONES;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
