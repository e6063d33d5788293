/*
 * Shows the details of one contact, or of a bare number that is not in the contacts, as a list in
 * which tapping a phone row places a call through PrefixDialer. Callers pass a lookup URI and/or a
 * number as intent extras. When there is a URI, every onResume restarts a loader that reads the
 * contact, and onLoadFinished swaps in a new adapter; when there is no URI, the adapter is built
 * from the number alone. While READ_CONTACTS is granted, a content observer on raw contacts tells
 * that loader its content changed, so edits made elsewhere reload the list.
 */
package com.lorberex.otokucall;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.lorberex.otokucall.adapter.contacts.ContactDetailAdapter;
import com.lorberex.otokucall.loader.ContactDetailLoader;
import com.lorberex.otokucall.utility.ContactsUtil;

public class ContactDetailActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<ContactsUtil.ContactDetailData> {
    /**
     * Intent extra keys: a contact lookup Uri goes under LOOKUP_URI and a raw number under
     * PHONE_NUMBER. LOOKUP_URI also keys the URI in the loader's argument bundle.
     */
    public static final String LOOKUP_URI = "LookupUri";
    public static final String PHONE_NUMBER = "PhoneNumber";

    /**
     * ID of the only loader; the observer finds it by this ID.
     */
    private static final int LOAD_CONTACT = 0;

    private ListView detailList;
    private String phoneNumber;
    private Uri lookupUri;
    private LoaderManager loaderManager;
    /**
     * Stays null until onResume registers it, so repeated resumes register at most one observer
     * per activity instance.
     */
    private ContentObserver contactsObserver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        loaderManager = LoaderManager.getInstance(this);

        // Read before the options menu is built, because onCreateOptionsMenu decides from
        // lookupUri whether to show the edit item.
        initContactData(getIntent());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        detailList = findViewById(R.id.detail_list);
        detailList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on each resume rather than once in onCreate, so a contacts permission granted
        // later is picked up on the next resume.
        if (contactsObserver == null &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactsObserver = new ContactsObserver();
            // notifyForDescendants is true, so changes to individual raw contact rows also trigger
            // onChange.
            getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, contactsObserver);
        }

        // Runs on every resume, so coming back from the contact editor shows fresh data.
        loadContact();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters under the same permission condition used when registering, then clears the
        // field.
        if (contactsObserver != null &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            getContentResolver().unregisterContentObserver(contactsObserver);
            contactsObserver = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A number that is not in the contacts has nothing to edit, so no menu is inflated.
        if (lookupUri != null) {
            getMenuInflater().inflate(R.menu.contact_detail, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(lookupUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            // Extra read by the contacts editor to finish after saving, returning to this screen.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initContactData(Intent intent) {
        lookupUri = intent.getParcelableExtra(LOOKUP_URI);
        phoneNumber = intent.getStringExtra(PHONE_NUMBER);
    }

    private void loadContact() {
        if (lookupUri != null) {
            Bundle args = new Bundle();
            args.putParcelable(LOOKUP_URI, lookupUri);
            // restartLoader discards any existing loader with this ID, so each resume runs a fresh
            // query.
            loaderManager.restartLoader(LOAD_CONTACT, args, this);
        } else {
            // 未登録の場合
            detailList.setAdapter(new ContactDetailAdapter(this, null, phoneNumber));
        }
    }

    @NonNull
    @Override
    public Loader<ContactsUtil.ContactDetailData> onCreateLoader(int id, Bundle args) {
        Uri lookupUri = args.getParcelable(LOOKUP_URI);
        ContactDetailLoader loader = new ContactDetailLoader(this, lookupUri);
        // forceLoad starts the background load as soon as the loader is created.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ContactsUtil.ContactDetailData> loader,
                               ContactsUtil.ContactDetailData data) {
        // A null result closes the screen instead of showing an empty list.
        if (data != null) {
            detailList.setAdapter(new ContactDetailAdapter(this, data, null));
        } else {
            finish();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ContactsUtil.ContactDetailData> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows whose item is non-null dial. The adapter's contact detail, which is null for
        // an unregistered number, lets PrefixDialer add the dialed form to the contact.
        ContactsUtil.PhoneData data = (ContactsUtil.PhoneData) parent.getItemAtPosition(position);
        if (data != null) {
            ContactDetailAdapter adapter = (ContactDetailAdapter) parent.getAdapter();
            PrefixDialer.call(this, adapter.getContactDetail(), data.number);
        }
    }

    private class ContactsObserver extends ContentObserver {

        public ContactsObserver() {
            // new Handler() binds to the creating thread's looper, here the main thread, so
            // onChange runs on the UI thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // No loader exists for a number that is not in the contacts
            Loader<ContactsUtil.ContactDetailData> loader = loaderManager.getLoader(LOAD_CONTACT);
            if (loader != null) {
                // onContentChanged makes a started loader load again, which delivers the new data
                // to onLoadFinished.
                loader.onContentChanged();
            }
        }
    }
}
