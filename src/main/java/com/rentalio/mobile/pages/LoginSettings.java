/*
 * Edits one saved server connection in a fragment form. The form always shows name, user and
 * password, plus either IP and port fields (spinner position 0) or a serial number field (position
 * 1, cloud). The fields are prefilled from the Connection passed to the constructor, and the Save,
 * Clear and QR-code buttons all read or replace that same object. Save copies the trimmed fields
 * into it, checks the required fields for its type, replaces its entry in the activity's shared
 * connection map, writes the whole map as JSON under the "Connections" preference key and opens
 * the home list one second later. The QR-code button asks for camera permission if needed, then
 * opens the scanner page with the same Connection.
 */
package com.rentalio.mobile.pages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.rentalio.inspinia.MaestroApp;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.schema.Connection;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.simple.parser.ParseException;

/**
 * The connection is handed in through a non-default constructor, which this lint suppression
 * allows; it is held only in a field, not in the fragment's arguments Bundle.
 */
@SuppressLint("ValidFragment")
public class LoginSettings extends Page implements View.OnClickListener {
    Spinner cboConnectionType;
    View rootView =null;
    View btnSave;
    View btnClear;
    View btnQrCode;
    View btnHome;
    EditText txtSerialNumber;
    EditText txtConnectionName;
    EditText txtUserName;
    EditText txtPassword;
    EditText txtExternalIp;
    EditText txtInternalIp;
    EditText txtPort;
    /**
     * The connection being edited. Null means a new entry, which save() creates when needed. Clear
     * replaces it with a blank Connection of the same type.
     */
    Connection selectedConnection;

