/*
 * Exercises the contacts and favorites tabs of MainActivity: kana sections and reading order,
 * search, the group drawer and its stored choice, the add-contact action, behaviour without the
 * contacts permission, and live updates. Lists load on a background thread, so waitForNames polls
 * through Device.waitFor until the adapter's row names equal the expected names exactly and in
 * order. Each check starts a new MainActivity through open, which starts it and then selects the
 * requested tab.
 */
package com.lorberex.otokucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;

import com.google.android.material.navigation.NavigationView;
import com.lorberex.otokucall.utility.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    private static MainActivity open(int tabId) {
        MainActivity activity = Device.start(MainActivityTest.launcher()).get();
        MainActivityTest.select(activity, tabId);
        return activity;
    }

    /**
     * With no names given this waits for a set adapter with no rows.
     */
    private static void waitForNames(MainActivity activity, int listId, String... names) throws InterruptedException {
        ListView list = activity.findViewById(listId);
        Device.waitFor(() -> list.getAdapter() != null
                && Device.texts(list, R.id.name).equals(Arrays.asList(names)));
    }

    private static SearchView search(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search box is the action view of the toolbar's search item.
        return (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
    }

    @Test
    public void contactsFallInKanaSectionsSortedByReading() throws InterruptedException {
        Device.setUp(true);
        // Readings are given in hiragana, katakana and half-width katakana, one contact has none
        // and one has no name at all.
        Device.addContact("Kimura", "きむら", false);
        Device.addContact("Smith", null, false);
        Device.addContact(null, null, false);
        Device.addContact("Kato", "カトウ", false);
        Device.addContact("Abe", "ｱﾍﾞ", false);
        MainActivity activity = open(R.id.navigation_contacts);
        // "ｱﾍﾞ" and "カトウ" sort as their normalized hiragana readings among the kana, the contact
        // with no reading follows them, and the nameless one comes last as "(No name)".
        waitForNames(activity, R.id.contacts_list, "Abe", "Kato", "Kimura", "Smith", "(No name)");

        ListView list = activity.findViewById(R.id.contacts_list);
        // A row shows its section only when it opens one: "Kimura" shares か with "Kato" and so
        // shows blank, "Smith" falls under "S" and the nameless contact under "#".
        assertEquals(Arrays.asList("あ", "か", "", "S", "#"), Device.texts(list, R.id.index));
        ImageView photo = list.getAdapter().getView(0, null, list).findViewById(R.id.photo);
        assertEquals(R.drawable.baseline_account_circle_24, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchListsMatchesAndClearingListsAll() throws InterruptedException {
        Device.setUp(true);
        Device.addContact("Hanako", "はなこ", false);
        Device.addContact("Taro", "たろう", false);
        MainActivity activity = open(R.id.navigation_contacts);
        // Setting the query without submitting is enough to filter the list.
        search(activity).setQuery("han", false);
        waitForNames(activity, R.id.contacts_list, "Hanako");
        search(activity).setQuery("", false);
        // Clearing the query lists everyone again in reading order, たろう before はなこ.
        waitForNames(activity, R.id.contacts_list, "Taro", "Hanako");
    }

    @Test
    public void groupDrawerShowsMembersAndIsRemembered() throws InterruptedException {
        Device.setUp(true);
        long hanako = Device.addContact("Hanako", "はなこ", false);
        Device.addContact("Taro", "たろう", false);
        // The group's only member is the first contact.
        long friends = Device.addGroup("me@example.com", "Friends", hanako);
        MainActivity activity = open(R.id.navigation_contacts);
        Menu menu = ((NavigationView) activity.findViewById(R.id.drawer_navigation)).getMenu();
        // The first drawer item lists all contacts; each account follows with its groups in a
        // submenu.
        assertEquals("All contacts", menu.getItem(0).getTitle().toString());
        MenuItem account = menu.getItem(1);
        assertEquals("me@example.com", account.getTitle().toString());
        MenuItem group = account.getSubMenu().getItem(0);
        assertEquals("Friends", group.getTitle().toString());

        // Choosing the group narrows the list to its member, checks the group item instead of all
        // contacts, stores the group id and hides search.
        menu.performIdentifierAction(group.getItemId(), 0);
        waitForNames(activity, R.id.contacts_list, "Hanako");
        assertTrue(group.isChecked());
        assertFalse(menu.getItem(0).isChecked());
        assertEquals(friends, PreferenceUtil.getShowGroup(activity));
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).isVisible());

        // A new MainActivity restores the stored group with no tap.
        activity = open(R.id.navigation_contacts);
        waitForNames(activity, R.id.contacts_list, "Hanako");
        menu = ((NavigationView) activity.findViewById(R.id.drawer_navigation)).getMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        waitForNames(activity, R.id.contacts_list, "Taro", "Hanako");
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).isVisible());

        // The stored group was since deleted, so no item shows it checked.
        PreferenceUtil.setShowGroup(activity, friends + 1);
        activity = open(R.id.navigation_contacts);
        menu = ((NavigationView) activity.findViewById(R.id.drawer_navigation)).getMenu();
        // Choosing all contacts still lists everyone when the stored id matches no drawer item.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        waitForNames(activity, R.id.contacts_list, "Taro", "Hanako");
    }

    @Test
    public void addItemOpensTheInsertContactScreen() {
        Device.setUp(true);
        MainActivity activity = open(R.id.navigation_contacts);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_add, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, intent.getAction());
        // The add action sends the insert intent with the raw-contact type.
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, intent.getType());
    }

    @Test
    public void favoritesListStarredContactsWithSearch() throws InterruptedException {
        Device.setUp(true);
        Device.addContact("Hanako", "はなこ", true);
        Device.addContact("Taro", "たろう", false);
        Device.addContact("Ai", "あい", true);
        MainActivity activity = open(R.id.navigation_favorites);
        waitForNames(activity, R.id.favorite_list, "Ai", "Hanako");
        // Only starred contacts are listed, each with its own section.
        assertEquals(Arrays.asList("あ", "は"), Device.texts((ListView) activity.findViewById(R.id.favorite_list), R.id.index));
        search(activity).setQuery("han", false);
        waitForNames(activity, R.id.favorite_list, "Hanako");
    }

    @Test
    public void searchLoadsNothingWithoutContactsPermission() {
        // Denies reading contacts after setUp(true) granted every permission.
        shadowOf(Device.setUp(true)).denyPermissions(Manifest.permission.READ_CONTACTS);
        Device.addContact("Hanako", "はなこ", true);
        for (int tab : new int[]{R.id.navigation_contacts, R.id.navigation_favorites}) {
            MainActivity activity = open(tab);
            search(activity).setQuery("han", false);
            // No loader with id 0 exists on the shown fragment in either tab, so the search
            // started no query.
            assertNull(LoaderManager.getInstance(MainActivityTest.shown(activity)).getLoader(0));
        }
    }

    @Test
    public void addedContactAppearsWhileTheTabShows() throws InterruptedException {
        Device.setUp(true);
        MainActivity activity = open(R.id.navigation_contacts);
        // Waiting for the empty list first makes the later insert a change seen while the tab
        // shows, not part of the first load.
        waitForNames(activity, R.id.contacts_list);
        Device.addContact("Hanako", "はなこ", false);
        waitForNames(activity, R.id.contacts_list, "Hanako");
    }
}
