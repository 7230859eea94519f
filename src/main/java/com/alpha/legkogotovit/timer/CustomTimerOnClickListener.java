/*
 * Declares handlers for user actions on a timer shown in a list. Every handler receives the item's
 * list position together with the CustomTimer it concerns.
 */
package com.alpha.legkogotovit.timer;

public interface CustomTimerOnClickListener {
    public void onRemoveTimer(int position, CustomTimer cTimer);

    public void onClickFinish(int position, CustomTimer cTimer);

    public void onClickPused(int position, CustomTimer cTimer);

    public void onClickContinue(int position, CustomTimer cTimer);

    public void onClickCancel(int position, CustomTimer cTimer);

    public void onClickEditTimer(int position, CustomTimer cTimer);
}
