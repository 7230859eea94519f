/*
 * A countdown timer that can drive a bound list-row view, an optional home-screen widget, and an
 * alarm with sound and vibration when the countdown ends. The clock helper builds the main
 * countdown, whose ticks store leftTime and fan out through onTicking to the listener, the row and
 * the widget. It also builds a service countdown that runs only while paused, to blink the widget
 * digits. On finish, onFinishing sets END and, when isAlarmed, alarm() plays a one-shot clip and
 * then a looping player, while addVibro reposts itself each second to vibrate and to stop or
 * auto-extend a short alarm. setOnTimerClickListener must precede any view binding, because view
 * code is gated on isClickListening.
 */
package com.alpha.legkogotovit.timer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncLib;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.widget.WidgetTimer;

import java.io.IOException;
import java.util.Random;

public class CustomTimer {

	/**
	 * Main countdown; continueTimer and each extension replace it with a new object from
	 * clock.restartTimer, so no other code should keep an old reference.
	 */
	private CountDownTimer _timer;
	/**
	 * Service countdown of Long.MAX_VALUE ms ticking every second; its ticks only store
	 * _sTimerTime and refresh the widget.
	 */
	private CountDownTimer _sTimer;

	Context context;

	private LinearLayout __root;

	private ImageView cancel_timer;
	private ImageView pause_timer;
	private ImageView add_time;
	private ImageView alarm_indicator;
	private ImageView vibro_indicator;
	private ImageView close_timer;
	private TextView timer_title;
	private TextView timer_hour;
	private TextView timer_min;
	private TextView timer_delim;
	private TextView timer_state;
	private TextView aditional_time_indicator;
	/**
	 * Extensions added so far; compared with Settings._timersRepeatLimit by addVibro and
	 * multiplied into the extra-time indicators.
	 */
	private int _repeat = 0;
	/**
	 * Last value from the service countdown; only the parity of its seconds field is read, by
	 * updateWidget while paused, to blink the digits.
	 */
	private long _sTimerTime = 0;
	private long leftTime = 0; // Сколько осталось
	/**
	 * Length of one extension in milliseconds; 600000 ms formats as "10" in minute format.
	 */
	private long aditionalTime = 600000; // 10 min aditional time
	private long countDownInterval = 1000;
	/**
	 * Duration given to the constructor; pauses and extensions never change it.
	 */
	private long time = 0;
	private Notification notify;
	/**
	 * Created on the constructing thread; addVibro runs through it, so removeCallbacks(addVibro)
	 * is how each stop path drops a queued alarm step.
	 */
	private Handler handler = new Handler();
	private View template;
	private View __alarmTemplate;
	/**
	 * Finished by dismisAlertDialog once the last alarm row has been removed from __root.
	 */
	private Activity alarminActivity;
	
	/*
	 * Listeners
	 */

	private CustomTimerListener tListener;
	private CustomTimerOnClickListener tcListener;

	/*
	 * States
	 */

	private boolean isListening = false; // if timer is listen by listener
	/**
	 * Gates every use of the row view fields: they are bound only when this is true, and
	 * setTimerState, bindTemplate and the click handlers test it first.
	 */
	private boolean isClickListening = false; // if timer is listen click
												// listener
	private boolean isPaused = false; // if timer is pause
	private boolean isNotification = false; // if timer have notification
	private boolean isTemplated = false; // if timer user template
	private boolean isAlarmed = true;
	private boolean isVibrate = true;
	private boolean isShort = true;
	private boolean isMute = false;
	private boolean isAutoContinue = false;
	private boolean isFinished = false;
	private boolean isCanceled = false;
	private boolean isHidedButtons = false;
	private boolean isAlarmTemplateSet = false;

	/**
	 * Static, so one wake lock is shared by all timers; acquire or release on any timer affects
	 * the lock another timer took.
	 */
	static private PowerManager.WakeLock wakeLock = null;

	private String name = "";
	private int id = 0;

	// Indexes into the _STATE array
	public static final int STATE_IS_STOP = 0;
	public static final int STATE_IS_START = 1;
	public static final int STATE_IS_PAUSED = 2;
	public static final int STATE_IS_CONTINUED = 3;
	public static final int STATE_IS_END = 4;
	public static final int STATE_IS_CANCELED = 5;

	public static final int TIMER_TIME_FORMAT_HOUR = 0;
	public static final int TIMER_TIME_FORMAT_MINUTE = 1;
	public static final int TIMER_TIME_FORMAT_SECONDS = 2;
	public static final int TIMER_TIME_FORMAT_HOUR_AND_SECONDS = 3;

	/**
	 * Index into _STATE read by getTimerStatus, so it must stay within 0..5.
	 */
	private int current_state = 0;
	private final String TAG = "CustomTimer";

	/**
	 * Labels indexed by the STATE_ constants, so their order must match: stop, start, paused,
	 * continued, end, canceled.
	 */
	private String[] _STATE = { "Незапущен", "Запущен", "Приостановлен",
			"Продлен", "Завершился", "Отменен" };

	private BaseFuncLib bf;
	public int widgetId;
	/*
	 * Alarm delaye stuff
	 */
	
	private int delayLimitPos = 0;
	/**
	 * Alarm seconds elapsed: incremented once per addVibro run and reset to 0 whenever the alarm
	 * stops or extends.
	 */
	private int delayTimer = 0;
	/**
	 * Seconds a short alarm lasts before it stops or extends; compared with delayTimer, and values
	 * above 1000 are shown as infinity.
	 */
	private int delayTimerLimit = Settings._defaultAlarmDeley;
	// If loading the alarm sound failed
	private boolean isCrashed = false;

 	
	private MediaPlayer mPlayer = null;
	/**
	 * The literal "null" means no chosen melody, so the looping player falls back to the bundled
	 * asset.
	 */
	private String alarm_sound = "null";
	/**
	 * Builds, restarts and releases both countdowns; start, pause, continue and cancel all go
	 * through it.
	 */
	private Timer clock;
	public boolean isWidget = false;
	
