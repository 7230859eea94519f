/*
 * A settings screen that loads one of two preference layouts, chosen by the launching intent's
 * data Uri, and wires click handlers for the chosen layout. The main layout opens the market,
 * checks for an update, edits the user name in a dialog and shows restart notices. The second
 * layout lets the user pick an MP3 for the alarm: showFileChooser starts a content chooser, and
 * onActivityResult builds a preview dialog that plays the file with MediaPlayer. While it plays,
 * getTrackInfo runs once a second through handler and calls updatePlayer. mPlayer, handler,
 * time_progress and track_progress are set per preview in onActivityResult and are read by
 * updatePlayer and the button listeners.
 */
package com.alpha.legkogotovit.settings;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.GoogleTrackerHelper;
import com.alpha.legkogotovit.tools.Utils;
import com.alpha.legkogotovit.versionscontrol.VersionController;

import java.io.IOException;
import java.net.URISyntaxException;

public class Preference extends PreferenceActivity {
	/**
	 * Request code that onActivityResult switches on; results for any other code only reach super.
	 */
	private static final int FILE_SELECT_CODE = 0;
	
	/**
	 * Define Tag for class
	 */
	private final String TAG = Preference.class.getSimpleName();
	private GoogleTrackerHelper googleTrackerHelper;
	
	/**
	 * BaseFunc class for application
	 */
	private BaseFuncExtended baseFunc;
	
	/**
	 * Interface elements
	 */
	private TextView time_progress;
	/**
	 * Both progress views are looked up again from each new preview dialog before any tick runs,
	 * so updatePlayer always writes to the dialog that is open.
	 */
	private ProgressBar track_progress;


