/*
 * Shows the favorites list with a search box, following the contacts tab but without a drawer or
 * group choice. If READ_CONTACTS is granted when the view is created, it registers a
 * ContentObserver on raw contacts and starts loading; otherwise the list stays empty.
 * loadFavorites puts only the search text in a Bundle and restarts the loader. onCreateLoader
 * always asks ContactsLoader for all groups. onLoadFinished installs a new ContactsAdapter, and
 * tapping an entry opens ContactDetailActivity.
 */
package com.lorberex.otokucall.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.lorberex.otokucall.ContactDetailActivity;
import com.lorberex.otokucall.R;
import com.lorberex.otokucall.adapter.contacts.ContactsAdapter;
import com.lorberex.otokucall.loader.ContactsLoader;
import com.lorberex.otokucall.utility.ContactsUtil;
import com.lorberex.otokucall.utility.PreferenceUtil;

public class FavoritesFragment extends Fragment
        implements AdapterView.OnItemClickListener,
            SearchView.OnQueryTextListener,
            LoaderManager.LoaderCallbacks<ContactsLoader.LoadData> {
    /**
     * Loader id, only needs to be unique within this fragment's LoaderManager.
     */
    static private final int LOAD_FAVORITES = 0;
    static private final String SEARCH_TEXT = "SearchText";

    private ListView favoritesList;

    private LoaderManager loaderManager;
    /**
     * Null means no observer is registered; onCreateView and onDestroyView both test it.
     */
    private ContentObserver contactsObserver = null;

    public FavoritesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        loaderManager = LoaderManager.getInstance(this);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_favorites);
        toolbar.inflateMenu(R.menu.favorites);
        // The menu_search action view must be an androidx SearchView, or this cast fails.
        SearchView searchView = (SearchView)toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(this);

        favoritesList = view.findViewById(R.id.favorite_list);
        favoritesList.setOnItemClickListener(this);

        Context context = getContext();
        // Without READ_CONTACTS, no observer is registered and no load starts.
        if (contactsObserver == null &&
                context != null &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactsObserver = new ContactsObserver();
            // With descendants true, changes under any raw contact URI trigger the observer.
            context.getContentResolver().registerContentObserver(
                    ContactsContract.RawContacts.CONTENT_URI,
                    true,
                    contactsObserver);
            loadFavorites(null);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        // Unregisters only an observer that was registered and resets the field, so the next
        // onCreateView registers a new one.
        if (contactsObserver != null &&
                context != null &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            context.getContentResolver().unregisterContentObserver(contactsObserver);
            contactsObserver = null;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Nothing extra happens on submit; each text change already reloads.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // As in onCreateView, nothing loads without READ_CONTACTS.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadFavorites(query);
        }
        return false;
    }

    private void loadFavorites(String text) {
        Bundle args = new Bundle();
        args.putString(SEARCH_TEXT, text);
        // Replaces any running load with a new one built from these args.
        loaderManager.restartLoader(LOAD_FAVORITES, args, this);
    }

    @Override
    public Loader<ContactsLoader.LoadData> onCreateLoader(int id, Bundle args) {
        String searchText = args.getString(SEARCH_TEXT);

        // This tab passes true where the contacts tab passes false.
        ContactsLoader loader = new ContactsLoader(getContext(), PreferenceUtil.ALL_GROUPS, true, searchText);
        // Starts loading at once instead of waiting for the loader to start.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ContactsLoader.LoadData> loader, ContactsLoader.LoadData data) {
        // A new adapter is built for every result, so the list always matches the latest load.
        ContactsAdapter adapter = new ContactsAdapter(getContext(), data);
        favoritesList.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item is the ContactData that ContactsAdapter.getItem returns.
        ContactsUtil.ContactData data = (ContactsUtil.ContactData)adapterView.getItemAtPosition(position);
        Intent intent = new Intent(getContext(), ContactDetailActivity.class);
        intent.putExtra(ContactDetailActivity.LOOKUP_URI, ContactsUtil.getLookupUri(getContext(), data.id, data.lookupKey));
        startActivity(intent);
    }

    @Override
    public void onLoaderReset(Loader<ContactsLoader.LoadData> loader) {
    }

    private class ContactsObserver extends ContentObserver {
        public ContactsObserver() {
            // Handler is bound to the looper of the thread running onCreateView, so onChange runs
            // there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Only the loader is notified, which reloads a started loader with its last search
            // text; there is no menu to rebuild here.
            loaderManager.getLoader(LOAD_FAVORITES).onContentChanged();
        }
    }
}
