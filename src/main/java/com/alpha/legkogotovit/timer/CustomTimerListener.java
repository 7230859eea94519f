/*
 * Declares lifecycle callbacks for a CustomTimer. Every callback receives the timer it concerns,
 * and those for restart, added time, pause and tick also get a millisecond count.
 */
package com.alpha.legkogotovit.timer;

public interface CustomTimerListener {

    public void onTStart(CustomTimer cTimer);

    public void onTReStart(long millisInFuture, CustomTimer cTimer);

    public void onTStartAditionalTime(long millisInFuture, CustomTimer cTimer);

    public void onTStop(CustomTimer cTimer);

    public void onTFinish(CustomTimer cTimer);

    public void onTPaused(long millisUntilFinished, CustomTimer cTimer);

    public void onTTick(long millisUntilFinished, CustomTimer cTimer);
}
