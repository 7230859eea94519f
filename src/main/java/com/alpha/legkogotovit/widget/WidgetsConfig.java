package com.alpha.legkogotovit.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.tools.GoogleTrackerHelper;

/**
 * Configuration screen for the recipe widget. Its keys are stored per widget as the key name plus
 * the widget id, e.g. "widget_type17".
 */
public class WidgetsConfig extends Activity {

	public static final String WIDGET_PREF = "widget_config";
	public static final String WIDGET_TYPE = "widget_type";
	public static final String WIDGET_TIME = "widget_time";
	
	
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	Intent resultValue;
	
	GoogleTrackerHelper GTH;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		init();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return true;
	}

	
	public void init() {
		
		GTH = new GoogleTrackerHelper(this);
		
		Intent intent= getIntent();
        
        
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        setResult(RESULT_CANCELED, resultValue);
		
        setContentView(R.layout.activity_widgets_config);
        
        TimePicker timerTime = (TimePicker) findViewById(R.id.widgetUpTime);
        timerTime.setIs24HourView(true);
        timerTime.setCurrentHour(0);
        // The default interval is 0 h 5 min, which onClick turns into 300000 ms.
        timerTime.setCurrentMinute(5);
		
	}
	
	
    public void onClick(View v) {
        // Сохранение выбранных значений
        int widgetType = ((RadioGroup) findViewById(R.id.widgetType)).getCheckedRadioButtonId();
        
        TimePicker timerTime = (TimePicker) findViewById(R.id.widgetUpTime);
        // Hours and minutes become milliseconds: 1:30 gives 90 minutes, times 60000, which is
        // 5400000. A pick of 0:00 stores 0.
        int minutes = timerTime.getCurrentHour() * 60 + timerTime.getCurrentMinute();
        int time = minutes * 60 * 1000;
        
        
        // With nothing checked the id is -1, no case matches, and the type stays "newrecipes".
        String sType = "newrecipes";
    	switch (widgetType) {
    		case R.id.random:
    			sType = "random";
    			break;
    		case R.id.newrecipes:
    			sType = "newrecipes";
    			break;
    	}

        
        // Записываем сохранённые значения.
        SharedPreferences prefs = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(WIDGET_TYPE+widgetID, sType);
        editor.putInt(WIDGET_TIME+widgetID, time);
        // The interval saved here is read only in Widgets.onEnabled, under the key for the static
        // wId, which updateWidget below sets to this widget before the alarm is scheduled again.
        editor.commit();
         // Объект для обновления виджетов
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Обновляем виджет
        Widgets.updateWidget(this, appWidgetManager, prefs, widgetID);
        new Widgets().onEnabled(this);
        setResult(RESULT_OK, resultValue);
        
        /* GoogleAnalytics */
        GTH.action("Widget", "Click", "Add widget to diplay", 0);
         
        finish();
    }
	
}
