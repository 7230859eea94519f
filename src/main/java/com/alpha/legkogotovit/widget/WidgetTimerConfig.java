/*
 * Configuration screen that links a timer widget to one timer. It starts LegkogotovitService if
 * needed, binds to it in onStart and unbinds in onStop. Once connected, it lists the controller's
 * timers as radio buttons, or, when there are none, opens TimersActivity so one can be made. On
 * success it returns RESULT_OK with the widget id and chosen timer id, and calls setWidget on that
 * CustomTimer. Until then the result stays RESULT_CANCELED.
 */
package com.alpha.legkogotovit.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alpha.legkogotovit.LegkogotovitService;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.timer.CustomTimer;
import com.alpha.legkogotovit.timer.TimersActivity;
import com.alpha.legkogotovit.timer.TimersController;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.GoogleTrackerHelper;

public class WidgetTimerConfig extends Activity {

	Intent intent;
	String TAG = "WidgetTimerConfig";
 	TimersController tController;
	LegkogotovitService lService;
	/**
	 * Set by the ServiceConnection callbacks and cleared in onStop. createList and selectTimer do
	 * nothing while it is false.
	 */
	boolean bound = false;
	boolean ttsStatus = false;
	boolean debug = false;
	
	
	int selectedId = -1;
	
	
	/**
	 * WIDGET_PREF and WIDGET_TYPE hold the same strings as the constants of the same names in
	 * WidgetsConfig.
	 */
	public static final String WIDGET_PREF = "widget_config";
	public static final String WIDGET_FIELD_IS_WIDGET = "is_widget";
	public static final String WIDGET_ID = "widget_id";
	public static final String RESULT_FIELD_TIMER_ID = "timer_id";
	public static final String RESULT_FIELD_OLD_WIDGET_ID = "old_widget_id";
	public static final String WIDGET_TYPE = "widget_type";
	
	BaseFuncExtended bf;
	GoogleTrackerHelper GTH;
	
