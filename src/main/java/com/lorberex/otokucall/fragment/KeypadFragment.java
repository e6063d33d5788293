/*
 * Provides a dial pad that edits a number field without the soft keyboard, places calls through
 * PrefixDialer, and shows a matching contact's name under the number. Key touches edit the field
 * at its cursor, and each text change restarts a PhoneLookupLoader whose result fills the label. A
 * contacts observer, registered on resume once contacts permission is granted, tells that loader
 * to reload so the label follows contact edits. A number passed in the arguments is shown and
 * dialled at once, but only on first creation, not when state is restored.
 */
package com.lorberex.otokucall.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.lorberex.otokucall.PrefixDialer;
import com.lorberex.otokucall.R;
import com.lorberex.otokucall.loader.PhoneLookupLoader;
import com.lorberex.otokucall.utility.ContactsUtil;

import java.lang.reflect.Method;

public class KeypadFragment extends Fragment
        implements View.OnTouchListener, View.OnLongClickListener, View.OnClickListener, TextWatcher, LoaderManager.LoaderCallbacks<ContactsUtil.PhoneLookupData> {

    /**
     * Key shared by the fragment arguments, the saved state and the loader arguments.
     */
    public static final String NUMBER = "Number";
    private static final int LOAD_CONTACT = 0;
    private AppCompatEditText numberEdit;
    private LoaderManager loaderManager;
    private AppCompatTextView labelText;
    private AppCompatImageButton backButton;
    /**
     * Null means not registered; onResume and onDestroyView use this to register and unregister
     * only once.
     */
    private ContentObserver contactsObserver = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keypad, container, false);
        loaderManager = LoaderManager.getInstance(this);
        numberEdit = view.findViewById(R.id.number);
        labelText = view.findViewById(R.id.label);
        backButton = view.findViewById(R.id.key_back);
        // Keeps the field focusable with a cursor while stopping the system keyboard, because
        // input comes from the on-screen keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            numberEdit.setShowSoftInputOnFocus(false);
        } else {
            // Hidden API before Lollipop, named setSoftInputShownOnFocus, so call it via reflection
            try {
                final Method setSoftInputShownOnFocus = AppCompatEditText.class
                        .getMethod("setSoftInputShownOnFocus", Boolean.TYPE);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(numberEdit, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The watcher is attached before any text is set below, so restored or passed-in text also
        // updates the back button and starts a contact lookup.
        numberEdit.addTextChangedListener(this);
        // Keys use touch rather than click so the character goes in on finger down; each key's tag
        // holds the character it types.
        view.findViewById(R.id.key_1).setOnTouchListener(this);
        view.findViewById(R.id.key_2).setOnTouchListener(this);
        view.findViewById(R.id.key_3).setOnTouchListener(this);
        view.findViewById(R.id.key_4).setOnTouchListener(this);
        view.findViewById(R.id.key_5).setOnTouchListener(this);
        view.findViewById(R.id.key_6).setOnTouchListener(this);
        view.findViewById(R.id.key_7).setOnTouchListener(this);
        view.findViewById(R.id.key_8).setOnTouchListener(this);
        view.findViewById(R.id.key_9).setOnTouchListener(this);
        view.findViewById(R.id.key_0).setOnTouchListener(this);
        // Only 0 and back have long-press actions: 0 turns into "+" and back clears the field.
        view.findViewById(R.id.key_0).setOnLongClickListener(this);
        view.findViewById(R.id.key_star).setOnTouchListener(this);
        view.findViewById(R.id.key_num).setOnTouchListener(this);
        view.findViewById(R.id.key_back).setOnTouchListener(this);
        view.findViewById(R.id.key_back).setOnLongClickListener(this);
        view.findViewById(R.id.key_call).setOnClickListener(this);
        // Restored text takes precedence, so recreating the fragment does not dial the argument
        // number a second time.
        if (savedInstanceState != null) {
            numberEdit.setText(savedInstanceState.getString(NUMBER));
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                String number = bundle.getString(NUMBER);
                if (!TextUtils.isEmpty(number)) {
                    numberEdit.setText(number);
                    PrefixDialer.call(getContext(), null, number);
                }
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // onResume runs repeatedly, so the null check prevents a second registration; a lookup for
        // the current text also runs right away.
        if (contactsObserver == null && context != null
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactsObserver = new ContactsObserver();
            context.getContentResolver().registerContentObserver(
                    ContactsContract.RawContacts.CONTENT_URI, true, contactsObserver);
            loadContact();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        // Unregisters under the same permission condition used for registration and clears the
        // field so a later resume can register again.
        if (contactsObserver != null && context != null
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            context.getContentResolver().unregisterContentObserver(contactsObserver);
            contactsObserver = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(NUMBER, numberEdit.getText().toString());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.key_1:
            case R.id.key_2:
            case R.id.key_3:
            case R.id.key_4:
            case R.id.key_5:
            case R.id.key_6:
            case R.id.key_7:
            case R.id.key_8:
            case R.id.key_9:
            case R.id.key_0:
            case R.id.key_star:
            case R.id.key_num:
                // Acts on ACTION_DOWN only, so one press types one character.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int start = numberEdit.getSelectionStart();
                    int end = numberEdit.getSelectionEnd();
                    String num = v.getTag().toString();
                    // Replaces the selection with the key's character; with no selection start
                    // equals end, so it inserts at the cursor, e.g. "1234" with the cursor at 2
                    // and key "5" gives "12534".
                    numberEdit.getEditableText().replace(start, end, num);
                }
                break;
            case R.id.key_back:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int start = numberEdit.getSelectionStart();
                    int end = numberEdit.getSelectionEnd();
                    // With no selection, widens the range to the one character before the cursor,
                    // e.g. "123" with the cursor at 3 deletes (2,3) to give "12"; at position 0
                    // the range stays empty and nothing is removed; a selection is deleted as it
                    // is.
                    if (start == end && start > 0) {
                        start--;
                    }
                    numberEdit.getEditableText().delete(start, end);
                }
                break;
        }
        // Returning false lets the button handle the touch itself, which keeps the pressed state
        // and the long-press detection that onLongClick relies on.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.key_0:
                // Long press on 0 turns the just typed 0 into "+"
                int start = numberEdit.getSelectionStart();
                int end = numberEdit.getSelectionEnd();
                // The touch handler has already inserted the 0 on finger down, so the long press
                // finds it before the cursor: "120" with the cursor at 3 becomes "12+"; nothing
                // changes when text is selected.
                if (start == end && start > 0 && numberEdit.getEditableText().charAt(start - 1) == '0') {
                    numberEdit.getEditableText().replace(start - 1, end, "+");
                }
                break;
            case R.id.key_back:
                numberEdit.getEditableText().clear();
                break;
            default:
                // Long presses on other views are not consumed.
                return false;
        }
        // Consuming the long press means no click follows it.
        return true;
    }

    @Override
    public void onClick(View v) {
        // The call button dials only a non-empty number.
        String number = numberEdit.getText().toString();
        if (!TextUtils.isEmpty(number)) {
            PrefixDialer.call(getContext(), null, number);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // True when the changed text ends at the end of the field, e.g. typing "3" at position 2
        // of "12" gives start 2, count 1 and length 3, so focus is cleared; an edit in the middle
        // leaves focus as it is.
        if (s.length() == (start + count)) {
            numberEdit.clearFocus();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // the field becomes empty.
        backButton.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
        loadContact();
    }

    /**
     * restartLoader drops any lookup still running for older text, so only the latest number's
     * result reaches onLoadFinished; empty text clears the label without a lookup.
     */
    private void loadContact() {
        String number = numberEdit.getText().toString();
        if (!TextUtils.isEmpty(number)) {
            Bundle bundle = new Bundle();
            bundle.putString(NUMBER, number);
            loaderManager.restartLoader(LOAD_CONTACT, bundle, this);
        } else {
            labelText.setText("");
        }
    }

    @NonNull
    @Override
    public Loader<ContactsUtil.PhoneLookupData> onCreateLoader(int id, Bundle args) {
        // args is never null here because loadContact always passes a bundle holding the number;
        // forceLoad starts the query at once.
        PhoneLookupLoader loader = new PhoneLookupLoader(getContext(), args.getString(NUMBER));
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ContactsUtil.PhoneLookupData> loader, ContactsUtil.PhoneLookupData data) {
        // The label is the contact name, followed by a space and the number's label when there is
        // one; no match clears the text.
        if (data != null) {
            String label = data.name;
            if (!TextUtils.isEmpty(data.label)) {
                label = label + " " + data.label;
            }
            labelText.setText(label);
        } else {
            labelText.setText("");
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ContactsUtil.PhoneLookupData> loader) {

    }


    /**
     * The Handler is created on the thread that constructs the observer, so onChange runs on that
     * thread.
     */
    private class ContactsObserver extends ContentObserver {

        public ContactsObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // No loader exists yet while the number field is empty
            Loader<ContactsUtil.PhoneLookupData> loader = loaderManager.getLoader(LOAD_CONTACT);
            if (loader != null) {
                // Makes the lookup loader run its query again, so the label reflects the edited
                // contact.
                loader.onContentChanged();
            }
        }
    }

}
