/*
 * Receives the remaining milliseconds on each countdown tick, and one call when the countdown
 * ends.
 */
package com.alpha.legkogotovit.timer;

public interface TimerActions {
    public void onTick(long millisUntilFinished);

    public void onFinish();
}
