/*
 * Runs a screen that drives an RTP audio/video stream and a SIP provider side by side. Start
 * builds an MMSSipStream to the typed remote address, attaches it to the surface view and opens
 * the OpenSLES engine, whose play and record callbacks then move audio through that stream until
 * Stop closes both. The Sip button toggles a TCSProvider, whose incoming and closed events enable
 * or disable the Accept and Close buttons through the UI thread. Contact discovery runs on its own
 * executor from creation until destruction, and both IP fields persist in the activity's private
 * preferences.
 */
package com.rentalio.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentalio.sip.contact.Contact;
import com.rentalio.sip.message.Message;
import com.rentalio.sip.provider.SipProvider;
import com.rentalio.sip.provider.SipSession;
import com.rentalio.sip.provider.TCSProvider;
import com.rentalio.sip.provider.UdpTransport;
import com.rentalio.thread.SingleThreadExecuter;
import com.ixrono.test.R;
import com.ixrono.wrapper.MMSAudioCodec;
import com.ixrono.wrapper.MMSAudioStream;
import com.ixrono.wrapper.MMSOpenSLES;
import com.ixrono.wrapper.MMSPixelFormat;
import com.ixrono.wrapper.MMSRtpStream;
import com.ixrono.wrapper.MMSRtspClient;
import com.ixrono.wrapper.MMSSipStream;
import com.ixrono.wrapper.MMSSurfaceView;
import com.ixrono.wrapper.MMSVideoCodec;
import com.ixrono.wrapper.MMSVideoPreview;

import java.io.IOException;

/**
 * Implements the click, seek-bar, audio-engine and SIP listener interfaces itself, so every
 * callback lands in this one object and shares its fields.
 */
public class RtpActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        MMSOpenSLES.OnAudioCallback, SipProvider.SipListener {

    /**
     * Replaced with a new stream on each Start press and read by both audio callbacks; it stays
     * null until the first Start.
     */
    MMSRtpStream sipStream;
    EditText txtIpAddress;
    Button btnStart;
    Button btnStop;
    Button btnAccept;
    Button btnClose;
    Button btnSip;
    TextView lblInfo;
    EditText txtLocalIpAddress;
    SeekBar playerVolume;
    SeekBar captureVolume;
    MMSSurfaceView mmsVideoView;

    MMSVideoPreview videoStream;
    MMSAudioStream audioStream;

    /**
     * Created in onCreate on a UDP transport for port 5060, but not started until the Sip button
     * is pressed.
     */
    TCSProvider sipProvicer;
    MMSRtspClient rtspClient;

    /**
     * Set by onIncomming and cleared when SIP is stopped; Accept and Close do nothing while it is
     * null.
     */
    SipSession activeSession = null;
    ContactDiscovery contactDiscovery = null;
    SingleThreadExecuter contactDiscoveryService = null;

