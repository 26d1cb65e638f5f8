/*
 * Text view with an optional custom font and an optional press-and-hold repeat. Fonts come from
 * the fontName XML attribute or from setFontName. When a listener is set through
 * setDispatchTouchEvent, a press starts a background thread that posts copies of the down event to
 * that listener on the UI thread, first at once and then repeatedly while held. The release stops
 * the thread and posts a final up event. The thVolumThread field is shared by both threads and
 * acts as the stop signal.
 */
package com.android.uicontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.fonts.FontUtils;

import java.util.Date;

public class TextView extends android.widget.TextView {

    /**
     * Receives the synthetic down and up events; while this is null, touches go straight to the
     * superclass with no repeating.
     */
    View.OnTouchListener dispatchTouchEvent = null;

    public void setDispatchTouchEvent(View.OnTouchListener dispatchTouchEvent) {
        this.dispatchTouchEvent = dispatchTouchEvent;
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontUtils.init(this.getContext());
        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
            String fontName = arr.getString(R.styleable.Options_fontName);
            if (fontName != null) {
                Typeface tf = FontUtils.getFont(fontName);
                if (tf != null)
                    this.setTypeface(tf);
            }
            arr.recycle();
        }
    }

    public void setFontName(String fontName) {
        if (fontName != null) {
            Typeface tf = FontUtils.getFont(fontName);
            if (tf != null)
                this.setTypeface(tf);
        }
    }

    /**
     * Volatile so the worker thread sees the UI thread set it to null on release; null is the stop
     * condition checked by both worker loops.
     */
    volatile Thread thVolumThread = null;
    Date requestTime;

    @Override
    public boolean dispatchTouchEvent(final MotionEvent motionEvent) {

        if (dispatchTouchEvent != null) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Copied because the framework may recycle the original event after dispatch,
                // while the worker keeps posting this one.
                final MotionEvent downEvent = MotionEvent.obtain(motionEvent);
                thVolumThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Timing example: a one-second hold gives the immediate event, about 500
                        // ms of 20 ms polling, then roughly five repeats 100 ms apart. A release
                        // before 500 ms gives only the first event.
                        long startTime = System.currentTimeMillis();
                        // Deliver the initial press immediately
                        post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Listener exceptions are swallowed so they do not propagate
                                    // out of the runnable posted to the UI thread.
                                    dispatchTouchEvent.onTouch(TextView.this, downEvent);
                                } catch (Exception e) {
                                }
                            }
                        });

                        // Wait up to 500 ms before starting to repeat, unless released earlier
                        while ((thVolumThread != null && startTime + 500 > System.currentTimeMillis())) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();

                            }
                        }
                        // Released during the initial wait, so no repeats are sent.
                        if (thVolumThread == null) {
                            return;
                        }

                        // Keep repeating the press while the finger is held down
                        while (thVolumThread != null) {
                            post(new Runnable() {
                                @Override
                                public void run() {

                                    // Records the time of the latest repeated event.
                                    requestTime = new Date();
                                    try {
                                        dispatchTouchEvent.onTouch(TextView.this, downEvent);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            try {
                                // Repeat interval
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
                thVolumThread.start();

            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                try {
                    if (thVolumThread != null) {
                        // The thread is kept in a local before the field is nulled, so it can
                        // still be joined after the stop signal is given.
                        Thread t = thVolumThread;
                        thVolumThread = null;
                        // Waiting for the worker to exit keeps any repeat it already posted ahead
                        // of the up event in the UI queue. The caller blocks for up to one sleep
                        // interval, about 100 ms.
                        t.join();
                        final MotionEvent upEvent = MotionEvent.obtain(motionEvent);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dispatchTouchEvent.onTouch(TextView.this, upEvent);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The event is always passed on, so normal text view touch handling runs whether or not
        // repeating is active.
        return super.dispatchTouchEvent(motionEvent);
    }

}
