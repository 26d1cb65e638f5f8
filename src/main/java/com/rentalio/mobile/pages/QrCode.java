/*
 * Scanner page that turns a scanned QR code into a Connection and opens LoginSettings with it for
 * review before saving. Two formats are accepted. Text for which QrCodeInfo.toDecrypt returns an
 * object becomes a cloud connection with a serial number; a plain five-part "key:value" list that
 * checkQRCode accepts is the other. In both cases an already saved connection with the same id
 * keeps its name, otherwise a numbered default name is built from the map size. Back returns to
 * LoginSettings with the connection given to the constructor.
 */
package com.rentalio.mobile.pages;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentalio.barcode.QRCodeView;
import com.rentalio.inspinia.R;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.mobile.schema.Connection;

@SuppressLint("ValidFragment")
public class QrCode extends Page{
    View rootView = null;
    QRCodeView qrCodeReaderView;
    SharedPreferences sharedPref ;
    Connection connection=null;

    public QrCode(Connection connection)
    {
        this.connection=connection;
    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view inflated earlier, so the reader and its listener are set up once per
        // inflation.
        if (rootView != null)
        {
            return rootView;
        }
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        rootView = inflater.inflate(R.layout.ly_qrcode, container, false);
        qrCodeReaderView = rootView.findViewById(R.id.barcodeReader);
        // Called for each scan. Any exception while parsing, such as from a malformed list, is
        // swallowed and the listener stays registered, so scanning goes on.
        qrCodeReaderView.setOnQRCodeReadListener(new QRCodeView.OnQRCodeReadListener() {
            @Override
            public void onQRCodeRead(String text) {
                try
                {
                    QrCodeInfo qrCodeInfo = QrCodeInfo.toDecrypt(text);
                    if(qrCodeInfo != null){
                        Connection connection = new Connection();
                        connection.setUserName(qrCodeInfo.getuN());
                        connection.setPassword(qrCodeInfo.getPwd());
                        connection.setExternalIp(qrCodeInfo.getiIp());
                        connection.setInternalIp(qrCodeInfo.getlIp());
                        // The port is turned into text because setPort takes a String.
                        connection.setPort(qrCodeInfo.getiPrt() + "");
                        connection.setLastLogin(System.currentTimeMillis());
                        connection.setCloud(true);
                        connection.setSerialNumber(qrCodeInfo.getsN());

                        // A saved connection with the same id keeps its name, or gets the default
                        // text plus the map size if that name is blank; a new one gets the default
                        // text plus size + 1. Example: with 3 saved connections a new scan is
                        // named with the default text followed by 4.
                        Connection tempConn = getConnections().get(connection.toId());
                        if(tempConn !=null)
                        {
                            connection.setConnectionName(tempConn.getConnectionName());
                            if(connection.getConnectionName()==null || connection.getConnectionName().trim().equals(""))
                            {
                                connection.setConnectionName(getString(R.string.str_qrcode_connectionname) + getConnections().size());
                            }
                        }
                        else
                        {
                            connection.setConnectionName(getString(R.string.str_qrcode_connectionname)+ (getConnections().size() + 1));
                        }
                        // Removing the listener first keeps later frames from opening a second
                        // LoginSettings. Navigation is posted so it runs after this callback
                        // returns.
                        qrCodeReaderView.setOnQRCodeReadListener(null);
                        qrCodeReaderView.post(new Runnable() {
                            @Override
                            public void run() {
                                ((MaestroMain)getActivity()).prepairPage(new LoginSettings(connection));
                            }
                        });
                    }
                    else if(checkQRCode(text))
                    {
                        // Expected form:
                        // "localIp:A,internetIp:B,internetPort:P,userName:U,password:W". Example:
                        // "internetIp:" splits to the single element ["internetIp"], so internetIp
                        // falls back to the local IP. A non-blank external value is used as split,
                        // without trim.
                        String []qrCodes=text.split(",");
                        String localIp = qrCodes[0].split(":")[1].trim();
                        String []externalip= qrCodes[1].split(":");
                        String internetIp=localIp;
                        if(externalip.length==2)
                        {
                            if(!externalip[1].trim().equals(""))
                            {
                                internetIp= externalip[1];
                            }
                        }
                        String internetPort = qrCodes[2].split(":")[1].trim();
                        String userName = qrCodes[3].split(":")[1].trim();
                        String password = qrCodes[4].split(":")[1].trim();
                        Connection connection = new Connection();
                        connection.setUserName(userName);
                        connection.setPassword(password);
                        connection.setExternalIp(internetIp);
                        connection.setInternalIp(localIp);
                        connection.setPort(internetPort);
                        connection.setLastLogin(System.currentTimeMillis());

                        // Same naming rule as for the other format.
                        Connection tempConn = getConnections().get(connection.toId());
                        if (tempConn != null)
                        {
                            connection.setConnectionName(tempConn.getConnectionName());
                            if(connection.getConnectionName() == null || connection.getConnectionName().trim().equals(""))
                            {
                                connection.setConnectionName(getString(R.string.str_qrcode_connectionname) + getConnections().size());
                            }
                        }
                        else
                        {
                            connection.setConnectionName(getString(R.string.str_qrcode_connectionname) + (getConnections().size() + 1));
                        }

                        qrCodeReaderView.setOnQRCodeReadListener(null);
                        qrCodeReaderView.post(new Runnable() {
                            @Override
                            public void run() {
                                ((MaestroMain)getActivity()).prepairPage(new LoginSettings(connection));
                            }
                        });
                    }
                }
                catch (Exception ex){}
            }

            @Override
            public void cameraNotFound() {

            }
        });
        // Back reopens LoginSettings with the constructor's connection rather than anything
        // scanned.
        rootView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MaestroMain)getActivity()).prepairPage(new LoginSettings(connection));
            }
        });
        return rootView;
    }
    /**
     * Checks the shape only: exactly five comma-separated parts, each starting with its expected
     * key. The internetIp part may lack a value, but every other part must split into exactly two
     * pieces. Example: "userName:" splits to one piece and "password:a:b" to three, and both are
     * rejected.
     */
    private boolean checkQRCode(String barcode) {
        String []qrCodes=barcode.split(",");
        if(qrCodes.length==5)
        {
            String localIp[] = qrCodes[0].split(":");
            if(localIp.length==2)
            {
                if(localIp[0].trim().equals("localIp"))
                {
                    String []externalip= qrCodes[1].split(":");
                    if(externalip.length!=0)
                    {
                        if(externalip[0].trim().equals("internetIp"))
                        {
                            String internetPort[] = qrCodes[2].split(":");
                            if(internetPort.length==2)
                            {
                                if(internetPort[0].trim().equals("internetPort"))
                                {
                                    String userName[] = qrCodes[3].split(":");
                                    if(userName.length==2)
                                    {
                                        if(userName[0].trim().equals("userName"))
                                        {
                                            String password[] = qrCodes[4].split(":");
                                            if(password.length==2)
                                            {
                                                if(password[0].trim().equals("password"))
                                                {
                                                    return  true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        else
        {
            return  false;
        }
        return false;
    }
    /**
     * Returns no menu item for this page.
     */
    @Override
    public Menu getMenu() {
        return null;
    }
    }
