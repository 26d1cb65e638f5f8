/*
 * A contact picker that fills a list from a map of contacts and shows itself in a dialog half the
 * screen wide and 80% of the screen tall. show() copies the map values under the map's lock, sorts
 * them by user id, builds the ordered favorite-id list from stored preferences, and then opens the
 * dialog. ControlAdapter lists either all contacts or only favorites, chosen by the isFavorite
 * flag fixed at construction. Item clicks go to the listener given to setItemClickListener, and
 * close() dismisses the dialog.
 */
package com.rentalio.sip.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.rentalio.sip.contact.Contact;
import com.ixrono.test.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UIContactList extends FrameLayout implements View.OnClickListener {
    ListView listView;
    Button btnCancel;
    List<Contact> contacts;
    Dialog dialog;
    /**
     * Favorite ids in display order, rebuilt on every show(); null until the first show().
     */
    List<String> userList=null;
    /**
     * Static and shared by all instances; only the isFavorite constructor assigns it, from an
     * Activity context.
     */
    static SharedPreferences sharedPref;
    /**
     * Selects which list ControlAdapter reads: the favorite ids or all contacts.
     */
    boolean isFavorite = false;
    public UIContactList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.contacts = new ArrayList<Contact>();
        init(context);
    }
    public UIContactList(Context context,boolean isFavorite) {
        super(context);
        this.isFavorite = isFavorite;
        this.contacts = new ArrayList<Contact>();
        init(context);
        if(sharedPref==null)
            sharedPref = ((Activity)context).getPreferences(Context.MODE_PRIVATE);

    }
    private void init(Context context) {
        inflate(context, R.layout.ui_addresslist, this);
        listView = (ListView)findViewById(R.id.lstContact);
    }
    public void setItemClickListener( AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
    /**
     * Linear search by the id's string form; it returns null for an unknown id, and a contact with
     * a null id never matches.
     */
    private Contact findContact(String userId) {
        for(Contact contact:this.contacts) {
            if(contact.getUserId()!=null && contact.getUserId().toString().equals(userId))
                return contact;
        }
        return null;
    }

    public void show(HashMap<String,Contact> sipContacts) {

        this.contacts.clear();
        // The adapter is detached before contacts is rebuilt, so the list view does not read the
        // list while it is being refilled.
        this.listView.setAdapter(null);
        // Locking the map means writers that also synchronize on it cannot change it during the
        // copy.
        synchronized(sipContacts) {
            for(Object obj:sipContacts.keySet()) {
                 String key = obj.toString();
                contacts.add(sipContacts.get(key));
            }
        }
        Collections.sort(this.contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact item0, Contact item1) {
                // Sorts by ascending user id; every contact must have a non-null user id here.
                long value = item0.getUserId().compareTo(item1.getUserId());
                return (int)value;
            }
        });
        Set<String> userList =sharedPref.getStringSet("SIP_FAVORITE", new HashSet<String>());
        // The copy gives a fixed order and lets entries be removed without changing the set
        // returned by the preferences.
        this.userList = new ArrayList<>(userList);
        // drop favorites that no longer match a known contact
        for(String userId:userList) {
            if(findContact(userId)==null) {
                this.userList.remove(userId);
            }
        }

        // console contacts are always listed as favorites, at the top
        for(Contact contact:this.contacts)  {
            if(contact.getType()==Contact.ContactType.Console && !this.userList.contains(contact.getUserId().toString())) {
                // Inserting at index 0 puts consoles first, in reverse sort order. For example,
                // consoles with ids 100 and 200 give a list starting 200, 100.
                this.userList.add(0,contact.getUserId().toString());
            }
        }
        this.listView.setAdapter(new ControlAdapter());
        // A view can have only one parent, so it is detached before becoming the content of a new
        // dialog.
        if(getParent()!=null)
            ((ViewGroup)getParent()).removeView(this);
        dialog = new Dialog(getContext());
        dialog.setTitle(getContext().getString(R.string.sip_title_contactlist));
        // The no-title feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(this);
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        // For example, a 1080 by 1920 display gives a 540 by 1536 dialog; intValue truncates any
        // fraction.
        Double x = displaymetrics.widthPixels * 0.5;
        Double y = displaymetrics.heightPixels * 0.8;
        dialog.getWindow().setLayout(x.intValue(), y.intValue());
        dialog.show();
    }
    public void close()	{
        // Does nothing before the first show().
        if(dialog!=null)
            dialog.dismiss();
    }

    @Override
    public void onClick(View v) {


    }


    /**
     * Reads the outer instance's lists directly, so it reflects the state built by the latest
     * show().
     */
    public class ControlAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            if(isFavorite)
                return userList.size();
            else
                return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            if(isFavorite)
                return userList.get(position);
            else
                return contacts.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UIContact contact = null;
            if(isFavorite) {
                Contact c = findContact(userList.get(position));
                if(c!=null)
                    contact = new UIContact(UIContactList.this.getContext(), c);
            }
            else
                contact = new UIContact(UIContactList.this.getContext(),contacts.get(position));
            return contact;
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }
    }



}
