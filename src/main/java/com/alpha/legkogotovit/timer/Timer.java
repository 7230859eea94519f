/*
 * Wraps two Android CountDownTimer instances, a main one and a service one, and forwards each tick
 * and finish to a TimerActions listener. The main timer always reports to the listener given to
 * the constructor. The service timer reports to whichever listener was last passed to
 * createServiceTimer. Building a timer does not start it, so callers must call start() on the
 * returned CountDownTimer. The restart methods cancel the previous instance before building a new
 * one.
 */
package com.alpha.legkogotovit.timer;

import android.os.CountDownTimer;

import com.alpha.legkogotovit.tools.Debug;

public class Timer {

    private String TAG = "Timer";
    private CountDownTimer mainTimer, serviceTimer;

    private long _mainInterval = 0;
    private long _mainTime = 0;

    private TimerActions tListener;
    private TimerActions _serviceListener;

    public Timer(TimerActions listener) {
        tListener = listener;
    }

    /**
     * Stores time and interval in the fields the new countdown is built from. If construction
     * throws, mainTimer keeps its previous value, possibly null, and that value is returned.
     */
    public CountDownTimer createNewTimer(long time, long interval) {
        _mainTime = time;
        _mainInterval = interval;

        try {
            Debug.i(TAG, "createNewTimer: " + time);
            mainTimer = new CountDownTimer(
                    _mainTime, _mainInterval) {

                @Override
                public void onTick(long millisUntilFinished) {
                    tListener.onTick(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    tListener.onFinish();
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mainTimer;
    }

    public CountDownTimer restartTimer(long time, long interval) {
        // Cancelling first stops the old countdown from going on calling the listener alongside
        // the new one.
        if (mainTimer != null) mainTimer.cancel();
        Debug.i(TAG, "restartTimer: " + time);
        return createNewTimer(time, interval);
    }

    public CountDownTimer createServiceTimer(TimerActions listener, long time, long interval) {
        _serviceListener = listener;
        try {
            serviceTimer = new CountDownTimer(
                    time, interval) {

                @Override
                public void onTick(long millisUntilFinished) {
                    _serviceListener.onTick(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    _serviceListener.onFinish();
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceTimer;
    }

    /**
     * Reuses the stored service listener, so createServiceTimer must have run earlier; otherwise
     * the new timer's callbacks reach a null listener.
     */
    public CountDownTimer restartServiceTimer(long time, long interval) {
        if (serviceTimer != null) serviceTimer.cancel();
        serviceTimer = createServiceTimer(_serviceListener, time, interval);
        return serviceTimer;
    }

    public void releasTimer() {
        if (mainTimer != null) mainTimer.cancel();
    }

    public void releasServiceTimer() {
        if (serviceTimer != null) serviceTimer.cancel();
        Debug.i(TAG, "releasServiceTimer");
    }

}
