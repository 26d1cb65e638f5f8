/*
 * Plays a live RTSP stream from one camera at a time inside this page. On first view creation it
 * gathers the page's "Camera" controls that are flagged mobile from the menu's page JSON; tapping
 * the cameras icon stops any current stream and opens CameraDialog with that list. On the dialog's
 * background thread the chosen camera's URL is rewritten to a public address when needed, and a
 * client is opened that renders into glView while txtInfo shows progress or errors. The
 * cameraSession counter, bumped under the instance lock on each release, lets a client that
 * finished opening late see it was superseded and close itself instead of replacing rtspClient.
 */
package com.rentalio.mobile.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentalio.inspinia.R;
import com.rentalio.mobile.MaestroMain;
import com.rentalio.mobile.ProxyService;
import com.rentalio.mobile.adapters.Menu;
import com.rentalio.service.EthernetConfig;
import com.ixrono.wrapper.MMSDeviceIsBusyException;
import com.ixrono.wrapper.MMSRtspClientGL;
import com.ixrono.wrapper.MMSVideoStreamListener;
import com.ixrono.wrapper.MMSVideoView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Cameras extends Page implements View.OnClickListener{
    View rootView = null;
    MMSVideoView glView;
    TextView txtInfo, txtCameraTitle;
    /**
     * The active stream client; assigned and cleared only while holding the instance lock,
     * together with cameraSession.
     */
    MMSRtspClientGL rtspClient = null;
    /**
     * Incremented on every release; a client opened under an older value is discarded rather than
     * stored.
     */
    int cameraSession = 0;
    List<JSONObject> cameraList = new ArrayList<>();
    Menu menu;

    public Cameras(Menu menu){
        this.menu = menu;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once; later calls return it without rebuilding the camera list or
        // re-registering listeners.
        if(rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.ly_camera, container, false);
        glView = (MMSVideoView) rootView.findViewById(R.id.glView);
        txtInfo  = (TextView) rootView.findViewById(R.id.txtInfo);
        txtCameraTitle  = (TextView) rootView.findViewById(R.id.txtCameraTitle);
        txtCameraTitle.setVisibility(View.INVISIBLE);
        glView.setFullScreenRequired(false);
        // Must run after rootView is assigned, since init looks up views in it.
        init(getActivity(), null);
        return rootView;
    }

    private void init(Context _ctx, AttributeSet attrs){
        rootView.findViewById(R.id.imgCameras).setOnClickListener(this);
        prepairControls();
    }

    private void prepairControls(){
        // Cleared first so repeated calls do not duplicate entries.
        cameraList.clear();
        if(menu.getPage().containsKey("controls")){
            JSONArray controls = (JSONArray) menu.getPage().get("controls");
            for(int i=0;i<controls.size();i++){
                JSONObject control = (JSONObject) controls.get(i);
                if(control.containsKey("type")){
                    String type = control.get("type").toString();
                    // Only "Camera" controls are collected; other types are ignored.
                    switch (type) {
                        case "Camera":
                            try{
                                boolean mobile = false;
                                if(control.containsKey("mobile"))
                                    mobile = (boolean) control.get("mobile");
                                if(mobile){
                                    cameraList.add(control);
                                }
                            }catch (Exception ex){
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * This function find video server IP and replace with public ip and open port
     * pass null port if want add just external ip without port
     * @param url og url
     * @param port external port
     * @return changed string
     */
    private String prepairRtspURL(String url, Long port){
        // Reads the device's internet IP; when it is null, or any step throws, the URL is returned
        // unchanged.
        try{
            String currentIp = EthernetConfig.getInternetIp(true);
            if(currentIp != null){
                // Cloud connections take the public address from the proxy redirect client; other
                // connections use the connection's external IP.
                if(MaestroMain.getInstance().getCurrentConnection().isCloud()){
                    // When the device IP already equals the public address, no rewrite happens and
                    // the original URL is returned.
                    if(!currentIp.trim().equals(ProxyService.getInstance().getProxyManager().getRedirectClient().getRemoteIpAddress().trim())) {
                        String publicIp = ProxyService.getInstance().getProxyManager().getRedirectClient().getRemoteIpAddress();
                        return url.replaceAll("((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:[0-9]+)?", (port != null ? publicIp + ":" + port.toString() : publicIp));
                    }
                }else{
                    if(!currentIp.trim().equals(MaestroMain.getInstance().getCurrentConnection().getExternalIp().trim())) {
                        String publicIp = MaestroMain.getInstance().getCurrentConnection().getExternalIp().trim();
                        return url.replaceAll("((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:[0-9]+)?", (port != null ? publicIp + ":" + port.toString() : publicIp));
                    }
                }
            }
        }catch (Exception ex){
        }

        return url;
    }

    @Override
    public void onClick(View view) {
        // Every click first clears the info text and stops the current stream.
        txtInfo.setText("");
        releaseCamera();
        // Captured after releaseCamera has incremented the counter, so any later release makes
        // this value stale.
        final int session = cameraSession;
        switch (view.getId()){
            case R.id.imgCameras:
                CameraDialog.show(cameraList, getActivity(), new CameraDialog.CameraHandler() {
                    @Override
                    public void onSelectedCamera(final JSONObject json) {
                        // Cameras without a non-blank rtspUrl are ignored, and the dialog has
                        // already closed.
                        if(json.containsKey("rtspUrl") && !json.get("rtspUrl").toString().trim().equals("")){
                            // This handler runs on CameraDialog's background thread, so view
                            // updates are posted.
                            txtInfo.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtInfo.setText(R.string.str_camera_view_connecting);
                                    txtInfo.setVisibility(View.VISIBLE);
                                    txtCameraTitle.setVisibility(View.VISIBLE);
                                    txtCameraTitle.setText(json.get("name").toString());
                                }
                            });

                            // The value must be a Long or absent; when it is absent the port is
                            // null and only the IP is substituted.
                            Long externalPort = (Long) json.get("publicPort");
                            MMSRtspClientGL client = new MMSRtspClientGL(prepairRtspURL(json.get("rtspUrl").toString(), externalPort));
                            client.addStateCallback(new MMSVideoStreamListener() {
                                @Override
                                public void onStarted() {

                                }

                                @Override
                                public void onPrepair(ByteBuffer csd, int width, int height) {
                                    // Hides the connecting message once the client reports
                                    // onPrepair.
                                    txtInfo.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtInfo.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }

                                @Override
                                public void onDecoded() {

                                }

                                @Override
                                public void onStoped() {
                                    // Shows the connection error text when the stream stops.
                                    txtInfo.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtInfo.setVisibility(View.VISIBLE);
                                            txtInfo.setText(R.string.str_connection_view_connerror);
                                        }
                                    });
                                }
                            });
                            client.setVideoStreamListener(glView);
                            // Only the busy exception is caught; it is printed and execution
                            // continues to the session check below.
                            try{
                                client.open();
                            }catch (MMSDeviceIsBusyException ex){
                                ex.printStackTrace();
                            }
                            // The check and the store share releaseCamera's lock: if a release
                            // happened after session was captured, client stays non-null and is
                            // torn down below, so a stale stream never replaces a newer one.
                            synchronized (Cameras.this) {
                                if (session == cameraSession) {
                                    rtspClient = client;
                                    client = null;
                                }
                            }
                            if (client != null) {
                                // Same teardown order as releaseCamera: callbacks are cleared
                                // before closing so the listeners do not touch the views
                                // afterwards.
                                client.clearCallback();
                                client.close();
                                client.release();
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public void onDetach() {
        // Stops and frees the stream when the page leaves its activity.
        releaseCamera();
        super.onDetach();
    }

    private void releaseCamera(){
        // Bumping the counter here invalidates any client still opening in onClick, even when no
        // client is stored yet.
        synchronized (this) {
            cameraSession++;
            if(rtspClient!=null) {
                rtspClient.clearCallback();
                rtspClient.close();
                rtspClient.release();
                rtspClient = null;
            }
        }
        // Resets the info text outside the lock; callers run this on the UI thread from onClick
        // and onDetach.
        txtInfo.setText(getResources().getString(R.string.str_camera_view_info));
        txtInfo.setVisibility(View.VISIBLE);
        txtInfo.invalidate();
    }
}
