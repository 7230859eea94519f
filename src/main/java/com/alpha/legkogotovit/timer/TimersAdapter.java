/*
 * Feeds the timers held by a TimersController into an Android list or grid. getCount and getItem
 * read straight from the controller, and getView inflates one row per timer showing its name and
 * time, or an empty layout for a missing or unnamed timer. The controller can be passed to the
 * constructor or swapped later with setNewTimers. onDestroy calls bf.destroy() and drops the
 * context.
 */
package com.alpha.legkogotovit.timer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;

public class TimersAdapter extends BaseAdapter {
     /**
      * Application context taken from the activity and used for the inflater and the color lookup;
      * onDestroy sets it to null, so getView must not run after that.
      */
     private Context context;
     BaseFuncExtended bf;
     TimersController timers;

	public TimersAdapter(Activity activity) {
        this.context = activity.getApplicationContext();
        this.bf = new BaseFuncExtended(activity);
	}

    public TimersAdapter(Activity activity, TimersController timers) {
        this.context = activity.getApplicationContext();
        this.bf = new BaseFuncExtended(activity);
        this.timers = timers;
    }

    /**
     * Only swaps the reference; the view redraws once notifyDataSetChanged is called on this
     * adapter.
     */
    public void setNewTimers(TimersController timers) {
        this.timers = timers;
    }

    @Override
    public long getItemId(int position) {
        // The id is the timer's own id, which the controller renumbers to match positions after a
        // deletion.
        CustomTimer timer = this.getItem(position);
        return timer.getTimerId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View gridView;
         CustomTimer item = this.getItem(position);
         if(item != null && item.getTimerName() != null)
         {
            gridView = inflater.inflate(R.layout.timer_item, null);
            TextView textView = (TextView) gridView.findViewById(R.id.titleTextView);
            textView.setText(item.getTimerName() + " : " + bf.formatTime(item.getTime()));

            textView.setTextColor(context.getResources().getColor(R.color.black));

            gridView.setContentDescription("recipe_" + "getRecipe");
            // The row's view id carries the same timer id that getItemId returns.
            gridView.setId(item.getTimerId());
         }
         else
         {
            gridView = inflater.inflate(R.layout.empty_view, null);
         }

         return gridView;
	}

	public int getCount() {
         if(timers != null) {
            return this.timers.getCountItems();
         }
         return 0;
	}

	 public CustomTimer getItem(int position) {
         // No null or range check here: timers must be set and position must lie within
         // 0..count-1.
         return this.timers.getItem(position);
	 }

    public TimersController getController(){
        return this.timers;
    }

    public void onDestroy() {
        if(bf != null){
            bf.destroy();
        }

        if(context != null){
            context = null;
        }
    }
}