	/**
	 * Sets START before any view exists, so only current_state changes here; the main countdown is
	 * built but runs only after startTimer.
	 */
	public CustomTimer(long millisInFuture, long countDownInterval,
			Context con) {
		this.context = con;
		Debug.i("CustomTimer_" + id, "Create timer Object");
		
		setTimerState(STATE_IS_START);
		
		bf = new BaseFuncLib();
		
		this.countDownInterval = countDownInterval;
		this.time = millisInFuture;
		this.leftTime = millisInFuture;
		
		clock = new Timer(new TimerActions() {
			
			@Override
			public void onTick(long leftTime) {
				// Stored first so onTicking, animateDelim and updateWidget all format the new
				// value.
				CustomTimer.this.leftTime = leftTime;
				onTicking();
			}
			
			@Override
			public void onFinish() {
				onFinishing();
			}
		});
		
		_timer = clock.createNewTimer(millisInFuture, countDownInterval);
		
		// Built here but started only in onPaused; startTimer and continueTimer release it again.
		_sTimer = clock.createServiceTimer(new TimerActions() {
			
			@Override
			public void onTick(long leftTime) {
				_sTimerTime = leftTime;
				if(isWidget)updateWidget(widgetId);
			}
			
			@Override
			public void onFinish() {
				
			}
		},Long.MAX_VALUE, 1000);
		
		Debug.i("CustomTimer", "Created new timer");
	}

	/**
	 * Only the most recent listener is kept; every lifecycle callback checks isListening first.
	 */
	public void setOnTimerListener(CustomTimerListener listener) {
		this.tListener = listener;
		isListening = true;
	}

	/**
	 * Sets isClickListening before bindTemplate, which binds nothing without it, then inflates a
	 * fresh timer_item row. It also replaces the context used by later resource and service
	 * lookups.
	 */
	public void setOnTimerClickListener(CustomTimerOnClickListener listener,
			Context ctx) {
		this.tcListener = listener;
		isClickListening = true;
		this.context = ctx;
		
		LayoutInflater inflater = (LayoutInflater) ctx
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View timer = inflater.inflate(R.layout.timer_item, null);
		setTemplate(bindTemplate(timer));

	}

	/**
	 * onDialogClickFinish cancels the notification by this timer's id, not through the stored
	 * object.
	 */
	public void setNotification(Notification n) {
		notify = n;
		isNotification = true;
	}

	public void setTimerName(String tName) {
		this.name = tName;
		// A rename from the edit dialog shows in the row at once.
		if (timer_title != null) timer_title.setText(tName);
	}

	/**
	 * The id is passed to every click-listener callback and used to cancel the notification.
	 */
	public void setTimerId(int id) {
		this.id = id;
	}

	public void setAditionalTime(long addTime) {
		aditionalTime = addTime;
	}

	// Установить состояние таймера
	public void setTimerState(int state) {
		current_state = state;
		// The state is stored even without a view; label text and colour change only on a bound
		// row, e.g. PAUSED yellow, END cyan, CANCELED and STOP red.
		if (isClickListening) {
			if (state == STATE_IS_START)
				timer_state.setTextColor(Color.GREEN);
			else if (state == STATE_IS_PAUSED)
				timer_state.setTextColor(Color.YELLOW);
			else if (state == STATE_IS_CONTINUED)
				timer_state.setTextColor(Color.GREEN);
			else if (state == STATE_IS_END)
				timer_state.setTextColor(Color.CYAN);
			else if (state == STATE_IS_CANCELED || state == STATE_IS_STOP) {
				timer_state.setTextColor(Color.RED);
			}
			timer_state.setText(getTimerStatus());
			template.invalidate();
		}
	}

	public int getTimerState() {
		return current_state;
	}

	public String getTimerStatus() {
		return _STATE[current_state];
	}

	/**
	 * Stops the alarm step and the looping sound, replaces the main countdown with a fresh
	 * aditionalTime one and starts it, then marks CONTINUED. Callers increment _repeat only after
	 * this returns.
	 */
	public void addAditionalTime() {
		handler.removeCallbacks(addVibro);
		releasPlayer();
		_timer = clock.restartTimer(aditionalTime, countDownInterval);
		_timer.start();
		onStartAditionalTime();
	}

	/**
	 * Blinks the colon by seconds parity: 59 s left shows it, 58 s hides it. Reached only through
	 * onTicking when a click listener is set, since timer_delim is otherwise null.
	 */
	public void animateDelim() {
		int seconds = Integer.parseInt(formatTime(leftTime, TIMER_TIME_FORMAT_SECONDS));
		if ((seconds & 1) == 0) {
			timer_delim.setVisibility(View.INVISIBLE);
		} else {
			timer_delim.setVisibility(View.VISIBLE);
		}
		if ((seconds & 10) == 0) {
			updateClock();
		}
	}

	/**
	 * The row shows only hours and minutes; seconds drive just the colon blink.
	 */
	public void updateClock() {
		if (isTemplated) {
			if (timer_hour != null)
				timer_hour.setText(formatTime(leftTime,TIMER_TIME_FORMAT_HOUR));
			if (timer_min != null)
				timer_min.setText(formatTime(leftTime,TIMER_TIME_FORMAT_MINUTE));
			template.invalidate();
		}
	}