    /**
     * Fetches the platform audio service; the cast matches the type that AUDIO_SERVICE returns.
     */
    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @SuppressLint("NewApi")
    @TargetApi(17)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rtpmain);

        AudioManager audioManager = RtpActivity.getAudioManager(this);
        // Puts audio into normal mode with the speakerphone off before any stream is opened.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);

        // Both listener methods are empty, so discovery updates change nothing on this screen.
        contactDiscovery = new ContactDiscovery(new ContactDiscovery.ContactDiscoveryListener() {
            @Override
            public void onUpdateIpAddress(String ip) {
            }

            @Override
            public void onUpdatedContactList(int size) {
            }
        });

        contactDiscovery.getLocalContact().setName("Test");
        contactDiscovery.getLocalContact().setType(Contact.ContactType.Maestro);
        contactDiscovery.getLocalContact().setUserId(2152);

        // Discovery is registered on a dedicated executor; a failed open is only printed, and the
        // activity carries on without it.
        contactDiscoveryService = new SingleThreadExecuter(500, "Discovery");
        contactDiscoveryService.register(contactDiscovery);
        try {
            contactDiscoveryService.open();
        } catch (IOException e) {
            e.printStackTrace();
        }

        txtIpAddress = (EditText) findViewById(R.id.txtIpAddress);
        txtLocalIpAddress = (EditText) findViewById(R.id.txtLocalIpAddress);
        btnStart = (Button) findViewById(R.id.btnStart);
        btnStop = (Button) findViewById(R.id.btnStop);
        btnSip = (Button) findViewById(R.id.btnSip);
        btnAccept = (Button) findViewById(R.id.btnAccept);
        btnClose = (Button) findViewById(R.id.btnClose);
        lblInfo = (TextView) findViewById(R.id.lblInfo);

        playerVolume = (SeekBar) findViewById(R.id.playerVolume);
        captureVolume = (SeekBar) findViewById(R.id.captureVolume);

        mmsVideoView = (MMSSurfaceView) findViewById(R.id.glView);

        btnStart.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        btnSip.setOnClickListener(this);
        btnAccept.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        // The bars take the engine's current volumes before their change listener is attached, so
        // these initial values are not written back into the engine, and updateInfo has to be
        // called explicitly at the end instead.
        playerVolume.setProgress(MMSOpenSLES.getInstance().getPlayerVolume().intValue());
        captureVolume.setProgress(MMSOpenSLES.getInstance().getCaptureVolume().intValue());

        playerVolume.setOnSeekBarChangeListener(this);
        captureVolume.setOnSeekBarChangeListener(this);

        MMSOpenSLES.getInstance().setOnAudioListener(this);

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        txtIpAddress.setText(sharedPreferences.getString("client_ip_address", "127.0.0.1"));

        txtLocalIpAddress.setText(sharedPreferences.getString("local_ip_address", "127.0.0.1"));
        contactDiscovery.getLocalContact().setIpAddress(txtLocalIpAddress.getText().toString());

        sipProvicer = new TCSProvider(new UdpTransport(5060), txtLocalIpAddress.getText().toString());
        sipProvicer.setOnSipListener(this);

        // Fills the label once, since no progress change has fired yet.
        updateInfo();
    }

    @Override
    protected void onDestroy() {
        try {
            // Stops SIP only if it is running; any failure is logged, so the discovery and audio
            // cleanup below still run.
            if (sipProvicer.isOpened()) {
                sipProvicer.stop();
            }
        } catch (Exception e) {
            Log.e("MMSSip", e.toString());
        }
        // The discovery thread stops first, so it cannot reopen the socket closed after it.
        try {
            contactDiscoveryService.close();
            contactDiscovery.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Detaches this activity from the singleton audio engine so the engine no longer calls
        // back into a destroyed activity.
        MMSOpenSLES.getInstance().setOnAudioListener(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Any exception from a button action is caught and logged below, leaving the buttons in
        // whatever state was set before the failure.
        try {
            if (view.getId() == R.id.btnStart) {

                // The keyboard is hidden before streaming starts; hideSoftInputFromWindow needs a
                // window token, hence the focused-view lookup below.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

                // Find the currently focused view, so we can grab the correct window token
                // from it.
                View focus = getCurrentFocus();
                // If no view currently has focus, create a new one, just so we can grab a
                // window token from it
                if (focus == null)
                    focus = new View(this);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);

                // Saves both typed addresses so the next launch restores them; commit writes them
                // synchronously.
                SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("local_ip_address", txtLocalIpAddress.getText().toString());
                editor.putString("client_ip_address", txtIpAddress.getText().toString());
                editor.commit();

                // The stream is built from the remote address field and assigned to the field
                // before the engine opens, so play and record callbacks find a stream to read from
                // and write to.
                sipStream = new MMSSipStream(MMSAudioCodec.PCM_MULAW, MMSAudioCodec.PCM_MULAW, 0, 0, 8000, 1, 7078, 23002,
                        MMSVideoCodec.H264,
                        MMSPixelFormat.NV21,
                        102, 5050, 23004, txtIpAddress.getText().toString());

                mmsVideoView.setVideoStream(sipStream);
                mmsVideoView.setFullScreenRequired(true);

                MMSOpenSLES.getInstance().open(8000, 1, true, true);

                sipStream.open();
                // Buttons flip only after the stream opens; if open throws, Start stays enabled
                // and Stop unchanged.
                btnStart.setEnabled(false);
                btnStop.setEnabled(true);

            } else if (view.getId() == R.id.btnStop) {

                // Buttons are reset before closing, so even if close or release throws, Start can
                // be pressed again.
                btnStart.setEnabled(true);
                btnStop.setEnabled(false);

                // The audio engine stops first, because its callbacks read sipStream; then the
                // stream.
                MMSOpenSLES.getInstance().close();

                sipStream.close();
                sipStream.release();

            } else if (view.getId() == R.id.btnSip) {

                // The provider's open state decides the toggle direction; stopping also forgets
                // the pending session, so Accept and Close become no-ops.
                if (sipProvicer.isOpened()) {
                    btnSip.setText("Start Sip");
                    sipProvicer.stop();
                    activeSession = null;
                } else {
                    btnSip.setText("Stop Sip");

                    SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("local_ip_address", txtLocalIpAddress.getText().toString());
                    editor.putString("client_ip_address", txtIpAddress.getText().toString());
                    editor.commit();

                    // The local IP is pushed to the provider right before start, so an edited
                    // field takes effect without recreating the provider.
                    sipProvicer.setLocalIp(txtLocalIpAddress.getText().toString());
                    sipProvicer.start();
                }
            } else if (view.getId() == R.id.btnAccept) {
                if (activeSession != null) {
                    // The buttons change only when the provider reports success; otherwise they
                    // keep their state.
                    if (sipProvicer.accept()) {
                        btnAccept.setEnabled(false);
                        btnClose.setEnabled(true);
                    }
                }
            } else if (view.getId() == R.id.btnClose) {
                if (activeSession != null) {
                    // A successful reject disables both call buttons; on failure they stay as they
                    // were.
                    if (sipProvicer.reject(true)) {
                        btnAccept.setEnabled(false);
                        btnClose.setEnabled(false);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("IxroNo", e.toString());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Runs for user drags and programmatic changes alike, since fromUser is ignored; the bar's
        // id picks which engine volume it sets.
        if (seekBar.getId() == R.id.playerVolume) {
            MMSOpenSLES.getInstance().setPlayerVolume(progress);
        } else if (seekBar.getId() == R.id.captureVolume) {
            MMSOpenSLES.getInstance().setCaptureVolume(progress);
        }
        updateInfo();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateInfo() {
        // For progress values 50 and 30 the label reads PVolume:50, a blank line, then CVolume:30.
        String text = "PVolume:" + playerVolume.getProgress() + "\r\n\r\nCVolume:" + captureVolume.getProgress();
        lblInfo.setText(text);
    }

    @Override
    public boolean onPlayCallback(byte[] byteBuff) {

        try {

            // Fills byteBuff from the stream; false tells the engine no frame was produced,
            // including when reading threw.
            if (sipStream.readAudioFrame(byteBuff))
            {
                return true;
            }
        } catch (Exception e) {
            Log.e("MMSSip", e.toString());
        }
        return false;
    }

    long lastEncodeTime = 0;

    @Override
    public boolean onRecordCallback(byte[] byteBuff) {
        try {
            // The captured buffer is written to the stream in two halves.
            byte[] byteBuff16k = new byte[byteBuff.length / 2];
            System.arraycopy(byteBuff, 0, byteBuff16k, 0, byteBuff16k.length);

            sipStream.writeAudioFrame(byteBuff16k);


            System.arraycopy(byteBuff, byteBuff16k.length, byteBuff16k, 0, byteBuff16k.length);

            return sipStream.writeAudioFrame(byteBuff16k);
        } catch (Exception ex) {
            Log.e("MMSSip", ex.toString());
        }

        lastEncodeTime = System.currentTimeMillis();

        return false;
    }

    @Override
    public void onIncomming(final SipProvider provider, final SipSession session, Message message) {
        Log.d("MMSip", message.toString());
        // Stored on the provider's calling thread so the Accept and Close handlers can check it;
        // view changes go through runOnUiThread because Android views may only be touched on the
        // UI thread.
        activeSession = session;
        runOnUiThread(new Runnable() {

            public void run() {
                btnAccept.setEnabled(true);
                btnClose.setEnabled(true);

                // Shows the video surface for the incoming call; onClosed hides it again.
                mmsVideoView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onAccepted(SipProvider provider, SipSession session, Message message) {
    }

    @Override
    public void onClosed(SipProvider provider, SipSession session, Message message, boolean connected) {
        // Disables both call buttons and hides the video once the session ends, again on the UI
        // thread.
        runOnUiThread(new Runnable() {

            public void run() {
                btnAccept.setEnabled(false);
                btnClose.setEnabled(false);
                mmsVideoView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onBusy(SipProvider provider, SipSession session, Message message) {
    }

    @Override
    public void onRinging(SipProvider provider, SipSession session, Message message) {
    }
}
