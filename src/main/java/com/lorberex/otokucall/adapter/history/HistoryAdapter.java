/*
 * Adapts call history to a list in which each row is a group of call log entries. The first entry
 * of a group supplies the id, number, photo, name, label, call type and time, and a group of more
 * than one shows its size beside the name. How a row is drawn also depends on the parent
 * ListView's check state: while any row is checked, every row shows its checkbox in place of the
 * dial mark. getItemId and getView both read get(0), so every group must hold at least one entry.
 */
package com.lorberex.otokucall.adapter.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.lorberex.otokucall.PrefixDialer;
import com.lorberex.otokucall.R;
import com.lorberex.otokucall.utility.CallLogUtil;
import com.lorberex.otokucall.utility.ContactsUtil;
import com.lorberex.otokucall.utility.TimestampUtil;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ArrayList<CallLogUtil.CallLogData>> data;

    public HistoryAdapter(Context context, ArrayList<ArrayList<CallLogUtil.CallLogData>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Unchecked cast; the row id is that of the group's first entry, and an empty group would
        // throw IndexOutOfBoundsException.
        return ((ArrayList<CallLogUtil.CallLogData>)getItem(position)).get(0).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(context, R.layout.history_list_item, null);
        }

        ArrayList<CallLogUtil.CallLogData> callLogList = (ArrayList<CallLogUtil.CallLogData>)getItem(position);
        // Only the first entry of the group is displayed.
        CallLogUtil.CallLogData callLog = callLogList.get(0);

        // The parent must be a ListView, or this cast throws ClassCastException.
        ListView lvHistory = (ListView)parent;
        AppCompatCheckBox ckCheck = view.findViewById(R.id.check);
        View markDial = view.findViewById(R.id.mark);
        // One or more checked rows puts every row into selection mode, so recycled views are reset
        // both ways here.
        if (lvHistory.getCheckedItemCount() > 0) {
            ckCheck.setVisibility(View.VISIBLE);
            ckCheck.setChecked(lvHistory.isItemChecked(position));
            markDial.setVisibility(View.INVISIBLE);
        } else {
            ckCheck.setVisibility(View.INVISIBLE);
            // The dial mark is shown only when PrefixDialer.hasPrefix returns true for this
            // number.
            markDial.setVisibility(PrefixDialer.hasPrefix(context, callLog.number)? View.VISIBLE : View.INVISIBLE);
        }

        AppCompatImageView ivPhoto = view.findViewById(R.id.photo);
        Drawable photoDrawable = null;
        // Skips the photo lookup for an empty photo string and uses the fallback icon.
        if (!TextUtils.isEmpty(callLog.photo)) {
            photoDrawable = ContactsUtil.getPhotoDrawable(context, callLog.photo);
        }
        if (photoDrawable != null) {
            ivPhoto.setImageDrawable(photoDrawable);
        } else {
            ivPhoto.setImageResource(R.drawable.baseline_account_circle_24);
        }

        String name;
        if (!TextUtils.isEmpty(callLog.name)) {
            name = callLog.name;
        } else {
            name = null;
        }
        // Without a name, the number is shown through CallLogUtil.getDisplayNumber with its flag
        // true.
        if (TextUtils.isEmpty(name)) {
            name = CallLogUtil.getDisplayNumber(context, callLog.number, true);
        }
        AppCompatTextView tvName = view.findViewById(R.id.name);
        if (callLogList.size() > 1) {
            // For example, a group of 3 calls formats history_name_count with the name and 3.
            tvName.setText(context.getString(R.string.history_name_count, name, callLogList.size()));
        } else {
            tvName.setText(name);
        }
        // Incoming and outgoing calls use the normal style; every other call type, such as missed
        // or rejected, uses the other style.
        if (callLog.type == CallLog.Calls.INCOMING_TYPE || callLog.type == CallLog.Calls.OUTGOING_TYPE) {
            tvName.setTextAppearance(context, R.style.TextAppearance_History_Name);
        } else {
            tvName.setTextAppearance(context, R.style.TextAppearance_History_Name_Illegal);
        }

        String label;
        if (!TextUtils.isEmpty(callLog.label)) {
            label = callLog.label;
        } else {
            label = context.getString(R.string.phone_label_unknown);
        }
        AppCompatTextView tvLabel = view.findViewById(R.id.label);
        tvLabel.setText(label);

        AppCompatTextView tvTime = view.findViewById(R.id.time);
        // The time shown is the first entry's date, formatted by TimestampUtil.
        tvTime.setText(TimestampUtil.format(context, callLog.date));

        return view;
    }
}
