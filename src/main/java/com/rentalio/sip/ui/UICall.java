/*
 * A call screen that shows the other party's name and call status, with accept and reject buttons,
 * a running call timer and looping ring or busy tones. It hides itself shortly after a call ends.
 * open() sets the screen for each OpenStyle, and close() sets it for each CloseStyle. Both start
 * background threads that return to the UI thread through handler.runOnUiThread, so
 * setControlHandler must be called before either is used. openCount works as a generation counter,
 * so a delayed hide left over from an earlier close() cannot hide a call opened since. isAccepted
 * is shared between the UI thread and the timer thread.
 */
package com.rentalio.sip.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalio.sip.contact.Contact;
import com.rentalio.thread.SingleThreadExecuter;
import com.rentalio.ui.elements.UIClockControl;
import com.rentalio.ui.elements.UIMainThread;
import com.rentalio.utils.DateUtils;
import com.ixrono.test.R;
import com.ixrono.wrapper.MMSSurfaceView;

import java.io.IOException;
import java.util.Date;

public class UICall extends FrameLayout implements View.OnClickListener,SingleThreadExecuter.TaskHandler{
    /**
     * Each value picks the status text, the visible buttons and the sound in open(); ACCEPT also
     * starts the elapsed-time thread.
     */
    public  enum OpenStyle {CALL_DIALOG,INCOMMING_DIALOG,RINGING_DIALOG,ACCEPT};
    /**
     * BUSY_DIALOG plays the busy tone and hides after two seconds; every other value hides after
     * one second.
     */
    public  enum CloseStyle {REJECT_DIALOG,CLOSED_DIALOG,BUSY_DIALOG,ERROR};

    /**
     * Implemented by the owner: accept and reject are called from button clicks, and the inherited
     * runOnUiThread is the only way the threads here reach the UI thread.
     */
    public interface UICallControlHandler extends UIMainThread {
        public void accept();
        public void reject();
    }
    /**
     * Null until setControlHandler is called; the timer thread, the delayed-hide threads and
     * onClick all dereference it.
     */
    UICallControlHandler handler;

    TextView lblInfo;
    transient MMSSurfaceView mmsVideoView;
    ImageView imgContact;
    Button btnAccept;
    Button btnReject;
    TextView lblTime;
    /**
     * Wall-clock milliseconds at acceptance; the timer label shows the current time minus this
     * value.
     */
    long acceptTime;
    Contact currentContact;
    transient UIClockControl clockControl;


    transient AssetFileDescriptor busySound;
    transient AssetFileDescriptor outringSound;
    transient AssetFileDescriptor ringSound;
    /**
     * Replaced by a new instance on every playSound, so code that captured an earlier instance can
     * compare it with this field to tell whether a newer sound has started.
     */
    MediaPlayer player;
    long lastTime=0;
    /**
     * Volatile because the timer thread reads it in its loop condition while the UI thread clears
     * it in close() and onClick; clearing it ends the loop within about one second.
     */
    volatile boolean isAccepted = false;
    /**
     * Incremented by every open(); close() captures it so that a later open() cancels the pending
     * hide.
     */
    int openCount = 0;

    public UICall(Context context,AttributeSet attrs) {
        super(context,attrs);
        inflate(context, R.layout.pg_call, this);
        lblInfo = (TextView)findViewById(R.id.lblCallInfo);
        mmsVideoView = (MMSSurfaceView)findViewById(R.id.mmsVideoView);
        imgContact = (ImageView)findViewById(R.id.imgContact);
        btnAccept = (Button)findViewById(R.id.btnAccept);
        btnReject = (Button)findViewById(R.id.btnReject);
        lblTime = (TextView)findViewById(R.id.lblTime);
        clockControl =(UIClockControl)findViewById(R.id.uiclockcontrol);
        btnAccept.setOnClickListener(this);
        btnReject.setOnClickListener(this);
        // Layout preview returns here, so no sound descriptors are opened and player stays null.
        if(isInEditMode())return;
        try {
            busySound = context.getAssets().openFd("sound/busy.mp3");
            outringSound = context.getAssets().openFd("sound/outring.mp3");
            ringSound = context.getAssets().openFd("sound/ring.mp3");
        }catch(IOException ex) {
            // A failed openFd leaves that descriptor and any later ones null.
            ex.printStackTrace();
        }
        player = new MediaPlayer();
    }
    public void setControlHandler(UICallControlHandler controlHandler) {
        this.handler = controlHandler;
        // The same handler gives the clock control its route to the UI thread.
        clockControl.setMainThreadHandler(controlHandler);
    }

    /**
     * Stops and releases the previous player, ignoring errors from whatever state it is in, then
     * builds a fresh one. The new player loops the sound until stopSound or the next playSound;
     * prepare() runs synchronously before start().
     */
    private void playSound(AssetFileDescriptor afd) throws IOException {
        try {
            if(player.isPlaying())
                player.stop();
            player.reset();
            player.release();
        }catch(Exception ex) {}
        player = new MediaPlayer();
        player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
        player.setVolume(1.0f,1.0f);
        player.setLooping(true);
        player.prepare();
        player.start();
    }

    private void stopSound()
    {
        // Stop only if playing, then reset to return the player to its idle state without
        // releasing it.
        if(player.isPlaying())
            player.stop();
        player.reset();
    }