	/**
	 * Splits millis into zero-padded fields and returns one by type, or "HH:MM" for
	 * HOUR_AND_SECONDS; e.g. 3725000 ms gives "01", "02" and "05". Any other type returns "HH : MM
	 * : SS" with spaced separators.
	 */
	public String formatTime(long millis,int type) {
		String output = "00:00:00";
		// Integer division truncates, so 59999 ms counts as 59 seconds.
		long second = millis / 1000;
		long minute = second / 60;
		long hour = minute / 60;
		second = second % 60;
		minute = minute % 60;
		hour = hour % 60;
		String secs = String.valueOf(second);
		String mins = String.valueOf(minute);
		String hos = String.valueOf(hour);

		if (second < 10) {
			secs = "0" + secs;
		}
		if (minute < 10) {
			mins = "0" + mins;
		}
		if (hour < 10) {
			hos = "0" + hos;
		}

		output = hos + " : " + mins + " : " + secs;
		
		switch(type){
			case TIMER_TIME_FORMAT_SECONDS:
				output = ""+secs;
			break;
			case TIMER_TIME_FORMAT_MINUTE:
				output = ""+mins;
			break;
			case TIMER_TIME_FORMAT_HOUR:
				output = ""+hos;
			break;
			case TIMER_TIME_FORMAT_HOUR_AND_SECONDS:
				output = hos + ":" + mins;
			break;
			default: output = ""+output;
			break;
		}
		
		return output;
	}

	public boolean isPaused() // if timer is pause
	{
		return isPaused;
	}

	public boolean isCanceled() // if timer is canceled
	{
		return isCanceled;
	}

	public boolean isFinished() // if timer is finished
	{
		return isFinished;
	}
	
	public boolean isInAlarmList() 
	{
		return isInAlarmList;
	}

	public boolean isListen() // if timer is listen by listener
	{
		return isListening;
	}

	public boolean isTemplated() // if timer uses template
	{
		return isTemplated;
	}

	public void setTemplate(View v) {
		template = v;
		isTemplated = true;
		prepareTemplate();
	}

	/**
	 * Refreshes the pause icon from the current flags before returning the row; needs a bound row,
	 * since pause_timer and cancel_timer are set only by bindTemplate.
	 */
	public View getTemplate() {
		if (isFinished || isCanceled) {
			pause_timer.setImageDrawable(context.getApplicationContext()
					.getResources().getDrawable(R.drawable.button_play_dark));
			cancel_timer.setImageDrawable(context.getApplicationContext()
					.getResources().getDrawable(R.drawable.button_pause_dark));
		} else {
			if (isPaused) {
				pause_timer.setImageDrawable(context.getApplicationContext()
						.getResources().getDrawable(R.drawable.button_play));
			} else {
				pause_timer.setImageDrawable(context.getApplicationContext()
						.getResources().getDrawable(R.drawable.button_pause));
			}
		}
		
		return template;
	}

	public long getLeftTime() {
		return leftTime;
	}

	public void setLeftTime(long l) {
		leftTime = l;
	}

	public long getTime() {
		return time;
	}

	public String getTimerName() {
		return name;
	}

	public LinearLayout getRootAlarmView(){
		return __root;
	}

	public int getTimerId() {
		return id;
	}

	public Notification getNotification() {
		return notify;
	}

	public boolean isNotificated() {
		return isNotification;
	}

	public void setIsAlarmed(boolean alarmed) {
		isAlarmed = alarmed;
	}

	public boolean isAlarmed() {
		return isAlarmed;
	}

	/**
	 * Looks the indicator up in the current template on each call, so it also works for a view
	 * passed straight to setTemplate.
	 */
	public void setIsMute(boolean m) {
		if (template != null) {
			ImageView alarm_indicator = (ImageView) template
					.findViewById(R.id.indicator_timer_alarm);
			if (m) {
				alarm_indicator.setImageResource(R.drawable.indicator_alarm_disable);
			} else {
				alarm_indicator.setImageResource(R.drawable.indicator_alarm_enable);
			}
		}
		isMute = m;
	}
	
	public boolean isMute()
	{
		return isMute;
	}
	
	public void setAlarmSound(String melody)
	{
		alarm_sound = melody;
	}
	
	/**
	 * Only the indicator's visibility changes here; the delay text is written by bindTemplate and
	 * setAlarmDelay.
	 */
	public void setIsShort(boolean isShort) {
		this.isShort = isShort;
		if (template != null) {
			TextView short_indicator = (TextView) template
					.findViewById(R.id.indicator_timer_is_short);
			if (!isShort) {
				short_indicator.setVisibility(View.INVISIBLE);
			} else {
				short_indicator.setVisibility(View.VISIBLE);
			}
		}
	}

	public boolean isShort() {
		return isShort;
	}

	public boolean isVibrate() {
		return isVibrate;
	}

	/**
	 * Without a template only the flag changes; a paused widget timer is also redrawn at once.
	 */
	public void setIsVibrate(boolean isVibrate) {
		this.isVibrate = isVibrate;
		if (template != null) {
			ImageView vibro_indicator = (ImageView) template
					.findViewById(R.id.indicator_timer_vibro);
			if (!isVibrate) 
					vibro_indicator.setImageResource(R.drawable.indicator_vibro_disabled);
			 else 
					vibro_indicator.setImageResource(R.drawable.indicator_vibro_enabled);
		}else{
			Debug.e("CustomTimer_" + id, "template is null");
		}
		
		if(isWidget && isPaused)updateWidget(widgetId);
	}
	
	public void setIsAutoContinue(boolean c){
		isAutoContinue = c;
	}
	
	private boolean isInAlarmList = false;
	
	/**
	 * dismisAlertDialog clears this flag again.
	 */
	public void setIsInAlarmList(boolean b){
		Debug.w(TAG, "Set in alarming list "+b);
		isInAlarmList = b;
	}
	
	public boolean isAutoContinue(){
		return isAutoContinue;
	}
	
