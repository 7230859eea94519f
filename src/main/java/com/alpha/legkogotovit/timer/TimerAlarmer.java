/*
 * Shows an alarm screen for the timer whose id arrives in the "timer_id" intent extra. The
 * activity binds to LegkogotovitService in onStart and unbinds in onStop. Only once the connection
 * is made does init look the timer up through the service's timers controller and add a row to the
 * alarm list with the timer's name and Close and Continue buttons. If the timer is missing or not
 * alarmed, TimersActivity opens instead. Each button passes the choice back to the timer, removes
 * the row and closes the screen once the list is empty.
 */
package com.alpha.legkogotovit.timer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alpha.legkogotovit.LegkogotovitService;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.tools.Debug;

public class TimerAlarmer extends Activity {

    /**
     * Set from the intent in onCreate. init parses it with Integer.parseInt, so a missing or
     * non-numeric extra makes that call throw.
     */
    private String alarmTimerId = "";
    /**
     * Becomes true in onServiceConnected and false on disconnect or in onStop, so onStop unbinds
     * only after a connection was made.
     */
    private boolean bound = false;
    private ServiceConnection mConnection;
    private Intent intent;
    private LegkogotovitService lService;
    private String TAG = "TimerAlarmer";
    private ViewGroup root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_alarmer);
        alarmTimerId = getIntent().getStringExtra("timer_id");
        Debug.e("!!!!!!!!!", alarmTimerId);
        // Kept as a field so that onStart can bind again each time the screen becomes visible.
        intent = new Intent(this, LegkogotovitService.class);
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                LegkogotovitService.ServiceLegkogotovitBinder binder = (LegkogotovitService.ServiceLegkogotovitBinder) service;
                lService = binder.getService();
                bound = true;
                // init reads lService, so it runs only from here, once the binder has supplied the
                // service.
                init();

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
                Debug.e(TAG, "DISCONNECTED!");
                finish();
            }
        };

    }

    public void init() {
        Debug.i("TIMERS", alarmTimerId + "");

        final CustomTimer countDownTimer = lService.getTimersController().getCountDownTimer(
                Integer.parseInt(alarmTimerId));
        // A timer that is gone, or no longer alarming, leaves nothing to show, so the timers list
        // opens with a slide animation and this screen ends.
        if (countDownTimer == null || !countDownTimer.isAlarmed()) {
            Debug.w(TAG, "This time " + countDownTimer);
            startActivity(new Intent(getApplicationContext(), TimersActivity.class));
            overridePendingTransition(R.anim.rail, R.anim.un_rail);
            finish();
            return;
        }

        final LinearLayout rootAlarmView = (LinearLayout) findViewById(R.id.timers_alarming_list);
        // Prevents a second view for the same timer in this list. This matters because every
        // rebind in onStart runs init again. A recreated screen (e.g. on rotation) has a new list,
        // so the timer's view is added there.
        if (!countDownTimer.isInAlarmList() || countDownTimer.getRootAlarmView() != rootAlarmView) {
            countDownTimer.setIsInAlarmList(true);
        } else {
            Debug.e(TAG, "Time is not in alarm list");
            return;
        }
        // Recording this list on the timer lets the check above recognise the same list when a
        // later rebind runs init again.
        countDownTimer.setRootAlarmView(rootAlarmView);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the layout
        final View alarmView = mInflater.inflate(R.layout.template_alarm, null);

        TextView timerName = (TextView) alarmView.findViewById(R.id.al_timer_name);
        Button buttonClose = (Button) alarmView.findViewById(R.id.button_al_close);
        Button buttonContinue = (Button) alarmView.findViewById(R.id.button_al_continue);
        timerName.setText(countDownTimer.getTimerName());

        // Both buttons follow the same steps: tell the timer, drop its row, clear the in-list flag
        // so a later alarm can add the timer again, and finish when no rows remain.
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                countDownTimer.onDialogClickFinish();
                rootAlarmView.removeView(alarmView);
                countDownTimer.setIsInAlarmList(false);
                if (rootAlarmView.getChildCount() == 0)
                    finish();
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                countDownTimer.onDialogClickContinue();
                rootAlarmView.removeView(alarmView);
                countDownTimer.setIsInAlarmList(false);
                if (rootAlarmView.getChildCount() == 0)
                    finish();
            }
        });

        rootAlarmView.addView(alarmView);
        rootAlarmView.invalidate();
        countDownTimer.setAlarmTemplate(alarmView, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first Back press (repeat count 0) so that Back does not dismiss the alarm;
        // repeated key events fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running. Each binding on start leads
        // to onServiceConnected and therefore to init again.
        bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bound) {
            unbindService(mConnection);
            bound = false;
        }
    }
}
