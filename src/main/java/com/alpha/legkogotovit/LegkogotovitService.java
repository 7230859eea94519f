/*
 * Runs the app's cooking timers as a bound, sticky service. Activities bind through
 * ServiceLegkogotovitBinder to get this instance, then call createTimer, which builds a
 * CustomTimer from the stored settings. That timer's listener keeps its notification, its spoken
 * messages and a delayed alarm screen in step with it. TimersController holds the timers, and a
 * timer's id is also its notification id and its alarm request code. Home-screen widgets reach the
 * service through start intents whose "action" and "widget_id" extras go to execWidgetCommand.
 */
package com.alpha.legkogotovit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.alpha.legkogotovit.core.BaseFuncCore;
import com.alpha.legkogotovit.images.loader.ImagesDisappearanceDetector;
import com.alpha.legkogotovit.recipe.cache.CacheController;
import com.alpha.legkogotovit.timer.CustomTimer;
import com.alpha.legkogotovit.timer.CustomTimerListener;
import com.alpha.legkogotovit.timer.TimerAlarmer;
import com.alpha.legkogotovit.timer.TimersActivity;
import com.alpha.legkogotovit.timer.TimersController;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.widget.WidgetTimerConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LegkogotovitService extends Service implements TextToSpeech.OnInitListener {

	private final String TAG = "Service";
	public static final String _defaultMessage = "Создан новый таймер";
	public static final String _defaultTitle = "Создан новый таймер";
	private ImagesDisappearanceDetector iDetector;
	private TimersController tController;
	private Intent in = null;
	private NotificationManager nm;	
	/**
	 * Local binding hands callers this very service object, so they call its public methods
	 * directly.
	 */
	public ServiceLegkogotovitBinder binder = new ServiceLegkogotovitBinder();
	static List<int[]> widgets = new ArrayList<int[]>();
	private int[] oldallWidgetIds;
	/**
	 * Indexed by execWidgetCommand: 0 cancels the widget's timer, 1 toggles pause, 2 does nothing,
	 * 3 opens the timers list.
	 */
	private static final String[] widgetActions = {
		"cancel",
		"pause",
		"begin",
		"open_t_list",		
	};
	private BaseFuncCore bf;
	private CacheController cacheController;
	
	public class ServiceLegkogotovitBinder extends Binder {
		public LegkogotovitService getService() {
			return LegkogotovitService.this;
		}
	}

	private TextToSpeech tts;
	private boolean ttsStatus = false;
	
	@Override
	public void onCreate() {
		Debug.i(TAG, "starting....");
		super.onCreate();
	
		tController = new TimersController();		
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// ttsStatus still holds its false field default when the system calls onCreate, so the
		// engine is normally left null until setTtsStatus(true).
		if(ttsStatus){
			tts = new TextToSpeech(getApplicationContext(), this);
		} else {
			tts = null;
		}
		
		Debug.i(TAG, "started");
		// createTimer reads every timer setting through bf, so timers can only be made after
		// onCreate has run.
		bf = new BaseFuncCore(getApplicationContext());				
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		Debug.i(TAG, "onStartCommand");
		// A sticky restart by the system delivers a null intent, so that case is only logged. A
		// missing "widget_id" extra reads as 0.
		if(intent != null){
			if(intent.hasExtra("action")){
				execWidgetCommand(intent.getExtras().getString("action"), intent.getExtras().getInt("widget_id"));
				Log.w("Command",intent.getExtras().getString("action"));
			} else {
				Debug.i(TAG, "onStartCommand action NULL");
			}
		} else {
			Debug.i(TAG, "onStartCommand intent NULL");
		}
		return START_STICKY;
	}

	/**
	 * The cache controller and the image detector are kept on the service so one screen can set
	 * them and later screens can fetch them. Each stays null until set.
	 */
	public boolean isCacheControllerSet(){
		return cacheController != null;
	}
	
	public CacheController getCacheController() {
		return cacheController;
	}
	
	public void setCacheController(CacheController cacheController) {
		this.cacheController = cacheController;
	}
	

	

	

	
	@Override
	public void onDestroy() {
		// Speech is stopped and then shut down, and all notifications are removed before the
		// timers are cancelled.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		nm.cancelAll();
		if(tController != null){
			tController.cancelAllTimers();
		}
		Debug.i(TAG, "destroy");
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Debug.i(TAG, "onBind");
		return binder;
	}
	
	public TimersController getTimersController(){
		return tController;
	}
	
	/**
	 * Acts only for the action "createTimer"; any other action string is ignored.
	 */
	public void CreateTimer(String action, String name, long times,
			Activity activity) {
		if (action.equals("createTimer")) {
			createTimer(name, times, activity);
		}		
	}
	
	public void createTimer(String name, long time, Activity activity) {
		// The new id is the current timer count: with no timers it is 0, and with timers 0 and 1
		// already held it is 2.
		int timerId = 0;
		if(tController.getCountTimers() > 0){
			timerId = tController.getCountTimers();
		}
		
		// A first notification is posted at once under the timer's id. Tapping it opens
		// TimersActivity, and it clears itself when tapped.
		Notification notify = new Notification(R.drawable.ico_launcher,
				                               _defaultTitle, 
				                               System.currentTimeMillis());
		final String nameForListener;
		if(name != null && name.length() > 0){
			nameForListener = name; 							
		} else {
			nameForListener = "Таймер " + timerId;
		}
		Debug.i("createTimer", "" + nameForListener);
		
		Intent intent = new Intent(this, TimersActivity.class);		
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		notify.setLatestEventInfo(this, _defaultTitle, _defaultMessage, pIntent);
		notify.flags |= Notification.FLAG_AUTO_CANCEL;

		nm.notify(timerId, notify);

		final int idForListener = timerId;
		CustomTimer ct = new CustomTimer(time, 1000, activity);
		ct.setTimerName(nameForListener);
		Debug.i(TAG, "Set timer name");
		ct.setTimerId(idForListener);
		Debug.i(TAG, "Set timer id");
		ct.setNotification(notify);
		Debug.i(TAG, "Set timer notify");		
		ct.setAlarmSound(bf.getFromSettings("alarm_sound", "null"));
		Debug.i(TAG, "Set timer AlarmSound");
		// The stored flag is negated, so with the default true the timer is not muted.
		ct.setIsMute(!bf.getFromSettings(bf.getString(R.string.pref_timer_is_mute), true));
		Debug.i(TAG, "Set timer AlarmSound");
		Debug.i(TAG, "Set timer is mute");
		ct.setIsVibrate(bf.getFromSettings(bf.getString(R.string.pref_timer_is_vibro), true));
		Debug.i(TAG, "Set timer is vibrate");
		ct.setIsAutoContinue(bf.getFromSettings(bf.getString(R.string.pref_timer_ap), true));
		Debug.i(TAG, "Set timer is autovontinue" + bf.getFromSettings(bf.getString(R.string.pref_timer_ap), true));
		// Integer.parseInt throws NumberFormatException if the stored delay is not a whole number.
		// The default is "30".
		ct.setAlarmDelay(Integer.parseInt(bf.getFromSettings(bf.getString(R.string.pref_timer_time), "30")));
		Debug.i(TAG, "Set timer is setAlarmDelay");		
		// The default of 300000 ms gives five minutes of extra time.
		ct.setAditionalTime(Long.parseLong(bf.getFromSettings(bf.getString(R.string.pref_timer_ap_time), "300000")));
		Debug.i(TAG, "Set timer is setAditionalTime");
		ct.setOnTimerListener(new CustomTimerListener() {
					// TimersController renumbers timers on removal, so the listener follows
					// timer.getTimerId() and drops the notification left under the old id.
					int postedId = idForListener;

					@Override
					public void onTTick(long time, CustomTimer timer) {
						// Each tick rewrites the notification as "name - " over the remaining hh :
						// mm : ss and reposts it under the timer's current id.
						Notification tNotification = timer.getNotification();
						if(tNotification != null){
							if(postedId != timer.getTimerId()) nm.cancel(postedId);
							postedId = timer.getTimerId();
							tNotification.setLatestEventInfo(getApplicationContext(),
									                         nameForListener + " - ",
									                         "" + formatTime(time),
									                         tNotification.contentIntent);
							nm.notify(timer.getTimerId(), tNotification);
							Debug.i(TAG, "onTTick");
						}
					}

					@Override
					public void onTStop(CustomTimer timer) {						
						speakOut("Таймер " + nameForListener + " был остановлен");
					}

					@Override
					public void onTStartAditionalTime(long millisUntilFinished, CustomTimer timer) {
						// Once the extra time starts, the notification shows the time left and the
						// controller's alarming flag is cleared.
						Notification notification = timer.getNotification();
						long timeLeft = timer.getLeftTime();
						notification.setLatestEventInfo(getApplicationContext(), 
								                        nameForListener + " - ", 
								                        formatTime(timeLeft), 
								                        notification.contentIntent);
						nm.notify(timer.getTimerId(), notification);					
						timer.setNotification(notification);
						tController.setAlarming(false);
						Debug.i(TAG, "onTStartAditionalTime");
					}

					@Override
					public void onTStart(CustomTimer timer) {
						Debug.i(TAG, "onTStart");
						speakOut("Запущен таймер для " + nameForListener);
						
					}

					@Override
					public void onTPaused(long leftTime, CustomTimer timer) {
						Debug.i(TAG, "onTStart");
						speakOut("Таймер " + nameForListener + " был приостановлен");

					}

					@Override
					public void onTFinish(CustomTimer timer) {
						// The spoken phrase depends on the name's last letter. "Каша" ends in "а"
						// and gives "Каша готова", a name ending in "о" gets "готово", and any
						// other name gets "Приготовлено " followed by the name.
						String text = "";
						if (nameForListener != null && nameForListener.length() > 0) {
							if (nameForListener.substring(nameForListener.length() - 1).equalsIgnoreCase("а")){
								text = String.format("%s " + "готова", nameForListener);
							} else if (nameForListener.substring(nameForListener.length() - 1).equalsIgnoreCase("о")){
								text =  String.format("%s " + "готово", nameForListener);
							} else {
								text = "Приготовлено " + nameForListener;
							}
						} else {
							text = "Приготовлено";
						}
						
						
						speakOut(text);
						
						Notification tNotification = timer.getNotification();						
						if(tNotification != null){
							tNotification.setLatestEventInfo(getApplicationContext(),
									                         text,
									                         "",
		                                            		 tNotification.contentIntent);
							nm.notify(timer.getTimerId(), tNotification);							
							// A timer that has not been alarmed is dropped from the controller
							// here; an alarmed one stays listed.
							if(timer.isAlarmed() == false){
								tController.cancelTimer(timer.getTimerId(), getApplicationContext());							
							}
						}
						
						Context tContext = timer.getContext();						
						long t1 = 0;
						Calendar cal = null;
						Debug.i(TAG, "onTFinish");
						
						// show the alarm screen five seconds from now
						Intent intent = new Intent(tContext, TimerAlarmer.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("timer_id", ""+timer.getTimerId());
						// One request code per timer, so a second timer ending within 5 s keeps
						// the first one's alarm screen.
						PendingIntent pendingIntent = PendingIntent.getActivity(tContext,
			                    															timer.getTimerId(),
															                         intent, 
															                         PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
						
						cal = Calendar.getInstance();
						cal.add(Calendar.SECOND, 5);
						t1 = cal.getTimeInMillis();
						// RTC_WAKEUP wakes the device when the wall-clock time five seconds ahead
						// is reached.
						am.set(AlarmManager.RTC_WAKEUP, t1, pendingIntent);
					}

					@Override
					public void onTReStart(long millisUntilFinished, CustomTimer timer) {
						// On restart the alarming flag is cleared and the notification shows the
						// new remaining time.
						tController.setAlarming(false);
						Notification notification = timer.getNotification();
						notification.setLatestEventInfo(getApplicationContext(), 
		                        nameForListener + " - ", 
		                        formatTime(millisUntilFinished), 
		                        notification.contentIntent);
						nm.notify(timer.getTimerId(), notification);
						timer.setNotification(notification);
						Debug.i(TAG, "Restatr timer :" + timer.getTimerName());
					}
				});
		Debug.i(TAG, "Begin...");
		// The count is checked before the new timer is added. Only a timer made while the
		// controller is empty therefore puts the service in the foreground, under the fixed
		// notification id 10005000.
		ct.startTimer();
		if (tController.getCountTimers() == 0) {
			Debug.e(TAG, "Start service");
			Intent tIntent = new Intent(this, TimersActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
			PendingIntent nIntent = PendingIntent.getActivity(this, 0, tIntent, 0);	
			
			NotificationCompat.Builder builder= new NotificationCompat.Builder(getApplicationContext());
			builder.addAction(R.drawable.button_switch_to_online_blue, "Создан новый таймер", nIntent);
			builder.setAutoCancel(true);					
			startForeground(10005000, builder.build());			           
		}
		// Added after startTimer, so its id equals the count the controller had before this call.
		tController.addTimer(ct);
	}

	/**
	 * Returns false when no timer has this id or when any step throws. Otherwise it stops the
	 * countdown, drops its notification and its controller entry, and clears every notification
	 * once none remain.
	 */
	public boolean cancelTimer(int id) {
		boolean status = true;		
		CustomTimer cTimer = null;
		try{
			cTimer = tController.getCountDownTimer(id);
			if(cTimer != null){
				cTimer.cancelTimer();
				nm.cancel(id);
				tController.cancelTimer(id, getApplicationContext());
				if(tController.getCountTimers() < 1){
					nm.cancelAll();
				}
				speakOut("Таймер остановлен");	
			} else {
				status = false;
			}
		} catch (Exception e){
			status = false;
			Debug.i("Timer", "Exception: " + e.getMessage());
		} 
		return status;
	}

	public void cancelAllnotification() {
		if(nm != null){
			nm.cancelAll();	
		}
	}
	
	/**
	 * Worked example: 3725000 ms is 3725 s, 62 min and 1 h. After the remainders this gives "01 :
	 * 02 : 05".
	 */
	private String formatTime(long millis) {
	    long seconds = millis / 1000;
	    long minutes = seconds / 60;
	    long hours = minutes / 60;

	    seconds = seconds % 60;
	    minutes = minutes % 60;
	    hours = hours % 60;

	    String secondsD = String.valueOf(seconds);
	    String minutesD = String.valueOf(minutes);
	    String hoursD = String.valueOf(hours);

	    if (seconds < 10)
	        secondsD = "0" + seconds;
	    if (minutes < 10)
	        minutesD = "0" + minutes;
	    if (hours < 10)
	        hoursD = "0" + hours;

	    return hoursD + " : " + minutesD + " : " + secondsD;
	}

	@Override
	public void onInit(int status) {
		
		// The engine uses the device's default locale. A missing or unsupported language only
		// produces a toast, and the chosen rate and pitch stay set.
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.getDefault());
			tts.setSpeechRate(0.3f);
			tts.setPitch(0.9f);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Toast.makeText(this, "Отсутствует русский язык для TTS",
						Toast.LENGTH_LONG).show();
				Debug.i("TTS", "Language is not supported");
			}
		} else {
			Toast.makeText(this, "Ошибка запуска TextToSpeak", Toast.LENGTH_LONG).show();
			Debug.i("TTS", "Initilization Failed");
		}
	}
	
	/**
	 * Turning speech off keeps the engine, and speakOut just goes silent. Turning it on creates
	 * the engine only if none exists yet.
	 */
	public void setTtsStatus(boolean status){
		ttsStatus = status;
		if(ttsStatus){
			if(tts == null){
				tts = new TextToSpeech(getApplicationContext(), this);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void speakOut(String text) {
		// Nothing is spoken unless an engine exists and ttsStatus is true. A null or empty text
		// becomes " Ready", and QUEUE_FLUSH cuts off anything still being spoken.
		if (tts != null && ttsStatus) {
			if (text == null || text.length() == 0) {
				text = " Ready";
			}
			// speak straight away
			if (text.length() == 0) {
				tts.speak("You haven't typed text", TextToSpeech.QUEUE_FLUSH, null);
				Debug.i(TAG, "Speaking fail");

			} else {
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				Debug.i(TAG, "Speaking");
			}
		}
	}
	
	/**
	 * Timers are searched by list position for the one bound to w_id. Only the first match is
	 * acted on, and the method then returns.
	 */
	private void execWidgetCommand(String action, int w_id) {
		Debug.i(TAG, action);
		int count = tController.getCountTimers();		
		if(count > 0){
			for (int i = 0; i < count; i++){
				if(tController.getCountDownTimer(i).getWidgetId() == w_id){
					if(action.equals(widgetActions[0])){
						// As cancelTimer(id): the countdown, its notification and its place in the
						// controller all go.
						cancelTimer(tController.getCountDownTimer(i).getTimerId());
					} else if(action.equals(widgetActions[1])){
						CustomTimer c = tController.getCountDownTimer(i);
						if(c.isPaused()){
							c.continueTimer();
						} else {
							c.pauseTimer();
						}
					} else if(action.equals(widgetActions[2])){
						
					} else if(action.equals(widgetActions[3])){
						Debug.i(TAG, "open timers");
						Intent intent = new Intent(getApplicationContext(), TimersActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}					
					return;
				}
			}
			
			// Timers exist but none is bound to this widget, so the widget configuration screen
			// opens with the widget's id.
			Intent intent = new Intent(getApplicationContext(), WidgetTimerConfig.class);
			intent.putExtra("old_widget_id", w_id);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			
		} else {
			// With no timers at all, the timers list opens and is told which widget asked.
			Intent intent = new Intent(getApplicationContext(), TimersActivity.class);
			intent.putExtra("old_widget_id", w_id);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("is_widget", w_id);
			startActivity(intent);
		}
	}	
	
	
	public Context getContext(){
		return this;
	}

	public void setImageDetector(ImagesDisappearanceDetector imageDetector) {
		this.iDetector = imageDetector;
		
	}
	
	public ImagesDisappearanceDetector getImageDetector(){
		return iDetector;
	}
	
	public boolean isImageDetectorSet(){
		return iDetector != null;
	}

	public NotificationManager getNotificationManager() {
		return nm;
	}
	
}
