/*
 * Shows the contact list with a drawer menu for choosing a contact group and a search box that
 * filters as text changes. If READ_CONTACTS is granted when the view is created, it registers a
 * ContentObserver on raw contacts, builds the group menu and starts loading; otherwise the list
 * stays empty. The chosen group lives in PreferenceUtil, and groupIds maps each drawer item id to
 * its group id, so buildGroupMenu must run before any drawer selection. loadContacts puts the
 * group and search text in a Bundle and restarts the loader. onCreateLoader builds and forces a
 * ContactsLoader, and onLoadFinished installs a new ContactsAdapter. Tapping a contact opens
 * ContactDetailActivity with its lookup URI.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.lorberex.otokucall.ContactDetailActivity;
import com.lorberex.otokucall.R;
import com.lorberex.otokucall.adapter.contacts.ContactsAdapter;
import com.lorberex.otokucall.loader.ContactsLoader;
import com.lorberex.otokucall.utility.ContactsUtil;
import com.lorberex.otokucall.utility.PreferenceUtil;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ContactsFragment extends Fragment
        implements Toolbar.OnMenuItemClickListener,
            NavigationView.OnNavigationItemSelectedListener,
            AdapterView.OnItemClickListener,
            SearchView.OnQueryTextListener,
            LoaderManager.LoaderCallbacks<ContactsLoader.LoadData> {
    /**
     * Loader id, only needs to be unique within this fragment's LoaderManager.
     */
    static private final int LOAD_CONTACTS = 0;
    /**
     * Bundle keys written by loadContacts and read back in onCreateLoader.
     */
    static private final String SHOW_GROUP = "ShowGroup";
    static private final String SEARCH_TEXT = "SearchText";

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private Toolbar toolbar;
    private ListView contactsList;

    private LoaderManager loaderManager;
    /**
     * Null means no observer is registered; onCreateView and onDestroyView both test it.
     */
    private ContentObserver contactsObserver = null;
    /**
     * Index i holds the group id for the drawer item whose id is i.
     */
    private ArrayList<Long> groupIds;

    public ContactsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        // Scoped to this fragment, so its loaders follow the fragment's lifecycle.
        loaderManager = LoaderManager.getInstance(this);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_contacts);
        toolbar.inflateMenu(R.menu.contacts);
        toolbar.setOnMenuItemClickListener(this);
        // The menu_search action view must be an androidx SearchView, or this cast fails.
        SearchView searchView = (SearchView)toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(this);

        drawerLayout = view.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(),
                drawerLayout, toolbar, 0,0);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = view.findViewById(R.id.drawer_navigation);
        navigationView.setNavigationItemSelectedListener(this);

        contactsList = view.findViewById(R.id.contacts_list);
        contactsList.setOnItemClickListener(this);

        Context context = getContext();
        // Without READ_CONTACTS, nothing is registered, no group menu is built and no load starts.
        if (contactsObserver == null &&
                context != null &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactsObserver = new ContactsObserver();
            // With descendants true, changes under any raw contact URI trigger the observer.
            context.getContentResolver().registerContentObserver(
                    ContactsContract.RawContacts.CONTENT_URI,
                    true,
                    contactsObserver);
            // Builds the menu before the first load, because onNavigationItemSelected needs
            // groupIds.
            buildGroupMenu();
            loadContacts(null);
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

    private void buildGroupMenu() {
        Context context = getContext();
        if (context != null) {
            LinkedHashMap<String, ArrayList<ContactsUtil.GroupData>> groups =
                    ContactsUtil.getGroups(context);

            // Rebuilt on every call alongside menu.clear(), so item ids and indexes stay in step.
            groupIds = new ArrayList<>();
            long showGroup = PreferenceUtil.getShowGroup(context);

            Menu menu = navigationView.getMenu();
            menu.clear();
            // The item id is groupIds.size() before the add, so the id equals the index: "all"
            // gets id 0 holding ALL_GROUPS, and the first group gets id 1.
            menu.add(Menu.NONE,
                    groupIds.size(),
                    Menu.NONE,
                    R.string.title_contacts_all)
                    .setIcon(R.drawable.baseline_account_circle_24)
                    .setCheckable(true)
                    .setChecked(PreferenceUtil.ALL_GROUPS == showGroup);
            groupIds.add(PreferenceUtil.ALL_GROUPS);
            // Each account becomes a submenu holding its groups, in the order the LinkedHashMap
            // returns them.
            for (String accountName : groups.keySet()) {
                SubMenu subMenu = menu.addSubMenu(accountName);
                for (ContactsUtil.GroupData group : groups.get(accountName)) {
                    subMenu.add(Menu.NONE,
                            groupIds.size(),
                            Menu.NONE,
                            group.title)
                            .setIcon(R.drawable.ic_label_black_24dp)
                            .setCheckable(true)
                            .setChecked(group.id == showGroup);
                    groupIds.add(group.id);
                }
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_add) {
            // Opens the system insert-contact screen and passes the extra for it to close after
            // saving.
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startActivity(intent);
            return true;
        }
        // Any other toolbar item is left unhandled.
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Unchecks the item for the previously stored group by mapping its group id back to an
        // item id through groupIds. A stored group that was since deleted has no item.
        MenuItem storedItem = navigationView.getMenu().findItem(groupIds.indexOf(PreferenceUtil.getShowGroup(getContext())));
        if (storedItem != null) {
            storedItem.setChecked(false);
        }
        menuItem.setChecked(true);
        // The item id is an index into groupIds, as set up in buildGroupMenu.
        PreferenceUtil.setShowGroup(getContext(), groupIds.get(menuItem.getItemId()));

        // Reloads with no search text for the newly chosen group.
        loadContacts(null);
        drawerLayout.closeDrawer(GravityCompat.START);
        // The check state was already set by hand above.
        return false;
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
            // The query is passed unchanged as the loader's search text.
            loadContacts(query);
        }
        return false;
    }

    private void loadContacts(String text) {
        long showGroup = PreferenceUtil.getShowGroup(getContext());
        // Search is offered only while all groups are shown.
        toolbar.getMenu().findItem(R.id.menu_search).setVisible(showGroup == PreferenceUtil.ALL_GROUPS);

        Bundle args = new Bundle();
        args.putLong(SHOW_GROUP, showGroup);
        args.putString(SEARCH_TEXT, text);
        // Replaces any running load with a new one built from these args in onCreateLoader.
        loaderManager.restartLoader(LOAD_CONTACTS, args, this);
    }

    @Override
    public Loader<ContactsLoader.LoadData> onCreateLoader(int id, Bundle args) {
        long showGroup = args.getLong(SHOW_GROUP);
        String searchText = args.getString(SEARCH_TEXT);

        // Third argument false, unlike FavoritesFragment.
        ContactsLoader loader = new ContactsLoader(getContext(), showGroup, false, searchText);
        // Starts loading at once instead of waiting for the loader to start.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ContactsLoader.LoadData> loader, ContactsLoader.LoadData data) {
        // A new adapter is built for every result, so the list always matches the latest load.
        ContactsAdapter adapter = new ContactsAdapter(getContext(), data);
        contactsList.setAdapter(adapter);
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
            // Handler is bound to the looper of the thread that builds it, which is the thread
            // running onCreateView, so onChange runs there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Groups may have changed too, so the menu is rebuilt before the loader is told its
            // content changed, which reloads a started loader with its last args.
            buildGroupMenu();
            loaderManager.getLoader(LOAD_CONTACTS).onContentChanged();
        }
    }
}
