/*
 * Holds the running CustomTimer objects in a plain array that is never null and is replaced, not
 * resized, on each add, delete or clear. Lookups are by index: getItem throws past the end, while
 * getCountDownTimer returns null and getItemId returns -1 there. Deletion matches by timer id and
 * renumbers the remaining timers 0..n-1 in array order, so after a deletion ids equal positions.
 * The alarming flag is only stored and read.
 */
package com.alpha.legkogotovit.timer;

import android.content.Context;
import android.util.Log;

public class TimersController {

    CustomTimer[] countDownTimer = {};
    boolean alarming = false;

    public void addTimer(CustomTimer cTimer){
        // Copies into a new array one longer, so 3 timers become 4 with cTimer at index 3; the
        // timer's id is not set here.
        this.countDownTimer = margeArraysCountDownTimer(this.countDownTimer, new CustomTimer[]{ cTimer });
    }

    public void setCountDownTimer(int id, CustomTimer cTimer){
        if(this.countDownTimer.length > id){
            this.countDownTimer[id] = cTimer;
        }
    }

    public int getItemId(int id){
        return this.countDownTimer.length > id ? this.countDownTimer[id].getTimerId() : -1;
    }

    public CustomTimer getItem(int id){
        return this.countDownTimer[id];
    }

    public CustomTimer getCountDownTimer(int id){
        return this.countDownTimer.length > id ? this.countDownTimer[id] : null;
    }

    public int getCountTimers(){
        Log.e("getCountTimers", "getCountTimers");
        return this.countDownTimer.length;
    }

    public int getCountItems(){
        return this.countDownTimer.length;
    }

    public void cancelTimer(int id, Context context) {

        // id is matched against timer ids, not positions; an exception during deletion is printed
        // and the old array is kept.
        if(this.countDownTimer.length >= id && context != null) {
            try {
                this.countDownTimer = this.deleteCountDownTimer(id, this.countDownTimer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("cancelTimer", "ERROR! Timers lengs < timer id");
        }
    }

    public void cancelAllTimers() {
        if (this.countDownTimer.length > 0) {
            for (int i = 0; i < this.countDownTimer.length; i++) {
                if (this.countDownTimer[i] != null) {
                    // Each timer is cancelled before the array is dropped; null slots are skipped.
                    this.countDownTimer[i].cancelTimer();
                }
            }
            this.countDownTimer = new CustomTimer[]{};
        }
    }

    /**
     * Copies every timer whose id differs from id into an array one shorter and sets each copied
     * timer's id to its new index: ids 0,1,2 with id 1 give timer 0, then timer 2 now with id 1.
     */
    public CustomTimer[] deleteCountDownTimer(int id, CustomTimer[] array) {

        if(array.length > 0) {
            CustomTimer[] tempArray = new CustomTimer[array.length - 1];
            int j = 0;
            for (int i = 0; i < array.length; i++) {
                if (array[i].getTimerId() != id) {
                    array[i].setTimerId(j);
                    tempArray[j] = array[i];
                    j++;
                }
            }

            return tempArray;

        } else {
            CustomTimer[] tempArray = new CustomTimer[]{};
            return tempArray;
        }

    }

    public boolean isAlarming() {
        return alarming;
    }

    public void setAlarming(boolean alarming){
        this.alarming = alarming;
    }

    public CustomTimer[] margeArraysCountDownTimer(CustomTimer[] array1, CustomTimer[] array2){

        CustomTimer[] array1and2 = new CustomTimer[array1.length + array2.length];

        System.arraycopy(array1, 0, array1and2, 0, array1.length);

        System.arraycopy(array2, 0, array1and2, array1.length, array2.length);

        return array1and2;
    }

}
