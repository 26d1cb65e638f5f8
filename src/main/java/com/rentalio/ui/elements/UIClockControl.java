/*
 * Clock widget that inflates ui_clock and shows the current day, weekday, month and time in four
 * TextViews. It acts as a SingleThreadExecuter.TaskHandler: the executer's background thread calls
 * execute roughly every 10 seconds. execute then posts updateTime through the UIMainThread
 * handler, so the views are updated on the UI thread.
 */
package com.rentalio.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentalio.thread.SingleThreadExecuter;
import com.rentalio.utils.DateUtils;
import com.ixrono.test.R;

import java.util.Calendar;

public class UIClockControl extends RelativeLayout implements SingleThreadExecuter.TaskHandler {

    long lastUpdateTime = 0;
    TextView txtClockDay;
    TextView txtClockDayStr;
    TextView txtClockMount;
    TextView txtClockTime;
    UIMainThread handler;

    public UIClockControl(Context context) {
        super(context);
        init(context, null);
    }

    public UIClockControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UIClockControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Must be called before the control is registered with an executer, since execute dereferences
     * this handler.
     */
    public void setMainThreadHandler(UIMainThread handler) {
        this.handler = handler;

    }

    private void init(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.ui_clock, this);
        txtClockDay = (TextView) findViewById(R.id.txtClockDay);
        txtClockDayStr = (TextView) findViewById(R.id.txtClockDayStr);
        txtClockMount = (TextView) findViewById(R.id.txtClockMount);
        txtClockTime = (TextView) findViewById(R.id.txtClockTime);
    }

    @Override
    public void setLastExecuteTime(long lastExecuteTime) {
        // The executer calls this after execute returns, which is when the update is posted, not
        // when it runs.
        lastUpdateTime = lastExecuteTime;
    }

    @Override
    public long getLastExecuteTime() {
        return lastUpdateTime;
    }

    @Override
    public void execute() {
        handler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTime();
            }
        });
    }

    public void updateTime() {
        // A single Calendar instant feeds all four fields, so they cannot disagree across a minute
        // or day boundary. Each field is formatted with the configuration locale.
        Calendar calendar = Calendar.getInstance();
        txtClockDay.setText(DateUtils.format("dd", calendar.getTime(), getContext().getResources().getConfiguration().locale));
        txtClockDayStr.setText(DateUtils.format("EEEE", calendar.getTime(), getContext().getResources().getConfiguration().locale));
        txtClockMount.setText(DateUtils.format("MMMM", calendar.getTime(), getContext().getResources().getConfiguration().locale));
        txtClockTime.setText(DateUtils.format("HH:mm", calendar.getTime(), getContext().getResources().getConfiguration().locale));
    }

    @Override
    public long getTimeOut() {
        return 10000; // update every 10 seconds
    }
}