	/**
	 * Taken from EXTRA_APPWIDGET_ID, or from RESULT_FIELD_OLD_WIDGET_ID when that extra is
	 * present, which then wins.
	 */
	int widgetID;
	/**
	 * Holds the result intent, created once in onCreate. Later steps add the widget and timer ids
	 * before setting RESULT_OK.
	 */
	Intent resultValue;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_widget_timer_config);
		bf = new BaseFuncExtended(this);
		GTH = new GoogleTrackerHelper(this);
        GTH.view("/WidgetTimerConfig");
		
        // Reused in onStart for bindService with flags 0, which does not create the service. That
        // is why the service is started here first.
        intent = new Intent(this, LegkogotovitService.class);
		if (!bf.isMyServiceRunning()) {
			startService(intent);
		}
        
        // With no extras and no old id, widgetID keeps its default 0, which equals
        // INVALID_APPWIDGET_ID, so the check below finishes the activity.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        if (getIntent().hasExtra(RESULT_FIELD_OLD_WIDGET_ID)) {
        	widgetID = getIntent().getIntExtra(RESULT_FIELD_OLD_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        
        // finish only schedules closing. The rest of onCreate still runs and sets the CANCELED
        // result.
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        setResult(RESULT_CANCELED, resultValue);
        
        
        Button l_timers_list = (Button) findViewById(R.id.button_launch_timers_lis);
        l_timers_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runActivityForResult();

			}
		});
        
		
		
		// Created before onStart binds with it. Both callbacks run on the main thread, so they can
		// touch views directly.
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				bound = false;
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				lService = ((LegkogotovitService.ServiceLegkogotovitBinder) service).getService();
				bound = true;
				tController = lService.getTimersController();
				
				int count = tController.getCountTimers();
				
				
				// With no timers, Save is hidden and TimersActivity is launched at once. Its
				// result comes back through onActivityResult.
				if (count > 0) {
					createList(count);
					findViewById(R.id.empty_timers_list).setVisibility(View.INVISIBLE);
				} else {
					Button save = (Button) findViewById(R.id.saveConf);
				    save.setVisibility(View.INVISIBLE);
					findViewById(R.id.empty_timers_list).setVisibility(View.VISIBLE);
					runActivityForResult();
				}

				
			}
		};
		
	}
	
	/**
	 * tController is non-null only after a first connection. Rebuilding the list then shows timers
	 * created while the activity was stopped.
	 */
	@Override
	protected void onRestart() {
		 
		GTH  = new GoogleTrackerHelper(this);
		if (tController != null) {
			tController = lService.getTimersController();
			
			int count = tController.getCountTimers();
			
			
			if (count > 0) {
				createList(count);
				findViewById(R.id.empty_timers_list).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.empty_timers_list).setVisibility(View.VISIBLE);
			}
		}
		
		
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (bf != null) {
			bf.onResume();
		}
		
		GTH = new GoogleTrackerHelper(this);
		// Rebuilds the list when it has timers but leaves the empty label as it is.
		if (tController != null) {
			tController = lService.getTimersController();
			
			int count = tController.getCountTimers();
			
			
			if (count > 0) {
				createList(count);
			}
		}
	}		

	@Override
	protected void onStart() {
		
		if (bf != null) {
			bf.onPause();
		}
		
		super.onStart();
		
		// The connection callbacks fill lService and tController. Until they run, the list stays
		// empty.
		bindService(intent, mConnection, 0);
	}
	
	
	@Override
	protected void onStop() {
		 
		super.onStop();
		
        // Unbinds only after a connection was made, so a stop before connecting does not call
        // unbindService.
        if (bound) {
            unbindService(mConnection);
            bound = false;
        }
	}
	
	/**
	 * отслеживаем измения в ориентации устройства
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			
		} else {

		}
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return true;
	}
	
	private ServiceConnection mConnection;
	
	
	/**
	 * Создаем список всех таймеров
	 */
	public void createList(int count) {
		// Does nothing unless the service is bound and count is above zero. removeAllViews runs
		// first, so calls from onResume and onRestart do not stack duplicates. For example, count
		// 3 builds buttons for indexes 0, 1 and 2.
		if (bound) {
			
			if (count > 0) {
				TimersController tController = lService.getTimersController();
				
				RadioGroup root = (RadioGroup)findViewById(R.id.c_timers_list);
				root.removeAllViews();
				
				for (int i = 0; i < count; i++) {
					CustomTimer t = tController.getCountDownTimer(i);
					
					RadioButton button = new RadioButton(this);
					button.setText(t.getTimerName());
					// Each view id is the timer id when the list is built. The button also carries
					// its timer, since the controller renumbers timers when one is removed.
					button.setId(t.getTimerId());
					button.setTag(t);
					root.addView(button);
				}
				
				root.invalidate();
				
				// Save becomes visible only once at least one timer is listed.
				Button save = (Button) findViewById(R.id.saveConf);
				save.setVisibility(View.VISIBLE);
				save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectTimer();
					}
				});
			}
		}
		
	}
	
	public void selectTimer() {
		
		RadioGroup root = (RadioGroup)findViewById(R.id.c_timers_list);
		
		// This is -1 when no button is checked; Save then does nothing.
		View checked = root.findViewById(root.getCheckedRadioButtonId());
		
		if (bound && checked != null) {
			if (tController != null) {
				// The timer comes from the button's tag, not from a lookup by view id.
				CustomTimer t = (CustomTimer) checked.getTag();
				
				resultValue.putExtra(WIDGET_ID, widgetID);
				resultValue.putExtra(RESULT_FIELD_TIMER_ID, t.getTimerId());
				setResult(RESULT_OK, resultValue);
				GTH.action("Widget", "Click", "Add widget to diplay", 0);
				t.setWidget(widgetID); 
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
	}
	
	/**
	 * Passes the widget id under WIDGET_FIELD_IS_WIDGET. Request code 0, and the chosen timer
	 * comes back to onActivityResult.
	 */
	public void runActivityForResult() {
		Intent timersIntent = new Intent(getApplicationContext(), TimersActivity.class);
		timersIntent.putExtra(WIDGET_FIELD_IS_WIDGET, widgetID);
		startActivityForResult(timersIntent, 0);
		overridePendingTransition(R.anim.rail, R.anim.un_rail);
    }
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
	    // Any result other than RESULT_OK shows an error message and finishes, leaving the result
	    // CANCELED.
	    if(resCode == RESULT_OK) {
	    	// Результат на который ждем
	    	if (data != null && data.hasExtra(RESULT_FIELD_TIMER_ID)) {
	    		int id = data.getIntExtra(RESULT_FIELD_TIMER_ID, -1);
	    		// The returned id is passed straight to getCountDownTimer.
	    		CustomTimer t = tController.getCountDownTimer(id);
	    		
	    		resultValue.putExtra(WIDGET_ID, widgetID);
	    		resultValue.putExtra(RESULT_FIELD_TIMER_ID, id);
	    		setResult(RESULT_OK, resultValue);
	    		
	    		GTH.action("Widget", "Click", "Add widget to diplay", 0);
	    		t.setWidget(widgetID);
	    		bf.say("Таймер успешно создан");
	    		finish();
	    	} else {
	    		// RESULT_OK without a timer id only logs, and the activity stays open.
	    		Debug.e(TAG, "NO DATA!");
	    	}
	    } else {
	    	bf.say("Ошибка, таймер не был создан!");
	    	finish();
	    }
	    super.onActivityResult(reqCode, resCode, data);
	}
	
}
