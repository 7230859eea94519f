/*
 * Provides the timer home-screen widget. On each update it builds widget_timer_layout for every
 * widget id and binds three clicks, cancel, pause and open-list, that start LegkogotovitService
 * with that action and the widget's id. The service handles the actions. The RemoteViews built
 * last is kept in the public static rview.
 */
package com.alpha.legkogotovit.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.alpha.legkogotovit.LegkogotovitService;
import com.alpha.legkogotovit.R;
import com.loopj.android.http.AsyncHttpClient;

public class WidgetTimer extends AppWidgetProvider {
	static Context c;
	static final String LOG_TAG = "myLogs";
	static boolean bound;
	/**
	 * Overwritten for each id in onUpdate, so after an update of several widgets it holds the
	 * views of the last id in appWidgetIds.
	 */
	public static RemoteViews rview; 
	static AppWidgetManager APVM;
	static RemoteViews widgetView;
	static LegkogotovitService lService;
	static int _id;
	static boolean dataReciveStatus = false;
	static AsyncHttpClient client = new AsyncHttpClient();
	static int lastId = -1;
	static int catId = 0;
	final String UPDATE_ALL_WIDGETS = "update_all_timer_widgets";
	static String CLICK_ON_WIDGET = "tw_click";
	static String recipeData = "";


	/**
	 * setButtons reads indexes 0, 1 and 3. Each is used both as the intent action and as the
	 * "action" extra.
	 */
	static final String ACTIONS[] = {"cancel", "pause", "begin", "open_t_list"};
	
	
	
	@Override
	public void onEnabled(Context context) {
		Log.e("Widget", "Enabled");
		super.onEnabled(context);		
	}


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.w("W", "onUpdate method called");
  	    final int N = appWidgetIds.length;   	    
  	    // Выполняем обновление каждого виджета
  	    for (int i=0; i<N; i++) {
      	      int appWidgetId = appWidgetIds[i];
      	      Log.w("W","ID: "+appWidgetId);
      	      
      	      try {      	    	  
      	          
      	          rview = new RemoteViews(context.getPackageName(),      	              
      	              R.layout.widget_timer_layout);
      	          
      	          setButtons(context, rview, appWidgetId);
      	          
      	          // Обновляем виджет
      	          appWidgetManager.updateAppWidget(appWidgetId, rview);      	  
      	      } catch (Exception e) {
      	    	  e.printStackTrace();
      	      }
      	    }
	    
		Log.w("W", "Click listeners added in onUpdate");		
			
				
	}
	
	
	
	/**
	 * Sets the cancel, pause and open-list clicks on rview. onUpdate calls it, and so does every
	 * redraw by CustomTimer, since a new RemoteViews replaces the widget's earlier clicks.
	 */
	public static void setButtons(Context context, RemoteViews rview, int appWidgetId) {
		// Each intent carries the widget id twice, under the framework key and under "widget_id",
		// so the service can read it under either name.
		Intent intent_ct = new Intent(context, LegkogotovitService.class);
		intent_ct.setAction(ACTIONS[0]);
		intent_ct.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent_ct.putExtra("widget_id", appWidgetId);
		intent_ct.putExtra("action", ACTIONS[0]);

		Intent intent_pt = new Intent(context, LegkogotovitService.class);
		intent_pt.setAction(ACTIONS[1]);
		intent_pt.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent_pt.putExtra("widget_id", appWidgetId);
		intent_pt.putExtra("action", ACTIONS[1]);

		Intent intent_open = new Intent(context, LegkogotovitService.class);
		intent_open.setAction(ACTIONS[3]);
		intent_open.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent_open.putExtra("widget_id", appWidgetId);
		intent_open.putExtra("action", ACTIONS[3]);

		// The three differ by action, and the widget id as request code keeps each widget's
		// PendingIntents apart, so the actions must stay distinct.
		PendingIntent pIntent_ct = PendingIntent.getService(context, appWidgetId, intent_ct, PendingIntent.FLAG_UPDATE_CURRENT);
		// With FLAG_UPDATE_CURRENT, calling setButtons again for the same widget matches the
		// existing PendingIntent for each action and refreshes its extras instead of adding
		// another.
		PendingIntent pIntent_pt = PendingIntent.getService(context, appWidgetId, intent_pt, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pIntent_open = PendingIntent.getService(context, appWidgetId, intent_open, PendingIntent.FLAG_UPDATE_CURRENT);

		// Присоединяем обработчик
		rview.setOnClickPendingIntent(R.id.button_cancel_timer, pIntent_ct);
		rview.setOnClickPendingIntent(R.id.button_pause_timer, pIntent_pt);
		// Tapping the timer name opens the timer list rather than acting on the timer.
		rview.setOnClickPendingIntent(R.id.timer_name, pIntent_open);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}


	@Override
	public void onDisabled(Context context) {
		
		super.onDisabled(context);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget broadcasts, such as updates, to onUpdate
		// and the other callbacks.
		super.onReceive(context, intent);
		Log.e("Onrecive", "true");
		
	}

	
}
