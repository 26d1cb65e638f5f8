/*
 * A page that inflates the concierge layout once, returns that cached view on later calls and
 * exposes the menu it was built with; it adds no behaviour of its own.
 */
package com.rentalio.mobile.pages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.adapters.Menu;

public class Concierge extends Page {
    View rootView = null;
    Menu menu;
    public Concierge(Menu menu){
        this.menu = menu;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.ly_concierge, container, false);
        return rootView;
    }

    @Override
    public Menu getMenu() {
        return menu;
    }
}
