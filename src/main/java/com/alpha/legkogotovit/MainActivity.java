/*
 * Splash screen that first marks whether this is the first launch and clears the cached main
 * content. It then waits 900 ms before choosing where to go. When online, it checks the server
 * version at most once per calendar date, and either update callback then loads the main content
 * over HTTP. start passes that content, or an empty string for offline mode, to GlobalMenuActivity
 * and closes the splash.
 */
package com.alpha.legkogotovit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.GoogleTrackerHelper;
import com.alpha.legkogotovit.versionscontrol.VersionController;
import com.alpha.legkogotovit.versionscontrol.VersionControllerListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity implements Settings, VersionControllerListener {

	private AsyncHttpClient client;	
	private TextView loadingStatusIndicator;
	private CountDownTimer lTimer;
	private VersionController vController;	
	private BaseFuncExtended bf;
	private boolean getUpdate = true;
	private GoogleTrackerHelper GTH;
	private final String UPDATE_DATE = "date";
	private String TAG = "MainActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		bf = new BaseFuncExtended(this);
		// The flag is stored as true only when its key is absent, that is on the first launch, and
		// as false on every later launch.
		if(bf.containsInSettings(bf.getString(R.string.app_id)) == false){
			bf.putToSettings(R.string.app_id, true);			
		} else {
			bf.putToSettings(R.string.app_id, false);
		}	
		// Cached content is cleared on every launch, and so is a session-only screen light.
		bf.putToSettings("content_0", "");
		bf.putToSettings("content_1", "");
		bf.putToSettings(BaseFuncExtended.SETTINGS_LIGHT_ON_SESSION, false);
		setContentView(R.layout.activity_main);
		vController = new VersionController(this);
		vController.setListener(this);
		client = new InternetConnection().getInstance();
		loadingStatusIndicator = (TextView) findViewById(R.id.loadTextView);
		loadingStatusIndicator.setText("Загрузка");		
		getUpdate = bf.getFromSettings(getResources().getString(R.string.pref_update) , true);
		GTH = new GoogleTrackerHelper(this);
		GTH.view("/applicatoin_start");
		// Adds a dot to the label about every 200 ms, then calls init once 900 ms have passed.
		lTimer = new CountDownTimer(900, 200) {

            @Override
            public void onTick(long millisUntilFinished) {
                loadingStatusIndicator.setText(loadingStatusIndicator.getText() + ".");
            }

            @Override
            public void onFinish() {
                init();
            }
        }.start();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public void init() {	    	
		if (bf.isOnline()) {
			Date cDate = new Date();
			String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
			String savedText = bf.getFromSettings(UPDATE_DATE, "-");			
			// The saved default "-" never matches a formatted date, so the first launch checks for
			// updates. Later launches check again only on a new day, and only while updates are
			// enabled.
			if (getUpdate && fDate.equals(savedText) == false) {

				loadingStatusIndicator.setText("Проверка обновлений..");
				
				vController.getServerVersion();
			} else {
				loadData();
			}
		} else {
			start("");
		}
	}
	
	public void start(String data) {		
		Log.e("Starting", "....");
		Intent intent = new Intent(this, GlobalMenuActivity.class);	
		loadingStatusIndicator.setText("Запуск...");
		intent.putExtra("currentHandler", "Main");
		intent.putExtra("currentPID", 0);
		intent.putExtra("offlineCategoryId", 1);
		intent.putExtra("initPID", -1);
		intent.putExtra("islast", 0);
		// Non-empty content opens the menu on item 1. Otherwise the menu opens on item 0 with no
		// content, and the offline message is shown.
		if(data != null && !data.equals("")){
			intent.putExtra("content", data);
			intent.putExtra("CurrentItem", 1);
		} else {
			intent.putExtra("content", "");
			intent.putExtra("CurrentItem", 0);		
			bf.say("Сеть недоступна! Приложение работает в оффлайн режиме");
		}
		startActivity(intent);
		overridePendingTransition( R.anim.fadeinl, R.anim.fadeoutl );
		// The splash finishes itself, so Back from the menu does not return to it.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}	

	@Override
	protected void onDestroy() {
		// A splash left before its timer ends opens nothing.
		lTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
	    // onResume runs before the 900 ms timer ends, so this value is what init sees.
	    if(prefs.getBoolean(getString(R.string.pref_update), true)){
	    	getUpdate = true;
	    } else {
	    	getUpdate = false;
	    }	 	   
	}

	public void loadData() {
		String page = "http://www.cookbook-api.example/get/api_v2/api.php/?action=Main" + bf.getAppVersionInParam();
		Log.e("Begin Main===>", "" + page);
        // The request is asynchronous, and both outcomes end in start. A failed request therefore
        // still opens the menu, in offline mode.
        client.get(page, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
            	Log.w("MainInitResponse =>", ""+ response);
				start(response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d("MainInitResponse", error.toString());
                error.printStackTrace();
                start("");
            }
        });
    }


	@Override
	public void onUpdate() {
	}	
	

	/**
	 * Saving today's date stops the check from running again today; loading then continues.
	 */
	@Override
	public void onUpdateNotFound() {
		Date cDate = new Date();
		String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
		bf.putToSettings(UPDATE_DATE,  fDate);
		loadData();
	}       
	
	/**
	 * A cancelled check also saves today's date, so the user is not asked again the same day.
	 */
	@Override
	public void onCancel() {
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        bf.putToSettings(UPDATE_DATE,  fDate);
        loadData();
    }

}
