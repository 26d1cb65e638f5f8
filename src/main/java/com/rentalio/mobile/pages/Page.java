/*
 * Base fragment for the app's pages; each page keeps a link to the page shown before it. onKeyDown
 * follows that link on a back press: it loads the previous page into the main activity, keeps that
 * page's own back link and selects its menu. The class also gives pages the activity's shared
 * connection map and a connection error counter that is reset on resume. It can restart the app
 * through the splash screen and shows two modal error dialogs that return to the home list.
 */
package com.rentalio.mobile.pages;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.rentalio.inspinia.MaestroApp;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.mobile.SplashScreen;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.schema.Connection;

import java.util.Map;

public abstract class Page extends Fragment {
    Page previousPage;
    /**
     * Limit for connectionErrorCount; both are left to subclasses, and neither is compared here.
     */
    protected final int MAX_CONNECTION_ERROR=3;
    protected int connectionErrorCount=0;
    public void setPreviousPage(Page previousPage) {
        this.previousPage = previousPage;
    }
    public Page getPreviousPage() {
        return previousPage;
    }

    public abstract Menu getMenu();

    /**
     * Returns the map owned by the hosting MaestroMain, so changes made by any page, as in
     * LoginSettings.save, are seen by all of them. The fragment must be attached, because
     * getActivity() is cast without a check.
     */
    protected Map<String, Connection> getConnections()
    {
        return  ((MaestroMain)this.getActivity()).getConnections();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Resuming sets the counter to 1, not 0.
        connectionErrorCount=1;
    }
    /**
     * Finishes the current activity and ignores any exception, such as a null activity when
     * detached. It then starts the splash screen from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK because that context is not an activity.
     */
    protected void reConnect()
    {

        try
        {
            getActivity().finish();
        }
        catch ( Exception ex) {

        }
        Intent dashboard = new Intent(MaestroApp.getInstance(), SplashScreen.class);
        dashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MaestroApp.getInstance().startActivity(dashboard);
    }
    /**
     * Non-cancelable dialog; OK dismisses it and loads the home list.
     */
    protected void showConnectionError() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_error);
        builder.setTitle(R.string.str_connectionerror);
        builder.setMessage(R.string.str_connection_erro_text);

        builder.setPositiveButton(R.string.str_dialogmessage_ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((MaestroMain)getActivity()).loadPage(new HomeList());

            }
        });
        builder.show();
    }
    /**
     * Same flow as showConnectionError, with the login error texts.
     */
    protected void showLoginError() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_error);
        builder.setTitle(R.string.str_loginerror);
        builder.setMessage(R.string.str_loginerro_text);

        builder.setPositiveButton(R.string.str_dialogmessage_ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((MaestroMain)getActivity()).loadPage(new HomeList());

            }
        });
        builder.show();
    }

    /**
     * On back with a previous page, the previous page's own back link is read before loadPage and
     * restored after it, so the chain beyond it survives whatever loadPage sets. That page's menu
     * item is then selected. Returns false when the back press was handled here, and true
     * otherwise.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                if(getPreviousPage() !=null)
                {
                    Page tempPreviousPage = getPreviousPage().getPreviousPage();
                    MaestroMain.getInstance().loadPage(getPreviousPage());
                    getPreviousPage().setPreviousPage(tempPreviousPage);
                    if (getPreviousPage()!=null)
                    {
                        MaestroMain.getInstance().setSelectedMenu(getPreviousPage().getMenu());
                    }
                    return false;
                }else{
                    return true;
                }

            default:
                return true;
        }
    }

}