	/**
	 * Asks any app that handles ACTION_GET_CONTENT for an openable "audio/mpeg" file; the pick
	 * comes back to onActivityResult under FILE_SELECT_CODE. The preview's cancel button calls
	 * this again so another file can be chosen. If no app can answer, a message is shown instead
	 * of the chooser.
	 */
	private void showFileChooser() {
	  Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
	  intent.setType("audio/mpeg");
	  intent.addCategory(Intent.CATEGORY_OPENABLE);

	  try {
	      startActivityForResult(
	              Intent.createChooser(intent, "Укажите файл мелодии"),
	              FILE_SELECT_CODE);
	  } catch (ActivityNotFoundException ex) {
	      baseFunc.say("Файлменеджер не установлен на этом устройстве.");
	  }
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // Only the key-down of Back is acted on, so the exit animation in onBackPressed runs once
        // per press. Other keys reach the list and its views as usual.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            result = true;
        } else if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            result = super.dispatchKeyEvent(event);
        }
        // A Back key-up is neither handled nor passed to super, so result stays false for it.
        return result;
    }	
	
    /**
     * Каллбек
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a FILE_SELECT_CODE result with RESULT_OK opens a preview; a cancelled pick does
    	// nothing here.
    	switch (requestCode) {
	    	case FILE_SELECT_CODE:
		        if (resultCode == RESULT_OK) {
		        	// Get the Uri of the selected file 
		            final Uri uri = data.getData();
			        Debug.d(TAG, "File Uri: " + uri.toString());
			        // Get the path
				    try {
				        // The path is used only for the log line; playback and the stored setting
				        // both use the Uri. Utils.getPath may throw URISyntaxException, which is
				        // caught below, and then no preview opens.
				        String path = Utils.getPath(this, uri);
				        Debug.d(TAG, "File Path: " + path);
			        	// A fresh Handler per preview; the dismiss listener captures this one, so
			        	// it clears the ticks of its own preview even after the field is replaced.
			        	handler = new Handler();
			        	final Dialog dialog = baseFunc.getPlayerInterface();
			        	final TextView track_author = (TextView)dialog.findViewById(R.id.track_author);
			        	final TextView track_name = (TextView)dialog.findViewById(R.id.track_name);
			        	final TextView track_time = (TextView)dialog.findViewById(R.id.track_time);
			        	time_progress = (TextView)dialog.findViewById(R.id.track_progress_time);
			        	final Button stop = (Button)dialog.findViewById(R.id.button_stop_player);
			        	final Button save = (Button)dialog.findViewById(R.id.button_save_track);
			        	final Button cancel = (Button)dialog.findViewById(R.id.button_cancel_track);
			        	final Button reset = (Button)dialog.findViewById(R.id.set_default);
			        	track_progress = (ProgressBar)dialog.findViewById(R.id.track_progress);
			        	boolean mStartPlaying = true;
			        	if (mStartPlaying) {
			        		try {
				        		// mPlayer is replaced on each pick; the button listeners read the
				        		// field, so they always act on the newest player.
				        		mPlayer = new MediaPlayer();
				        		// However the preview closes (its buttons, Back), its ticking
				        		// stops and its player is released.
				        		final MediaPlayer player = mPlayer;
				        		final Handler ticks = handler;
				        		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface d) {
										ticks.removeCallbacks(getTrackInfo);
										player.release();
									}
				        		});
				        		// prepare() runs synchronously on the UI thread; if it throws
				        		// IOException the dialog is never shown and the player is released
				        		// in the catch below.
				        		mPlayer.setDataSource(getApplicationContext(), uri);
				                mPlayer.prepare();
								int duration = mPlayer.getDuration();
				        		int current_pos = mPlayer.getCurrentPosition();
								track_time.setText(baseFunc.formatTime(duration));
								time_progress.setText(current_pos + "");
								// The bar's maximum is the duration in milliseconds, and
								// updatePlayer sets progress to the position in milliseconds; a
								// 180000 ms track at 45000 ms fills a quarter of the bar.
								track_progress.setMax(duration);
				        		
				        		// Toggles between pause and resume. Pausing removes the pending
				        		// tick so the progress freezes; resuming posts the first tick one
				        		// second later and swaps the label back.
				        		stop.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if(mPlayer.isPlaying()){
											mPlayer.pause(); 
											handler.removeCallbacks(getTrackInfo);
											stop.setText("Возобновить");
										}
										else{
											mPlayer.start();
											handler.postDelayed(getTrackInfo, 1000);
											stop.setText("Остановить");
										}
									}
				        		});
				        		
				        		// Stops playback and ticking, hides the preview and reopens the
				        		// chooser; a new pick then builds a new player and handler.
				        		cancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mPlayer.stop();
								        handler.removeCallbacks(getTrackInfo);
										baseFunc.hidePlayer();
										showFileChooser();
									}
				        		});
				        		

				        		save.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mPlayer.stop();
								        handler.removeCallbacks(getTrackInfo);
										baseFunc.hidePlayer();
								    	// Stores the whole Uri, which CustomTimer opens with Uri.parse. The
								    	// confirmation appears only when setAlarmSound returns
								    	// true.
								    	if(baseFunc.setAlarmSound(uri.toString())){
								    		baseFunc.say("Мелодия установлена на оповещение");
								    	}
									}
				        		});
				        		

				        		reset.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mPlayer.stop();
								        handler.removeCallbacks(getTrackInfo);
										baseFunc.hidePlayer();
								    	// Passes the four-letter text "null", not a null
								    	// reference, to setAlarmSound; the confirmation shows only
								    	// when it returns true.
								    	if(baseFunc.setAlarmSound("null")){
								    		baseFunc.say("Установлена стандартная мелодия уведомления");
								    	}
									}
				        		});
				        		
				        		// The dialog is shown before playback starts. The first tick runs
				        		// after 1000 ms, and getTrackInfo then reposts itself until a
				        		// button, a pause or the dismiss listener removes it.
				        		dialog.show();
				        		mPlayer.start();
				        		handler.postDelayed(getTrackInfo, 1000);
			        		} catch (IOException e) {
			        			Debug.e(TAG, "prepare() failed");
			        			mPlayer.release();
			        		}			        	
			        	}
			        	else {
			        		baseFunc.hidePlayer();
			        	    mPlayer.release();
			        	    mPlayer = null;
			        	}
				    }
				    catch (URISyntaxException e) {
				        e.printStackTrace();
				    }
		        }
		    break;
    	}
        // super.onActivityResult runs for every request code, after the preview is set up.
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * A preview still open when the screen goes is closed, which stops its ticking and releases
	 * its player.
	 */
	@Override
	protected void onDestroy() {
		baseFunc.hidePlayer();
		super.onDestroy();
	}
	
	/**
	 * What to do on back pressed
	 */
	@Override 
	public void onBackPressed() { 
		this.finish(); 
	    // overridePendingTransition has to follow finish() directly, so that this pair of
	    // animations replaces the default exit animation.
	    overridePendingTransition(R.anim.rail, R.anim.un_rail);
	}
	
	/**
	 * True when the main layout was loaded; it decides which set of click handlers onCreate wires.
	 */
	private boolean isMain = false;
    private MediaPlayer mPlayer = null;
	
    
	/**
	 * Handler for parallel tasks
	 */
	private Handler handler;

	
	
	
	/**
	 * Needs mPlayer, time_progress and track_progress from an open preview. The position is read
	 * twice: once for the formatted label, e.g. formatTime(65000), and once as the raw bar value
	 * out of the track's duration.
	 */
	public void updatePlayer(){
		// Pass the progress
		time_progress.setText(baseFunc.formatTime(mPlayer.getCurrentPosition()));
		track_progress.setProgress(mPlayer.getCurrentPosition());
	}
	
	/**
	 * Stuff updater
	 */
	private Runnable getTrackInfo = new Runnable(){
	    // Each run schedules the next one 1000 ms later, so the loop continues until
	    // removeCallbacks(getTrackInfo) is called on handler.
	    @Override
	    public void run() {	
	    	updatePlayer();
	        handler.postDelayed(getTrackInfo, 1000);
	    }	
	};
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final VersionController vController = new VersionController(this);
		baseFunc = new BaseFuncExtended(this);
		
		if(getIntent().getData().toString().equals("preferences://Preference_second"))
		{
			addPreferencesFromResource(R.xml.settings2);
			isMain = false;
		}
		else
		{
			addPreferencesFromResource(R.xml.settings);
			isMain = true;
		}
		
		// Сборка элементов как для основного, так и для второго варианта
		if(isMain)
		{
			// Every listener on the main layout returns false, so the preference's own click
			// behaviour still runs after the handler.
			android.preference.Preference fullDonat = findPreference(getString(R.string.pref_full_donat_key)); 
			fullDonat.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference) {					
					baseFunc.openMarket();
					return false;
				}
			});
			
			
			android.preference.Preference pref = findPreference(getString(R.string.pref_update_key)); 
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference) {					
					vController.getServerVersion();
					return false;
				}
			});
			
			
			// Set user name
			android.preference.Preference prefName = findPreference(getString(R.string.pref_user_name)); 
			prefName.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference) {					
					// A new dialog is built on each click; the field is prefilled with the stored
					// name only when checkUserName reports that one exists.
					final Dialog userName = baseFunc.dialogConstructor(R.layout.form_user_name, "Укажите имя");
					final EditText userNameField = (EditText)userName.findViewById(R.id.usernameField);
	                
					if(baseFunc.checkUserName())
					{
						userNameField.setText(baseFunc.getUserName());
					}
	        		
					Button saveButton = (Button)userName.findViewById(R.id.saveUserNameButton);
	        		saveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {	        	
			        		String username = userNameField.getText()+"";
			        		// Names need more than five characters: "abcd" is rejected with a
			        		// message, while "abcdef" is saved. On a rejected or failed save the
			        		// dialog stays open so the user can retry.
			        		if(userNameField.getText().length() > 5)
			        		{
			        			boolean saved = baseFunc.setUserName(username);
			        			if(saved)
			        			{
			        				userName.dismiss();
			        			}
			        			else
			        			{
			        				baseFunc.say("Не удалось сохранить имя. Попробуйте еще раз");
			        			}
			        		}
			        		else
			        		{
			        			baseFunc.say("Указанное имя слишком короткое");
			        		}							
						}
					});
	        		userName.show();
					return false;
				}
			});
			
			
			android.preference.Preference globalMenu = findPreference(getString(R.string.pref_enable_global_menu));
			globalMenu.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference) {					
					baseFunc.say("Настройки вступят в силу после перезапуска приложения");
					return false;
				}
			});			
			
			
			android.preference.Preference prefListType = findPreference(getString(R.string.pref_list_type)); 
			prefListType.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference) {					
					baseFunc.say("Настройки вступят в силу после перезапуска приложения");
					return false;
				}
			});
		}
		else
		{
			// On the second layout the sound preference is null-checked; if its key is absent from
			// settings2, no listener is attached.
			android.preference.Preference prefASound = findPreference(getString(R.string.pref_alarm_sound_key)); 
        	
			if(prefASound != null)
			{
				prefASound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(android.preference.Preference preference) {					
						showFileChooser();
						return false;
					}
				});
			}
		}		
	}	
}