	/**
	 * Plays the bundled clip once; when it completes, mPlayer is loaded from alarm_sound or the
	 * same asset, set to loop and started if allowed. Any failure there sets isCrashed, and
	 * addVibro then replays the clip instead. addVibro's per-second loop starts one second after
	 * this call either way.
	 */
	public void alarm() {
		// Cleared on each alarm so an earlier failure does not make addVibro replay the clip now.
		isCrashed = false;
		Debug.e("CustomTimer_" + id, "ALARM!!");
		
		try {

			MediaPlayer player = new MediaPlayer();
			AssetFileDescriptor fd = context.getAssets().openFd("sounds/alarm_001.mp3");
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
					fd.getLength());
			// MediaPlayer lets the caller close the descriptor once setDataSource has returned.
			fd.close();
			player.setVolume(1.0f, 1.0f);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// The one-shot clip's player is done with.
					mp.release();
					try {
						
						Debug.i("CustomTimer_" + id, "alarm_sound: "+alarm_sound);
						
						if (mPlayer == null) {
							mPlayer = new MediaPlayer();
						}
						
						Debug.e("mPlayer.isPlaying()", mPlayer.isPlaying()+"");
						
						// If the loop is already playing, this completion stops it instead of
						// starting a second loop.
						if (mPlayer.isPlaying()) {
							releasPlayer();
						} else {
							Debug.e("alarm_sound", alarm_sound + "");
							if (alarm_sound.equals(null)
									|| alarm_sound.equals("null")) {

								Debug.e("setLooping", "setLooping");
								AssetFileDescriptor fd = context
										.getAssets()
										.openFd("sounds/alarm_001.mp3");

								mPlayer.setDataSource(fd.getFileDescriptor(),
										fd.getStartOffset(), fd.getLength());
								fd.close();
								mPlayer.prepare();
								mPlayer.setLooping(true);
							} else {
								mPlayer.setDataSource(context,
										Uri.parse(alarm_sound));

								mPlayer.prepare();
								mPlayer.setLooping(true);
							}
							
							// Starts only when not muted, checkCallState returns 0, not already
							// playing and not finished; otherwise the prepared player stays idle
							// until releasPlayer resets it.
							if(!isMute && bf.checkCallState() == 0 && !mPlayer.isPlaying() && !isFinished){
								mPlayer.start();
							}else{
								Debug.i("CustomTimer_" + id, "IsMute ");
							}
							
						}
						
					} catch (Exception e) {
						isCrashed = true;
						e.printStackTrace();
					}
				}
			});

			player.prepare();

			player.setLooping(false);
			player.start();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Posted even if the clip failed to load, so vibration and the short-alarm limit still
		// run.
		handler.postDelayed(addVibro, 1000); // Add vibro for checking
	}

	/**
	 * Runs once per second during an alarm, with delayTimer counting runs. When a short alarm
	 * reaches delayTimerLimit, it extends if auto-continue is on and fewer than _timersRepeatLimit
	 * extensions were made, and otherwise stops and resets _repeat. With a limit of 3, three
	 * extensions happen and the fourth expiry stops. A non-short alarm reposts until something
	 * removes the callback.
	 */
	Runnable addVibro = new Runnable() {

		@Override
		public void run() {
			
			delayTimer++;
			boolean keepAlarming = true;
			
			// Vibration and the fallback clip need checkCallState 0 and an unfinished timer, but
			// delayTimer advances regardless, so the limit counts elapsed seconds.
			if(bf.checkCallState() == 0 && !isFinished){
				if (isVibrate) {
					vibrate(delayTimer);
				}
				// isCrashed means the looping player could not be set up, so the one-shot
				// asset player stands in, with or without vibration. playAsset ignores calls
				// while a clip is still playing.
				if(isCrashed){
					if(!isMute && bf.checkCallState() == 0){
						playAsset("sounds/alarm_001.mp3");
					}
				}	
			}
			
			if(isShort){
			
				Debug.i("CustomTimer: " + id, "ALARM is SHORT");
				
				if (delayTimer >= delayTimerLimit && _repeat<Settings._timersRepeatLimit && isAutoContinue) {
					releasPlayer();
					dismisAlertDialog();
					addAditionalTime();
					release();
					_repeat++;
					handler.removeCallbacks(addVibro);
					// Clearing keepAlarming is what ends the loop: removeCallbacks only drops
					// queued runs, and the repost below would otherwise schedule a new one.
					keepAlarming=false;
					delayTimer = 0;
				}else if( (_repeat >= Settings._timersRepeatLimit && delayTimer >= delayTimerLimit) || (!isAutoContinue && delayTimer >= delayTimerLimit )){
					release();
					_repeat = 0;
					releasPlayer();
					handler.removeCallbacks(addVibro);
					isCrashed = false;
					delayTimer = 0;
					keepAlarming=false;
				}	
			}else{
				Debug.i("CustomTimer: " + id, "ALARM FOREVER");
			}
			
			if(keepAlarming)handler.postDelayed(addVibro, 1000);
		}
	};
	
	/**
	 * Vibrates on even counts only, so every other second, for 100 − nextInt(1000) + 1000 ms, i.e.
	 * 101 to 1100 ms; nextInt 400 gives 700 ms.
	 */
	public void vibrate(int i)
	{
		if ((i & 1) == 0) {
			Random r  = new Random();
			int max = 1000;
			int min = 100;
			int v_time = min - r.nextInt(max) + max;
			vibroHandler(v_time);
		}
	}
	
	/**
	 * Nothing happens when the system returns no vibrator service.
	 */
	public void vibroHandler(long v_time){
		Vibrator v = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) {
			v.vibrate(v_time);
		}
	}

	/**
	 * Stops and resets the looping player so the next alarm can set a new data source on it.
	 * Clearing isCrashed also stops addVibro replaying the fallback clip; vibration continues.
	 */
	public void mute() {
		isCrashed = false;
		Debug.i("CustomTimer_" + id, "mute timer ");
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.reset();
		}
	}

	/**
	 * Binds the row views and click handlers only when a click listener is set; otherwise it logs
	 * and returns the view untouched. Texts come from the current name, leftTime and state, so it
	 * can run at any point in the timer's life.
	 */
	public View bindTemplate(View v) {
		if (isClickListening) {
			
			cancel_timer = (ImageView) v.findViewById(R.id.button_cancel_timer);
			pause_timer = (ImageView) v.findViewById(R.id.button_pause_timer);
			add_time = (ImageView) v.findViewById(R.id.button_add_time_to_timer);
			alarm_indicator = (ImageView) v.findViewById(R.id.indicator_timer_alarm);
			vibro_indicator = (ImageView) v.findViewById(R.id.indicator_timer_vibro);
			close_timer = (ImageView) v.findViewById(R.id.button_close_timer);
			timer_title = (TextView) v.findViewById(R.id.timer_name);
			timer_hour = (TextView) v.findViewById(R.id.digit_hour);
			timer_min = (TextView) v.findViewById(R.id.digit_min);
			timer_delim = (TextView) v.findViewById(R.id.digit_delim);
			timer_state = (TextView) v.findViewById(R.id.timer_state_indicator);
			aditional_time_indicator = (TextView) v.findViewById(R.id.indicator_timer_aditional_t);
			
			TextView short_indicator = (TextView) v.findViewById(R.id.indicator_timer_is_short);
			short_indicator.setTextColor(context.getResources().getColor(R.color.white));
			
			// Over 1000 shows infinity; otherwise the count with a "c" suffix, e.g. 30 gives
			// "30c".
			if(delayTimerLimit>1000){
				short_indicator.setText("∞");
			}else{
				short_indicator.setText(""+delayTimerLimit+"c");
			}
			
			timer_title.setText(name);
			timer_hour.setText(formatTime(leftTime, TIMER_TIME_FORMAT_HOUR));
			timer_min.setText(formatTime(leftTime, TIMER_TIME_FORMAT_MINUTE));
			timer_state.setText(getTimerStatus());
			
			close_timer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onRemoveTimer();
				}

			});

			if(!isAlarmed)
				alarm_indicator.setImageResource(R.drawable.indicator_alarm_disable);
			
			if(!isVibrate)
				vibro_indicator.setImageResource(R.drawable.indicator_vibro_disabled);
			
			cancel_timer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickOnCancel();
				}

			});

			pause_timer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickOnPause();
				}

			});

			add_time.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickOnEditTimer();
				}
			});
		} else {
			Debug.e("CustomTimer_" + id, "Error! Template not set!");
		}
		return v;
	}

	// Запустить таймер
	public void startTimer() {

		Debug.i("CustomTimer", "start");
		
		// Starts the countdown, then onStarting sets the state, tells the listener and plays the
		// start sound; the service countdown is released because it runs only while paused.
		_timer.start();
		
		Debug.i("CustomTimer", "onStarting");
		onStarting();

		Debug.i("CustomTimer", "releasServiceTimer");
		clock.releasServiceTimer();
		
		Debug.i("CustomTimer", "detectDelayPos");
		// Finds the index of delayTimerLimit in timers_times_vales; delayLimitPos keeps its old
		// value when no entry matches.
		detectDelayPos();
		
		Debug.i("CustomTimer", "TIMER IS STARTING");

	}

	// Приостановить таймер
	public void pauseTimer() {
		// Releases the main countdown; leftTime keeps the last tick value, which continueTimer
		// restarts from.
		clock.releasTimer();
		onPaused();
		Debug.i("CustomTimer_" + id, "click on pased");
	}

	// и продолжить
	public void continueTimer() {
		try {
			if (leftTime < 5) { // если осталось меньше 5 мс отменить таймер
				cancelTimer();
			} else {
				// Clears every end flag so a canceled or finished timer can resume from leftTime.
				isCanceled = false;
				isFinished = false;
				isPaused = false;
				isHidedButtons = false;
				// Restores the tick interval, which cancelTimer and onDialogClickFinish set to 0.
				countDownInterval = 1000;
				
				setTimerState(STATE_IS_START);
				
				clock.releasServiceTimer();
				
				// A new countdown replaces the released one rather than reusing it.
				_timer = clock.restartTimer(leftTime, countDownInterval);
				_timer.start();
				
				
				releasPlayer();
				release();
				onRestartTimer();
				Debug.i("CustomTimer", "continueTimer");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set while a clip plays and cleared on completion or error, so overlapping playAsset requests
	 * on this timer are dropped, not queued.
	 */
	private boolean isPlaing = false;
	
	public void playAsset(String file)
	{
		try {
			if(!isPlaing){
				isPlaing = true;
				Debug.e("Player", "Play");
				// This local player shadows the mPlayer field, so releasPlayer and mute never stop
				// these clips.
				MediaPlayer mPlayer = new MediaPlayer();
				AssetFileDescriptor fd = context.getAssets().openFd(file);
				mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
						fd.getLength());
				fd.close();
				mPlayer.prepare();
				mPlayer.setVolume(3.0f, 3.0f);
				mPlayer.setLooping(false);
				mPlayer.start();
				
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						isPlaing = false;
						mp.release();
					}
				});
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			isPlaing = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			isPlaing = false;
		} catch (IOException e) {
			e.printStackTrace();
			isPlaing = false;
		}
	}
	
	/**
	 * Removes this timer's alarm row from the shared root and finishes the alarm activity when no
	 * rows remain. Needs both setRootAlarmView and setAlarmTemplate; otherwise only isInAlarmList
	 * is cleared.
	 */
	public void dismisAlertDialog()
	{
		isInAlarmList = false;
		if(isRootViewSet && isAlarmTemplateSet){
			if(__root!=null && __alarmTemplate != null){
				__root.removeView(__alarmTemplate);
				if(__root.getChildCount()>0){
					__root.invalidate();
				}else{
					if(alarminActivity!=null)alarminActivity.finish();
				}
			}
		}
	}

	/**
	 * Stops both countdowns, the alarm step, the wake lock and the sound, and zeroes leftTime
	 * before onStoped sets CANCELED and notifies.
	 */
	public void cancelTimer() {
		clock.releasTimer();
		clock.releasServiceTimer();
		handler.removeCallbacks(addVibro);
		release();
		releasPlayer();
		leftTime = 0;
		// Must be set before onStoped, which dims the buttons only when it is true.
		isCanceled = true;
		countDownInterval = 0;
		onStoped();
	}

	private void onStarting() {
		
		setTimerState(STATE_IS_START);
		
		if (isListening) {
			tListener.onTStart(this);
		}

		// Goes through playAsset, so it is dropped if another clip of this timer is still playing.
		playAsset("sounds/sound_000.mp3");
	}

	/**
	 * After notifying, restarts the service countdown so the widget keeps blinking the paused
	 * digits each second; a new one is built only when _sTimer is null.
	 */
	private void onPaused() {
		
		setTimerState(STATE_IS_PAUSED);
		
		isPaused = true;
		
		if (isListening)
		{
			tListener.onTPaused(leftTime, this);
		}
		
		if(isWidget)updateWidget(widgetId);
		
		if(_sTimer!=null){
			clock.releasServiceTimer();
			_sTimer = clock.restartServiceTimer(19999999999999l, 1000);
		}else{
			
			_sTimer = clock.createServiceTimer(new TimerActions() {
				
				@Override
				public void onTick(long leftTime) {
					_sTimerTime = leftTime;
					if(isWidget)updateWidget(widgetId);
				}
				
				@Override
				public void onFinish() {
					
				}
			},Long.MAX_VALUE, 1000);
		}
		
		_sTimer.start();
	}
	
	/*
	 * Action Handler
	 */

	private void onStartAditionalTime() {
		
		setTimerState(STATE_IS_CONTINUED);
		if (isListening) {
			tListener.onTStartAditionalTime(aditionalTime, this);
		}
		if (isTemplated) {
			// Shows the total extra minutes including this extension, since _repeat is incremented
			// only afterwards: first extension 600000 × 1 gives "+10", second 600000 × 2 gives
			// "+20".
			aditional_time_indicator.setText("+"
					+ formatTime(aditionalTime*(_repeat+1), TIMER_TIME_FORMAT_MINUTE));
			template.invalidate();
		}

	}

	/**
	 * The alarm is scheduled before the listener hears of the finish, so listener code runs with
	 * sound and addVibro already under way.
	 */
	private void onFinishing() {
		
		setTimerState(STATE_IS_END);
		
		if (isAlarmed) {
			alarm();
		}
		
		if (isListening) {
			tListener.onTFinish(this);
		}
	}

	private void onStoped() {
		
		setTimerState(STATE_IS_CANCELED);
		
		if (isListening) {
			tListener.onTStop(this);
		}

		// The widget sees the CANCELED label on this redraw, while isHidedButtons is set only by
		// the hideButtons call below, so it is dimmed on the next update.
		if(isWidget)updateWidget(widgetId);
		
		if(isCanceled){
			hideButtons(true);
		}
	}

	/**
	 * Row updates need a click listener and a bound view; the widget is redrawn on every tick.
	 */
	private void onTicking() {
		
		if (isListening) {
			tListener.onTTick(leftTime, this);
		}
		
		if (isClickListening) {
			animateDelim();
			if (isTemplated) {
				template.invalidate();
			}
		}
		if(isWidget)updateWidget(widgetId);
		
	}

	/**
	 * Stops and resets only the looping player; the one-shot clips from alarm and playAsset keep
	 * going.
	 */
	private void releasPlayer() {
		Debug.e("releasPlayer", "Stop");
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.reset();
		}
	}

	/*
	 * Wake lock
	 */

	public void acquire() {
		// Any lock still in the static field is released first, so at most one is held through it.
		if (null != wakeLock) {
			release();
		}

		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on; ON_AFTER_RELEASE keeps it
		// lit briefly after release.
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "TempWakeLock");
		wakeLock.acquire();
	}

	/*
	 * Click Listener
	 */

	public void clickOnCancel() {
		// Each click handler only forwards this timer's id to the click listener; the timer
		// changes no state here.
		if (isClickListening) {
			tcListener.onClickCancel(id, this);
		}
	}

	/**
	 * Chooses pause or continue from isPaused and swaps the icon at once; isPaused itself changes
	 * only in onPaused and continueTimer.
	 */
	public void clickOnPause() {
		if (isClickListening) {
			if (!isPaused) {
				tcListener.onClickPused(id, this);
				pause_timer.setImageDrawable(context.getResources().getDrawable(R.drawable.button_play));
			} else {
				tcListener.onClickContinue(id, this);
				pause_timer.setImageDrawable(context.getResources().getDrawable(R.drawable.button_pause));
			}

		}
	}

	public void clickOnEditTimer() {
		if (isClickListening) {
			tcListener.onClickEditTimer(id, this);
		}
	}
	
	public void onRemoveTimer(){
		if (isClickListening) {
			tcListener.onRemoveTimer(id, this);
		}
	}
	
	
	/**
	 * Restores the active stop and pause icons on a bound row, undoing the dimming of a canceled
	 * timer.
	 */
	public void onRestartTimer() {
		
		setTimerState(STATE_IS_START);
		
		if (isListening) {
			tListener.onTReStart(leftTime, this);
		}
		
		if (isTemplated) {
			pause_timer.setImageDrawable(context.getResources().getDrawable(R.drawable.button_pause));
			cancel_timer.setImageDrawable(context.getResources().getDrawable(R.drawable.button_stop));
			isHidedButtons = false;
		}
		
	}

	/**
	 * Releases the shared static lock whichever timer took it, and clears the field so acquire
	 * starts fresh.
	 */
	public void release() {
		if (null != wakeLock && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/**
	 * The sound stops and the dialog closes before the extension starts. addAditionalTime runs
	 * before the increment below, so its indicator counts this extension as _repeat+1.
	 */
	public void onDialogClickContinue() {
		// The sound stops before the dialog closes, and _repeat is incremented after
		// addAditionalTime, matching the indicator count described there.
		releasPlayer();
		dismisAlertDialog();
		addAditionalTime();
		release();
		_repeat++;
		handler.removeCallbacks(addVibro);
		delayTimer = 0;
		isCrashed = false;
		Debug.i("CustomTimer_" + id, "Click on continue timer ");
	}
	
	/**
	 * Ends the alarm for good: isFinished blocks addVibro's vibration and the loop's start, state
	 * becomes END, and a notification posted under this timer's id is cancelled. The end sound
	 * plays last through playAsset.
	 */
	public void onDialogClickFinish(){
		release();
		isFinished = true;
		Debug.i("CustomTimer_" + id, "Click on Finish");
		setTimerState(STATE_IS_END);
		leftTime = 0;
		delayTimer = 0;
		isCrashed = false;
		countDownInterval = 0;
		releasPlayer();
		handler.removeCallbacks(addVibro);
		if (isClickListening) {
			tcListener.onClickFinish(id, this);
		}
		if (isNotification) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancel(id);
			}
		}
		
		playAsset("sounds/sound_001.mp3");
	}
	
	/**
	 * A previously attached widget gets the idle look before the new id is taken;
	 * hideButtons(false) then restores normal icons.
	 */
	public void setWidget(int widget){
		if(isWidget)resetWidget(widgetId);
		Debug.i("CustomTimer: " + id, "Taked widget id: "+widget);
		widgetId = widget;
		isWidget = true;
		hideButtons(false);
	}
	
	/**
	 * Rebuilds the whole widget layout from current fields on each call, since a RemoteViews
	 * starts empty. It runs on each main tick, each service tick while paused, and on pause,
	 * cancel and some toggles; negative ids only log.
	 */
	public void updateWidget(int wId){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if(wId > -1){
			
			int secondTimer = Integer.parseInt(formatTime(leftTime, TIMER_TIME_FORMAT_SECONDS));
			
			String hour = formatTime(leftTime, TIMER_TIME_FORMAT_HOUR);
			String min = formatTime(leftTime, TIMER_TIME_FORMAT_MINUTE);
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_timer_layout);
			remoteViews.setTextViewText(R.id.digit_hour, hour);
			remoteViews.setTextViewText(R.id.digit_min, min);
			
			if(isPaused){
				remoteViews.setImageViewResource(R.id.button_pause_timer, R.drawable.button_play);
				remoteViews.setTextViewText(R.id.timer_name, ""+getTimerStatus());
			}else if(current_state == STATE_IS_CANCELED){
				remoteViews.setTextViewText(R.id.timer_name, ""+getTimerStatus());
			}else{
				remoteViews.setImageViewResource(R.id.button_pause_timer, R.drawable.button_pause);
				remoteViews.setTextViewText(R.id.timer_name, name);
			}
			
			if ((secondTimer & 1) == 0) 
				remoteViews.setViewVisibility(R.id.digit_delim, View.INVISIBLE);
			else 
				remoteViews.setViewVisibility(R.id.digit_delim, View.VISIBLE);
			
			if(!isVibrate)
				remoteViews.setImageViewResource(R.id.indicator_timer_vibro, R.drawable.indicator_vibro_disabled);
			else
				remoteViews.setImageViewResource(R.id.indicator_timer_vibro, R.drawable.indicator_vibro_enabled);
			
			if(isMute)
				remoteViews.setImageViewResource(R.id.indicator_timer_alarm, R.drawable.indicator_alarm_disable);
			else
				remoteViews.setImageViewResource(R.id.indicator_timer_alarm, R.drawable.indicator_alarm_enable);
			
			// Shows aditionalTime × _repeat, read after the increment, so two extensions of 600000
			// ms show "+20"; with _repeat 0 it shows one extension.
			if(current_state == STATE_IS_CONTINUED){
				long ad = aditionalTime;
				if(_repeat>0)ad*=_repeat;
				remoteViews.setTextViewText(R.id.indicator_timer_aditional_time,
						"+" + formatTime(ad, TIMER_TIME_FORMAT_MINUTE));
				remoteViews.setViewVisibility(R.id.indicator_timer_aditional_time,
						View.VISIBLE);
			}
			
			if(!isShort){
				remoteViews.setTextViewText(R.id.indicator_timer_is_short,"∞");
				remoteViews.setViewVisibility(R.id.indicator_timer_is_short,
						View.INVISIBLE);
			}else{
				remoteViews.setViewVisibility(R.id.indicator_timer_is_short,
						View.VISIBLE);
				remoteViews.setTextViewText(R.id.indicator_timer_is_short,""+delayTimerLimit+"c");
			}
			
			// While paused the colon stays shown and the hour and minute digits blink instead,
			// timed by the service countdown's seconds.
			if(isPaused){
				int s = Integer.parseInt(formatTime(_sTimerTime, TIMER_TIME_FORMAT_SECONDS));
				remoteViews.setViewVisibility(R.id.digit_delim, View.VISIBLE);
				if( (s & 1) == 0 ){
					remoteViews.setViewVisibility(R.id.digit_hour, View.INVISIBLE);
					remoteViews.setViewVisibility(R.id.digit_min, View.INVISIBLE);
				}else{
					remoteViews.setViewVisibility(R.id.digit_hour, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.digit_min, View.VISIBLE);
				}		
				Debug.w(TAG, "PAUSE!!!!");
			}else{
				remoteViews.setViewVisibility(R.id.digit_hour, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.digit_min, View.VISIBLE);
			}
			
			// Dark icons and grey digits are drawn while isHidedButtons is set.
			if(isHidedButtons){
				remoteViews.setImageViewResource(R.id.button_cancel_timer, R.drawable.button_stop_dark);
				remoteViews.setImageViewResource(R.id.button_pause_timer, R.drawable.button_play_dark);
				remoteViews.setTextColor(R.id.digit_hour, context.getResources().getColor(R.color.gray));
				remoteViews.setTextColor(R.id.digit_min, context.getResources().getColor(R.color.gray));
			}else{
				remoteViews.setImageViewResource(R.id.button_cancel_timer, R.drawable.button_stop);
				remoteViews.setTextColor(R.id.digit_hour, context.getResources().getColor(R.color.white));
				remoteViews.setTextColor(R.id.digit_min, context.getResources().getColor(R.color.white));
			}
			
			// Tapping the state indicator broadcasts an APPWIDGET_UPDATE to WidgetTimer carrying
			// only this widget's id.
			Intent bIntent =  new  Intent (context, WidgetTimer. class );
			bIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
			bIntent.putExtra("appWidgetIds", new int[]{wId});
			PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, bIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.timer_state_indicator, mPendingIntent);
			WidgetTimer.setButtons(context, remoteViews, wId);
			
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
			Debug.i("CustomTimer", " widget "+wId+" updated");
		}else{
			Debug.e("CustomTimer Widget", "null");
		}
	}
	
	public int getWidgetId(){
		if(isWidget)return widgetId;
		return -1;
	}

	/**
	 * Dark icons are drawn only when hiding is requested and the timer is canceled; any other call
	 * shows the normal stop and play icons. Without a template only the flag changes, which
	 * updateWidget reads on its next redraw.
	 */
	public void hideButtons(boolean b){
		
		isHidedButtons = b;
		
		if(isTemplated){
			Debug.i("CustomTimer_" + id, "template is founded");
			if(b && isCanceled){
				Debug.i("CustomTimer_" + id, "hiding elements");
				cancel_timer.setImageDrawable(context.getResources().getDrawable(R.drawable.button_stop_dark));
				pause_timer.setImageDrawable(context.getResources().getDrawable(R.drawable.button_play_dark));
				template.invalidate();
			}else{
				Debug.i("CustomTimer_" + id, "Showing elements");
				cancel_timer.setImageDrawable(context.getResources().getDrawable(R.drawable.button_stop));
				pause_timer.setImageDrawable(context.getResources().getDrawable(R.drawable.button_play));
				template.invalidate();
			}
		}else{
			Debug.w("CustomTimer_" + id, "isTemplated: "+isTemplated);
		}
	}
	
	public Context getContext(){
		return context;
	}

	/**
	 * Parses each array entry as an integer, so a non-numeric entry throws here.
	 */
	private void detectDelayPos(){
		String _timers_time_values[] = context.getResources().getStringArray(R.array.timers_times_vales);
		for(int i=0;i<_timers_time_values.length;i++){
			if(Integer.parseInt(_timers_time_values[i])==delayTimerLimit){
				delayLimitPos = i;
				break;
			}
		}
	}
	
	/**
	 * Re-runs the three indicator setters so a newly set template shows the current mute, short
	 * and vibrate flags.
	 */
	public void prepareTemplate(){
		if(isTemplated){
			setIsMute(isMute);
			setIsShort(isShort);
			setIsVibrate(isVibrate);
		}
	}
	
	/**
	 * Draws the idle widget look: formatTime(1) gives "00" fields, indicators disabled, buttons
	 * and digits dark.
	 */
	public void resetWidget(int id){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		if(id > -1){
			String hour = formatTime(1, TIMER_TIME_FORMAT_HOUR);
			String min = formatTime(1, TIMER_TIME_FORMAT_MINUTE);
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_timer_layout);
			remoteViews.setTextViewText(R.id.digit_hour, hour);
			remoteViews.setTextViewText(R.id.digit_min, min);
			remoteViews.setTextViewText(R.id.timer_name, "???\u00b0?????\u00b5?? ???\u00b5 ?????\u201a?\u00b0???????\u00bb?\u00b5??");
			remoteViews.setImageViewResource(R.id.indicator_timer_vibro, R.drawable.indicator_vibro_disabled);
			remoteViews.setImageViewResource(R.id.indicator_timer_alarm, R.drawable.indicator_alarm_disable);
			remoteViews.setTextColor(R.id.indicator_timer_is_short, context.getResources().getColor(R.color.gray));
			remoteViews.setViewVisibility(R.id.digit_hour, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.digit_min, View.VISIBLE);
			
			
			remoteViews.setImageViewResource(R.id.button_cancel_timer, R.drawable.button_stop_dark);
			remoteViews.setImageViewResource(R.id.button_pause_timer, R.drawable.button_play_dark);
			remoteViews.setTextColor(R.id.digit_hour, context.getResources().getColor(R.color.gray));
			remoteViews.setTextColor(R.id.digit_min, context.getResources().getColor(R.color.gray));
			
			Intent bIntent =  new  Intent (context, WidgetTimer. class );
			bIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
			bIntent.putExtra("appWidgetIds", new int[]{id});
			PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, bIntent, PendingIntent. FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.timer_state_indicator, mPendingIntent);
			WidgetTimer.setButtons(context, remoteViews, id);

			
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
			
			Debug.i("CustomTimer_" + this.id, " widget " + id + " updated");
		}else{
			Debug.w("CustomTimer_" + this.id, "No widget to update");
		}
	}
	
	/**
	 * A delay over 100 clears the short flag, which removes addVibro's stop limit; this method
	 * never sets the flag back. On a bound row, 30 shows "30c" and stays short, while 5000 shows
	 * infinity.
	 */
	public void setAlarmDelay(int delay)
	{
		delayTimerLimit = delay;
		if(delay>100){
			setIsShort(false);
		}
		
		if(isTemplated){
			TextView indicatorIsShort = (TextView) template.findViewById(R.id.indicator_timer_is_short);
			indicatorIsShort.setTextColor(context.getResources().getColor(R.color.white));
			if(delayTimerLimit<=1000){
				indicatorIsShort.setText(delay+"c");
			}else{
				indicatorIsShort.setText("∞");
			}
		}
		
	}
	
	/**
	 * One of the two calls dismisAlertDialog needs before it removes anything.
	 */
	public void setAlarmTemplate(View v,Activity a)
	{
		__alarmTemplate = v;
		alarminActivity = a;
		isAlarmTemplateSet = true;
	}
	
	/**
	 * detectDelayPos overwrites this on start when a matching entry exists.
	 */
	public void setDelayLimitPos(int pos){
		delayLimitPos = pos;
	}
	
	public int getDelayLimitPos(){
		return delayLimitPos;
	}
	
	private boolean isRootViewSet = false;
	
	/**
	 * The other call dismisAlertDialog needs; several timers may share this root, which is why the
	 * activity closes only when it has no children left.
	 */
	public void setRootAlarmView(LinearLayout v){
		__root = v;
		isRootViewSet = true;
	}

}
