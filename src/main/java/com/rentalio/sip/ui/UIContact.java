/*
 * One contact row that shows the user id, the name, an optional description and a switch marking
 * the contact as a favorite. Favorites are stored as a set of user-id strings under "SIP_FAVORITE"
 * in the hosting activity's private preferences. All rows share that preferences object through a
 * static field. Console contacts always show as favorites, and their switch is disabled.
 */
package com.rentalio.sip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.rentalio.sip.contact.Contact;
import com.ixrono.test.R;

import java.util.HashSet;
import java.util.Set;

public class UIContact extends FrameLayout {
    /**
     * Static, and taken from the first context passed in, which must be an Activity; every later
     * row reuses it.
     */
    static SharedPreferences sharedPref;
    TextView txtUserId;
    TextView txtUserName;
    TextView txtDescription;
    Switch imgFavorite;
    Contact contact;


    public UIContact(Context context,Contact contact) {
        super(context);
        if(sharedPref==null)
            sharedPref = ((Activity)context).getPreferences(Context.MODE_PRIVATE);
        inflate(context, R.layout.ui_contact, this);
        this.contact = contact;
        txtUserId = (TextView)findViewById(R.id.txtUserId);
        txtUserName = (TextView)findViewById(R.id.txtUserName);
        txtDescription = (TextView)findViewById(R.id.lblDescription);
        imgFavorite = (Switch)findViewById(R.id.imgFavorite);
        // A null user id is shown as empty text.
        txtUserId.setText(contact.getUserId()!=null ? contact.getUserId().toString() : "");
        txtUserName.setText(contact.getName());

        // A null or whitespace-only description hides the label entirely.
        if(contact.getDescription()==null || contact.getDescription().trim().equals(""))
            txtDescription.setVisibility(GONE);
        txtDescription.setText(contact.getDescription());
        // Console contacts cannot be toggled, because checkFavorite always reports them as
        // favorites.
        imgFavorite.setEnabled(contact.getType()!= Contact.ContactType.Console);
        imgFavorite.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // On each click the stored set is read again, the id is added or removed to match
                // the switch, and the result is written back.
                Set<String> userList =sharedPref.getStringSet("SIP_FAVORITE", new HashSet<String>());
                // Contacts without a user id are never stored, so toggling them persists nothing.
                if(contact.getUserId()!=null) {
                    if(imgFavorite.isChecked()) {
                        userList.add(contact.getUserId().toString());
                    }
                    else  {
                        userList.remove(contact.getUserId().toString());
                    }
                    // remove and commit first so the modified set is actually persisted
                    SharedPreferences.Editor edit = sharedPref.edit();
                    edit.remove("SIP_FAVORITE");
                    edit.commit();
                    edit.putStringSet("SIP_FAVORITE", userList);
                    edit.commit();
                 }
            }
        });
        // The switch is set after the listener is attached; setChecked does not fire an
        // OnClickListener, so nothing is written here.
        imgFavorite.setChecked(this.checkFavorite());

    }
    private boolean checkFavorite() {
        // True for a console contact or a stored id; a contact with no id is a favorite only if it
        // is a console contact.
        Set<String> userList =sharedPref.getStringSet("SIP_FAVORITE", new HashSet<String>());
        if(this.contact.getUserId()!=null)
            return userList.contains(this.contact.getUserId().toString())||this.contact.getType()== Contact.ContactType.Console;
        else
            return this.contact.getType()== Contact.ContactType.Console;

    }
    public Contact getContact() {
        return this.contact;
    }
}