    /**
     * Rejects any edit whose resulting text is not a prefix of a dotted IPv4 address. Returning ""
     * drops the typed characters, and returning null keeps the edit as typed.
     */
    InputFilter ipFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Deletions (end == start) are always accepted, so removing characters is never
            // blocked, even if the remaining text is incomplete.
            if(end > start)
            {
                String destTxt = dest.toString();
                // Builds the text the field would hold after the edit: the part before dstart, the
                // inserted characters, then the part after dend. Example: dest "192.16" with "8"
                // typed at position 6 gives "192.168".
                String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                // Accepts partial IPv4 input such as "1", "1.", "1.2", ..., "255.255.255.2", ..., "255.255.255.255"
                if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                    return "";
                } else {
                    // split drops a trailing empty string, so "10." yields only ["10"]. The regex
                    // limits each part to 1-3 digits, so valueOf cannot overflow. Example:
                    // "10.300" passes the regex but is rejected because 300 > 255.
                    String[] splits = resultingTxt.split("\\.");
                    for (int i=0; i<splits.length; i++) {
                        if (Integer.valueOf(splits[i]) > 255) {
                            return "";
                        }
                    }
                }
            }
            return null;
        }
    };

    @SuppressLint("ValidFragment")
    public LoginSettings(Connection selectedConnection){
        this.selectedConnection = selectedConnection;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view inflated earlier, so the form keeps what was typed and init() is not
        // re-run when the fragment's view is requested again.
        if (rootView != null)
        {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.ly_loginsettings, container, false);
        init(getActivity(),null);
        return rootView;
    }

    /**
     * Binds the views, registers this fragment as click listener for all four buttons, installs
     * the IP filters and field icons, wires the type spinner, then fills the fields from
     * selectedConnection. Clear calls it again, which stays harmless because each setter replaces
     * the previous listener or filter array rather than adding to it.
     */
    private void init(Context context,@Nullable AttributeSet attrs) {
        cboConnectionType=rootView.findViewById(R.id.cboConnectionType);

        btnQrCode = rootView.findViewById(R.id.btnQrCode);
        btnQrCode.setOnClickListener(this);

        btnSave = rootView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        btnClear = rootView.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        btnHome = rootView.findViewById(R.id.btnHome);
        btnHome.setOnClickListener(this);

        txtSerialNumber = rootView.findViewById(R.id.txtSerialNo);
        txtConnectionName = rootView.findViewById(R.id.txtConnectionName);
        txtUserName = rootView.findViewById(R.id.txtUserName);
        txtPassword = rootView.findViewById(R.id.txtPassword);
        txtExternalIp = rootView.findViewById(R.id.txtExternalIp);
        txtInternalIp = rootView.findViewById(R.id.txtInternalIp);
        txtPort = rootView.findViewById(R.id.txtPort);

        txtExternalIp.setFilters(new InputFilter[]{ipFilter});
        txtInternalIp.setFilters(new InputFilter[]{ipFilter});

        // Each icon is drawn onto a 32.5 x 29 dp bitmap and set as the left compound drawable.
        // setCompoundDrawables uses the drawable's existing bounds, which getResizeDrawable sets.
        txtConnectionName.setCompoundDrawables(getResizeDrawable(R.drawable.ic_loginsettings_connectname,32.5f,29f,context),null,null,null);
        txtUserName.setCompoundDrawables(getResizeDrawable(R.drawable.ic_loginsettings_username,32.5f,29f,context),null,null,null);
        txtPassword.setCompoundDrawables(getResizeDrawable(R.drawable.ic_loginsettings_password,32.5f,29f,context),null,null,null);
        txtExternalIp.setCompoundDrawables(getResizeDrawable(R.drawable.ic_loginsettings_externalip,32.5f,29f,context),null,null,null);
        txtInternalIp.setCompoundDrawables(getResizeDrawable(R.drawable.ic_loginsettings_externalip,32.5f,29f,context),null,null,null);
        txtPort.setCompoundDrawables(getResizeDrawable(R.drawable.ic_loginsettings_port,32.5f,29f,context),null,null,null);

        cboConnectionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 0 is the direct IP type: the serial field is hidden and both IPs and
                // the port are shown. Any other position shows only the serial field. GONE also
                // removes the field's space from the layout.
                if(position==0)
                {
                    txtSerialNumber.setVisibility(View.GONE);
                    txtExternalIp.setVisibility(View.VISIBLE);
                    txtInternalIp.setVisibility(View.VISIBLE);
                    txtPort.setVisibility(View.VISIBLE);
                }
                else
                {
                    txtSerialNumber.setVisibility(View.VISIBLE);
                    txtExternalIp.setVisibility(View.GONE);
                    txtInternalIp.setVisibility(View.GONE);
                    txtPort.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // With no connection, the fields and spinner keep their layout defaults.
        if(selectedConnection!=null){
            txtConnectionName.setText(selectedConnection.getConnectionName());
            txtUserName.setText(selectedConnection.getUserName());
            txtPassword.setText(selectedConnection.getPassword());
            txtExternalIp.setText(selectedConnection.getExternalIp());
            txtInternalIp.setText(selectedConnection.getInternalIp());
            txtPort.setText(selectedConnection.getPort());
            txtSerialNumber.setText(selectedConnection.getSerialNumber());

            // The spinner index mirrors isCloud (1 for cloud, 0 otherwise); the listener above
            // then shows the matching fields.
            cboConnectionType.setSelection(selectedConnection.isCloud()?1:0);


        }

    }
    /**
     * Decodes the resource and creates a transparent ARGB bitmap whose size is width x height
     * converted from dp to px; a size of 0 or less keeps the decoded size. It draws the source
     * centred on that bitmap and returns it with bounds covering the whole bitmap. Example: at
     * density 2 the target is 65 x 58 px, and a 40 px-wide source is drawn at x = (65-40)/2 = 12,
     * using integer division.
     */
    private Drawable getResizeDrawable(int id,float width,float height,Context context)
    {
        Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(),id);
        int drawWidth=imageBitmap.getWidth();
        int drawHeight=imageBitmap.getWidth();
        if(width>0)
            drawWidth=(int)dp2Px(width,context);

        if(height>0)
            drawHeight=(int)dp2Px(height,context);

        Bitmap bmOverlay = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(imageBitmap, (bmOverlay.getWidth() - imageBitmap.getWidth()) / 2, (bmOverlay.getHeight() - imageBitmap.getHeight()) / 2, new Paint());
        Drawable icon = new BitmapDrawable(context.getResources(),bmOverlay);
        icon.setBounds(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight());
        return icon;
    }

    private float px2Dp(float px,Context context)
    {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the display density factor. Example: 29 dp at density 3.0 is 87 px, which the
     * caller truncates to an int.
     */
    private float dp2Px(float dp,Context context)
    {

        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Routes the four buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btnSave)
        {
            try {
                // Save and Clear stay disabled while saving. save() re-enables them through a
                // runnable posted for one second later, on both its failure and success paths. The
                // catch re-enables them at once if a ParseException escapes.
                btnSave.setEnabled(false);
                btnClear.setEnabled(false);
                save();
            } catch (ParseException e) {
                e.printStackTrace();
                btnSave.setEnabled(true);
                btnClear.setEnabled(true);
            }
        }
        else if(view.getId()==R.id.btnQrCode)
        {
            // On API 23 and above, camera permission is checked at runtime. If it is missing, the
            // request is made and the scanner opens only from onRequestPermissionsResult; request
            // code 2 links the two.
            if (Build.VERSION.SDK_INT >= 23) {
                if(ContextCompat.checkSelfPermission(MaestroApp.getInstance(),Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
                    return;
                }
            }
            ((MaestroMain)getActivity()).prepairPage(new QrCode(this.selectedConnection));
        }
        else if(view.getId()==R.id.btnClear)
        {
            // Clear keeps the chosen type but swaps in a blank Connection and reruns init to
            // refill the form from it. The previous object is only detached here; it stays in the
            // saved map.
            boolean isCloud=cboConnectionType.getSelectedItemPosition()==1;
			this.selectedConnection=new Connection();
			this.selectedConnection.setCloud(isCloud);
            init(getActivity(),null);

        }
        else if (view.getId() == R.id.btnHome) {
            MaestroMain.getInstance().prepairPage(new HomeList());
        }
    }


    /**
     * Request code 2 is the camera request made in onClick. An empty result, as when the request
     * is interrupted, or a denial shows a toast. Otherwise the scanner opens just as the button
     * would have opened it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(),R.string.str_loginsettings_camera_permission_error,Toast.LENGTH_SHORT).show();
                }
                else
                {
                    ((MaestroMain)getActivity()).prepairPage(new QrCode(this.selectedConnection));
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Overwrites the connection's fields from the form. The type comes from the spinner position,
     * and IP, port and serial values are stored even when their fields are hidden. The login flag
     * and last-login time are set before validation, so a rejected object still carries them.
     */
    private void save() throws ParseException {
        final  SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        Gson gson = new GsonBuilder().create();


        if(selectedConnection==null)
            selectedConnection=new Connection();

        selectedConnection.setConnectionName(txtConnectionName.getText().toString().trim());
        selectedConnection.setUserName(txtUserName.getText().toString().trim());
        selectedConnection.setPassword(txtPassword.getText().toString().trim());
        selectedConnection.setExternalIp(txtExternalIp.getText().toString().trim());
        selectedConnection.setInternalIp(txtInternalIp.getText().toString().trim());
        // The serial number is stored upper-cased, so input typed in either case ends up the same.
        selectedConnection.setSerialNumber(txtSerialNumber.getText().toString().trim().toUpperCase());
        selectedConnection.setPort(txtPort.getText().toString().trim());
        selectedConnection.setLogin(true);
        selectedConnection.setLastLogin(System.currentTimeMillis());
        selectedConnection.setCloud(cboConnectionType.getSelectedItemPosition()==1);

        // On failure checkConnection has already shown the warning dialog; the toast is cancelled
        // and the buttons re-enabled after 1000 ms.
        if(!checkConnection(selectedConnection))
        {
            final Toast t = Toast.makeText(getActivity(),R.string.str_connectionerroinfo,Toast.LENGTH_SHORT);
            t.show();
            btnSave.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btnSave.setEnabled(true);
                    btnClear.setEnabled(true);
                    t.cancel();
                }
            }, 1000);
            return;
        }
        // Removing by value drops one map entry holding an equal connection, whatever its key. A
        // connection whose id changed through editing therefore does not also stay under its old
        // key; put then stores it under its current id.
        getConnections().values().remove(selectedConnection);
        getConnections().put(selectedConnection.toId(), selectedConnection);




        // The whole map is serialised, so the preference always holds the complete list. commit()
        // writes synchronously on the calling UI thread.
        String jsnConnection = gson.toJson(getConnections());
        SharedPreferences.Editor edtPreferences  = appPreferences.edit();
        edtPreferences.putString("Connections", jsnConnection);
        edtPreferences.commit();

        final Toast t = Toast.makeText(getActivity(),R.string.str_connectioninfo_save,Toast.LENGTH_SHORT);
        t.show();
        // After one second the buttons are re-enabled, the toast cancelled and the home list
        // opened.
        btnSave.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnSave.setEnabled(true);
                btnClear.setEnabled(true);
                t.cancel();
                MaestroMain.getInstance().prepairPage(new HomeList());

            }
        }, 1000);

    }

    /**
     * Cloud connections need a name, user, password and serial number. Other connections need a
     * name, user, password, internal IP and port; the external IP is optional for both types.
     * save() trims the values first, so whitespace-only input counts as empty. Example: a cloud
     * entry with a blank port still passes.
     */
    private boolean checkConnection(Connection selectedConnection2) {

        if(selectedConnection2.isCloud())
        {
            if(selectedConnection2.getConnectionName().equals("") || selectedConnection2.getUserName().equals("")
                    || selectedConnection2.getPassword().equals("") || selectedConnection2.getSerialNumber().equals(""))
            {
                showValidError();
                return false;
            }
        }
        else
        {
            if( selectedConnection2.getConnectionName().equals("") || selectedConnection2.getUserName().equals("")
                    || selectedConnection2.getPassword().equals("") || selectedConnection2.getInternalIp().equals("")
                    || selectedConnection2.getPort().equals(""))
            {
                showValidError();
                return false;
            }
        }

        return true;
    }

    /**
     * Shows a modal warning with a single OK button; setCancelable(false) keeps back presses and
     * outside touches from closing it.
     */
    protected void showValidError() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_warning);
        builder.setTitle(R.string.str_loginsettings_warning);
        builder.setMessage(R.string.str_loginsettings_validerror);

        builder.setPositiveButton(R.string.str_dialogmessage_ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Returns no menu item, so going back to this page passes null to setSelectedMenu.
     */
    @Override
    public Menu getMenu() {
        return null;
    }

}