    public void setRingSound (AssetFileDescriptor ringSound) {
        this.ringSound = ringSound;
    }
    public void open(Contact contact,OpenStyle style) throws IOException	{
        currentContact = contact;
        openCount++;
        // Only one of the contact image and the video surface is shown in the same area: the image
        // appears when the video is not visible.
        imgContact.setVisibility(mmsVideoView.getVisibility()==View.VISIBLE?View.INVISIBLE:View.VISIBLE);
        // Both buttons are hidden first, and each case below shows only the ones it needs.
        btnAccept.setVisibility(View.GONE);
        btnReject.setVisibility(View.GONE);
        if(getVisibility()!=View.VISIBLE)
            lblTime.setText("00:00");
        switch(style) {
            case CALL_DIALOG:
                lblInfo.setText(contact.getName() + "\n" + getContext().getString(R.string.sip_calling));
                btnReject.setVisibility(View.VISIBLE);
                break;
            case INCOMMING_DIALOG:
                lblInfo.setText(contact.getName() + "\n" + getContext().getString(R.string.sip_incommingcall));
                btnAccept.setVisibility(View.VISIBLE);
                btnReject.setVisibility(View.VISIBLE);
                playSound(ringSound);
                break;
            case RINGING_DIALOG:
                lblInfo.setText(contact.getName() + "\n" + getContext().getString(R.string.sip_ringing));
                btnReject.setVisibility(View.VISIBLE);
                playSound(outringSound);
                break;
            case ACCEPT:
                // The guard stops repeated ACCEPT opens from resetting acceptTime or starting a
                // second timer thread.
                if (!isAccepted) {
                    isAccepted = true;
                    acceptTime = System.currentTimeMillis();
                    // Wakes every second and posts a label update; after isAccepted is cleared it
                    // posts at most one more update and then exits.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (isAccepted) {
                                try {
                                    Thread.sleep(1000);
                                    handler.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            long currentTime = System.currentTimeMillis();
                                            // Formatting in UTC keeps the time-zone offset out of
                                            // the difference. For example, 75,000 ms formats as
                                            // "01:15"; the pattern has no hours, so the minutes
                                            // wrap after 59:59.
                                            String dateTime = DateUtils.formatUTC("mm:ss", new Date(currentTime - acceptTime));
                                            lblTime.setText(dateTime);
                                        }
                                    });
                                } catch (InterruptedException ex) {
                                }
                            }
                        }
                    }
                    ).start();
                }
                // Ringing or ringback stops once the call is connected.
                stopSound();
                lblInfo.setText(contact.getName());
                btnReject.setVisibility(View.VISIBLE);
                break;
        }
        setVisibility(View.VISIBLE);
    }

    public void close(CloseStyle style) throws IOException {
        // Cleared first so the timer thread stops updating the label.
        isAccepted = false;
        // The generation captured here is checked against openCount in each delayed hide below.
        final int openId = openCount;
        btnReject.setVisibility(View.INVISIBLE);
        btnAccept.setVisibility(View.INVISIBLE);
        switch(style) {
            case REJECT_DIALOG:
            case CLOSED_DIALOG:
                lblInfo.setText(currentContact.getName() + "\n" + getContext().getString(R.string.sip_callended));
                stopSound();
                player.reset();
                // Hides the screen after one second unless open() was called in the meantime.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            handler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(openId==openCount)
                                        setVisibility(View.INVISIBLE);
                                }
                            });
                        } catch (Exception ex) {
                        }
                    }
                }).start();
                break;
            case BUSY_DIALOG:
                lblInfo.setText(currentContact.getName() + "\n" + getContext().getString(R.string.sip_callbusy));
                playSound(busySound);
                // Remembers which player carries the busy tone, so the tone is stopped after two
                // seconds only if no newer sound, such as a new ringtone, has replaced it.
                final MediaPlayer busyPlayer = player;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            handler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(openId==openCount)
                                        setVisibility(View.INVISIBLE);
                                    if(player==busyPlayer)
                                        stopSound();
                                }
                            });
                        } catch (Exception ex) {
                        }
                    }
                }).start();
                break;
            case ERROR:
                // Any sound still playing stops at once, and the error text stays visible for one
                // second.
                stopSound();
                lblInfo.setText(currentContact.getName() + "\n" + getContext().getString(R.string.sip_callerror));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            handler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(openId==openCount)
                                        setVisibility(View.INVISIBLE);
                                }
                            });
                        } catch (Exception ex) {
                        }
                    }
                }).start();
                break;


        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnAccept) {
            // Accepting only notifies the handler; nothing on this screen changes here.
            handler.accept();
        }
        else if(v.getId()==R.id.btnReject) {
            // Rejecting stops the timer loop before the handler runs, and any exception from the
            // handler is printed instead of escaping the click.
            isAccepted = false;
            try {
                handler.reject();
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setCurrentContact(Contact currentContact) {
        this.currentContact = currentContact;
    }

    public Contact getCurrentContact() {
        return this.currentContact;
    }

    /**
     * These TaskHandler methods all forward to the clock control, so scheduling this view
     * schedules its clock.
     */
    @Override
    public long getTimeOut() {
        return this.clockControl.getTimeOut();
    }

    @Override
    public void setLastExecuteTime(long lastTime) {
        this.clockControl.setLastExecuteTime(lastTime);
    }

    @Override
    public long getLastExecuteTime() {
        return this.clockControl.getLastExecuteTime();
    }

    @Override
    public void execute() throws Exception {
        this.clockControl.execute();
    }
}
