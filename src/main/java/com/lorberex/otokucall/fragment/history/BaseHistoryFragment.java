/*
 * Shows one call direction's history as a list whose rows are groups of CallLogData, loaded by
 * HistoryLoader for the direction a subclass returns. Observers on the call log and on contacts
 * make that loader reload when either changes, and a contacts change clears CallLogUtil's cache
 * first. Tapping a row opens ContactDetailActivity. A long press starts multi-select, where the
 * user can select all rows or delete the entries of the checked rows after confirming; the
 * activity's app bar is hidden while this mode is active.
 */
package com.lorberex.otokucall.fragment.history;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.lorberex.otokucall.ContactDetailActivity;
import com.lorberex.otokucall.R;
import com.lorberex.otokucall.adapter.history.HistoryAdapter;
import com.lorberex.otokucall.loader.HistoryLoader;
import com.lorberex.otokucall.utility.CallLogUtil.CallLogData;
import com.lorberex.otokucall.utility.CallLogUtil.CallLogDirection;
import com.lorberex.otokucall.utility.ContactsUtil;

import java.util.ArrayList;

import static com.lorberex.otokucall.utility.CallLogUtil.clearCache;
import static com.lorberex.otokucall.utility.CallLogUtil.deleteCallLogs;

public abstract class BaseHistoryFragment extends Fragment implements AdapterView.OnItemClickListener,
        MultiChoiceModeListener, LoaderManager.LoaderCallbacks<ArrayList<ArrayList<CallLogData>>> {

    /**
     * Loader id used both to restart the loader and to find it again from the observers.
     */
    private static final int LOAD_HISTORY = 0;
    /**
     * Null means not registered; each observer is registered only while its read permission is
     * granted.
     */
    private ContentObserver calllogObserver = null;
    private ContentObserver contactsObserver = null;
    private LoaderManager loaderManager;
    private ListView historyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_list, container, false);
        loaderManager = LoaderManager.getInstance(this);
        historyList = view.findViewById(R.id.history_list);
        historyList.setOnItemClickListener(this);
        // Modal multiple choice starts an action mode on long press, with this fragment as its
        // listener.
        historyList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        historyList.setMultiChoiceModeListener(this);
        Context context = getContext();
        // Loading sits inside this block, so it runs only while at least one observer is still
        // unregistered; it runs even when neither permission is granted.
        if (context != null && (calllogObserver == null || contactsObserver == null)) {
            if (calllogObserver == null
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                calllogObserver = new CallLogObserver();
                context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, calllogObserver);
            }
            if (contactsObserver == null
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                contactsObserver = new ContactsObserver();
                context.getContentResolver().registerContentObserver(
                        ContactsContract.RawContacts.CONTENT_URI, true, contactsObserver);
            }
            loadHistory();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            // Unregisters only while the matching permission is still granted, and clears the
            // field so the next view can register again.
            if (contactsObserver != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                context.getContentResolver().unregisterContentObserver(contactsObserver);
                contactsObserver = null;
            }
            if (calllogObserver != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                context.getContentResolver().unregisterContentObserver(calllogObserver);
                calllogObserver = null;
            }
        }
    }

    /**
     * Subclasses choose which calls the list shows; the loader reads this value when it is
     * created.
     */
    protected abstract CallLogDirection getDirection();

    private void loadHistory() {
        // Restarting drops the previous loader, so the list always comes from a fresh query.
        loaderManager.restartLoader(LOAD_HISTORY, null, this);
    }

    @NonNull
    @Override
    public Loader<ArrayList<ArrayList<CallLogData>>> onCreateLoader(int id, Bundle args) {
        HistoryLoader loader = new HistoryLoader(getContext(), getDirection());
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<ArrayList<CallLogData>>> loader, ArrayList<ArrayList<CallLogData>> data) {
        // Each result builds a new adapter, and each row of it is one group of entries.
        historyList.setAdapter(new HistoryAdapter(getContext(), data));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<ArrayList<CallLogData>>> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first entry of the group decides the target: a contact lookup URI when the entry has
        // a lookup key, otherwise the raw number.
        ArrayList<CallLogData> list = (ArrayList<CallLogData>) parent.getItemAtPosition(position);
        CallLogData data = list.get(0);
        Intent intent = new Intent(getContext(), ContactDetailActivity.class);
        if (data.lookupKey != null) {
            intent.putExtra(ContactDetailActivity.LOOKUP_URI, ContactsUtil.getLookupUri(getContext(), data.contactId, data.lookupKey));
        } else {
            intent.putExtra(ContactDetailActivity.PHONE_NUMBER, data.number);
        }
        startActivity(intent);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Redraws the visible rows so their look matches the new checked state.
        historyList.invalidateViews();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The app bar is hidden while the action mode's bar is shown and restored in
        // onDestroyActionMode.
        FragmentActivity activity = getActivity();
        if (activity != null)
            activity.findViewById(R.id.appbar_layout).setVisibility(View.GONE);
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.history_edit, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the system the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_select_all:
                // Each setItemChecked call also goes through onItemCheckedStateChanged.
                for (int i = 0; i < historyList.getCount(); i++) {
                    historyList.setItemChecked(i, true);
                }
                break;
            case R.id.menu_delete:
                // Flattens the checked groups into their entries, so the dialog counts entries,
                // not rows: two checked rows holding 3 and 2 entries ask to delete 5.
                ArrayList<CallLogData> dataList = getCheckedItems();
                if (historyList.getCheckedItemCount() > 0) {
                    confirmDelete(mode, dataList);
                }
                break;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        FragmentActivity activity = getActivity();
        if (activity != null)
            activity.findViewById(R.id.appbar_layout).setVisibility(View.VISIBLE);
    }

    private ArrayList<CallLogData> getCheckedItems() {
        ArrayList<CallLogData> dataList = new ArrayList<>();
        // The array can keep positions whose value is false after a row is unchecked, so each
        // value is tested before use.
        SparseBooleanArray checkedItems = historyList.getCheckedItemPositions();
        for (int i = 0; i < checkedItems.size(); i++) {
            int position = checkedItems.keyAt(i);
            if (checkedItems.get(position)) {
                dataList.addAll((ArrayList<CallLogData>) historyList.getItemAtPosition(position));
            }
        }
        return dataList;
    }

    private void confirmDelete(final ActionMode mode, final ArrayList<CallLogData> dataList) {
        final Context context = getContext();
        if (context != null)
            new AlertDialog.Builder(context)
                    .setTitle(R.string.title_confirm)
                    .setMessage(getResources().getQuantityString(R.plurals.message_delete, dataList.size(), dataList.size()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes the entries and then ends the action mode, which unchecks
                            // the rows and shows the app bar again.
                            deleteCallLogs(context, dataList);
                            mode.finish();
                        }
                    }).show();
    }


    private class CallLogObserver extends ContentObserver {

        public CallLogObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Tells the history loader to run its query again.
            loaderManager.getLoader(LOAD_HISTORY).onContentChanged();
        }
    }

    private class ContactsObserver extends ContentObserver {

        public ContactsObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Clears the cache first so the reload does not reuse data CallLogUtil kept from
            // before the contact change.
            clearCache();
            loaderManager.getLoader(LOAD_HISTORY).onContentChanged();
        }
    }

}
