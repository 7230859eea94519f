/*
 * Runs a screen that lists countdown timers held by LegkogotovitService and lets the user create,
 * edit, pause, continue, cancel and remove them. onCreate starts the service, and onStart binds to
 * it. When the connection arrives, updateTimers copies the service's TimersController into the
 * TimersAdapter, schedules periodic adapter refreshes and calls parseTimers to rebuild one view
 * per timer with click handlers. New timers come from the dialog wired in bindButtons; when
 * launched from a widget, the screen returns the new timer's id as its result and closes. onStop
 * unbinds, and onDestroy stops the refresh tasks.
 */
package com.alpha.legkogotovit.timer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.alpha.legkogotovit.LegkogotovitService;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.help.HelpController;
import com.alpha.legkogotovit.menu.MainMenu;
import com.alpha.legkogotovit.menu.MainMenuOnClickListener;
import com.alpha.legkogotovit.menu.MainMenuOnResourcesChangeListener;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.GoogleTrackerHelper;

import java.util.TimerTask;

/**
 * Implements MainMenuOnClickListener so the slide-out menu built in createMainMenu reports its
 * clicks, opens, closes and back presses to this activity.
 */
public class TimersActivity extends Activity implements MainMenuOnClickListener {
    /**
     * Runs the TimerTasks created in updateTimers on its own background thread; it is cancelled
     * only in onDestroy.
     */
    private java.util.Timer mTimer;
    private TimerTask scanTask;
    /**
     * Created on the main thread, so Runnables posted to it from mTimer's thread run where views
     * and the adapter may be touched.
     */
    private final Handler handler = new Handler();
    private LinearLayout timersList;
    private TimersAdapter tAdapter;
    /**
     * Set only in onServiceConnected; every use below is guarded by bound or sits on a path
     * reached after connection.
     */
    private LegkogotovitService lService;
    private View contentV;
    private MainMenuOnResourcesChangeListener mMenuOnResourcesChangeListener;
    private HelpController hController;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; updateTimers, timer
     * creation and the cancel dialogs do nothing while it is false.
     */
    private boolean bound = false;
    private Intent intent;
    private ServiceConnection mConnection;
    /**
     * Built once by the first addTimer call and then reused, so its buttons are wired only once.
     */
    private Dialog timerDialog = null;
    private BaseFuncExtended bf;
    private boolean ttsStatus = false;
    private SharedPreferences prefs = null;
    private GoogleTrackerHelper GTH;
    private boolean debug = false;
    /**
     * Set when the launch intent carries "is_widget"; after a timer is created, the screen then
     * returns a result and finishes instead of staying open.
     */
    private boolean isWidget = false;
    private String TAG = "TimersActivity";
    private MainMenu mMenu;

    private static final String[] TIMER_ACTIONS = new String[]{
            "cancel", "pause", "begin", "open_t_list"
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentV = LayoutInflater.from(this).inflate(R.layout.activity_timers, null);
        setContentView(contentV);
        timersList = (LinearLayout) findViewById(R.id.timers_list);
        bf = new BaseFuncExtended(this);
        GTH = new GoogleTrackerHelper(this);
        GTH.view("/TimerActivity");
        hController = new HelpController(bf, contentV);
        // One intent serves both startService here and bindService in onStart. The started state
        // keeps the service alive after onStop unbinds.
        intent = new Intent(this, LegkogotovitService.class);
        Debug.i(TAG, "Start service");
        startService(intent);
        tAdapter = new TimersAdapter(this);
        mTimer = new java.util.Timer();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the presence of the extra matters; its value is never read.
        if (getIntent().hasExtra("is_widget")) {
            isWidget = true;
        }
        createMainMenu();
        mConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
            }

            // Sets bound before calling updateTimers, because updateTimers returns without work
            // while bound is false.
            public void onServiceConnected(ComponentName name, IBinder service) {
                lService = ((LegkogotovitService.ServiceLegkogotovitBinder) service).getService();
                bound = true;
                updateTimers();
                // Copies the stored TTS preference into the service on each connection; a missing
                // preference counts as false.
                if (prefs != null) {
                    if (prefs.getBoolean(getString(R.string.tts), false))
                        lService.setTtsStatus(true);
                    else
                        lService.setTtsStatus(false);
                }

            }
        };
        // Runs before any service connection exists, so it shows only what the new adapter holds.
        // The service's timers appear later, through updateTimers in onServiceConnected.
        parseTimers();
    }


    @Override protected void onRestart() {
        // The tracker helper is replaced on every restart and resume, not just built once in
        // onCreate.
        GTH = new GoogleTrackerHelper(this);
        super.onRestart();
    }

    @Override protected void onResume() {
        if (hController.isEnabled())
            hController.refresh();
        if (bf != null)
            bf.onResume();
        GTH = new GoogleTrackerHelper(this);
        // Re-reads preferences on every resume, so a keep-screen-on change made in the preference
        // screen takes effect on return.
        checkBaseParams();
        super.onResume();
    }

    @Override protected void onStart() {
        // Paired with the unbind in onStop, so the connection is live only while the activity is
        // visible.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override protected void onStop() {
        if (bf != null)
            bf.onPause();
        super.onStop();
        // Android does not call onServiceDisconnected after a deliberate unbind, so bound is
        // cleared by hand here.
        if (bound) {
            unbindService(mConnection);
            bound = false;
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait leave the menu scaling as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMenu.scaleParent(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mMenu.scaleParent(false);

        }
    }

    private void createMainMenu() {
        mMenu = new MainMenu(this);
        mMenu.setFlag("offlineRecipe");
        // bf.getMenu supplies the menu items, and the flag string set above is passed along with
        // it.
        mMenu.setAdapter(bf.getMenu(5, "offlineRecipe"));
        mMenu.setParentView(contentV);
        // After this call, menu item clicks reach MainMenuOnClickItem below.
        mMenu.setOnClickListener(this);
        mMenu.init();
        mMenu.buildTitle(this, R.string.title_activity_timers);
        mMenu.setIsTouched(false);
        mMenu.setEnabled(true);
        mMenuOnResourcesChangeListener = mMenu.getOnResorcesChangeListener();
    }

    /**
     * Rebuilds the container from scratch: all child views are removed, then each adapter item
     * gets a fresh click listener and its template view is added back in adapter order.
     */
    public void parseTimers() {
        int count = tAdapter.getCount();
        Log.e("Count", "" + count);
        timersList.removeAllViews();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                Log.e("i", "" + i);
                CustomTimer t = tAdapter.getItem(i);
                // Captured because inside the anonymous listener, this refers to the listener, and
                // AlertDialog.Builder needs the activity as its context.
                final Activity activity = this;
                t.setOnTimerClickListener(new CustomTimerOnClickListener() {
                    @Override public void onClickPused(final int id, CustomTimer timer) {
                        timer.pauseTimer();
                        Debug.i("Timer_" + timer.getTimerId(), "Paused");
                    }

                    // Opens the edit form. The checkboxes and spinner write to the timer as soon
                    // as they change, so the stop button only closes the form and does not undo
                    // them. The name and any added time apply only on save.
                    @Override public void onClickEditTimer(final int id, final CustomTimer timer) {
                        // Snapshot of the remaining time when the form opens. On save, the added
                        // time is counted from this value, not from the time left at the moment of
                        // saving.
                        final long leftTime = timer.getLeftTime();
                        final Dialog d = bf.showAlert(R.layout.form_edit_timer, "Настройки таймера");
                        final EditText name = (EditText) d.findViewById(R.id.InputTimerName);
                        name.setText(timer.getTimerName());
                        Button startButton = (Button) d.findViewById(R.id.save_timer);
                        Button stopButton = (Button) d.findViewById(R.id.stop);
                        CheckBox vibro = (CheckBox) d.findViewById(R.id.checkBox_enable_vibro);
                        vibro.setChecked(timer.isVibrate());
                        CheckBox alarm = (CheckBox) d.findViewById(R.id.checkBox_enable_alarm);
                        alarm.setChecked(!timer.isMute());
                        CheckBox autoProlangation = (CheckBox) d.findViewById(R.id.timer_param_auto_prolangation);
                        autoProlangation.setChecked(timer.isAutoContinue());
                        final Spinner alarm_limit = (Spinner) d.findViewById(R.id.timer_param_alarm_limit);
                        // Restores the spinner position stored by setDelayLimitPos, so the form
                        // reopens on the limit chosen last time.
                        alarm_limit.setSelection(timer.getDelayLimitPos());
                        final TimePicker timerTime = (TimePicker) d.findViewById(R.id.timerTime);
                        timerTime.setIs24HourView(true);
                        // The picker starts at 0:00, so saving without touching it adds nothing.
                        // Picking 1:30 adds (60+30)*60*1000 = 5,400,000 ms.
                        timerTime.setCurrentHour(0);
                        timerTime.setCurrentMinute(0);
                        // Not cancelable, so the form closes only through its save or stop
                        // buttons.
                        d.setCancelable(false);
                        autoProlangation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                timer.setIsAutoContinue(isChecked);
                            }
                        });
                        alarm_limit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override public void onItemSelected(AdapterView<?> parent, View view,
                                    int position, long id) {
                                // The spinner position indexes the timers_times_vales array, and
                                // that entry parsed as an int becomes the alarm delay.
                                String[] spinnerData = bf.getStringArray(R.array.timers_times_vales);
                                timer.setAlarmDelay(bf.String2int(spinnerData[position]));
                                timer.setDelayLimitPos(position);
                            }

                            @Override public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        vibro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                timer.setIsVibrate(isChecked);
                            }
                        });
                        // The checkbox means the alarm is on, so its state is stored inverted as
                        // the mute flag.
                        alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                timer.setIsMute(!isChecked);
                            }
                        });
                        stopButton.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                d.dismiss();
                            }
                        });
                        startButton.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                // picked hours and minutes are added to the remaining time, in milliseconds
                                long aTime = (timerTime.getCurrentHour()*60+timerTime.getCurrentMinute())*60*1000;
                                // Pauses before replacing the remaining time and continues
                                // afterwards. A timer that was paused before editing is therefore
                                // running after save.
                                timer.pauseTimer();
                                timer.setLeftTime(leftTime+aTime);
                                timer.continueTimer();
                                timer.setTimerName(name.getText()+"");
                                d.dismiss();
                                // Redraws the clock so the new remaining time shows at once
                                // instead of waiting for the next tick.
                                timer.updateClock();
                            }
                        });
                    }

                    @Override public void onClickContinue(final int id, CustomTimer timer) {
                        timer.continueTimer();
                        Debug.i("Timer_" + timer.getTimerId(), "onClickContinue");
                    }

                    @Override public void onClickCancel(final int id, final CustomTimer timer) {
                        AlertDialog.Builder cancelTimerDialog = new AlertDialog.Builder(activity);
                        cancelTimerDialog.setTitle("Отменить таймер?");
                        // A null listener on "no" lets the dialog just close.
                        cancelTimerDialog.setNegativeButton(android.R.string.no, null);
                        cancelTimerDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                timer.cancelTimer();
                                Debug.i("Timer_" + timer.getTimerId(), "onClickCancel");
                            }
                        });
                        cancelTimerDialog.show();
                    }

                    @Override public void onClickFinish(final int id, CustomTimer customTimer) {

                    }

                    // Removal goes through the controller, stopping the timer there by id with the
                    // application context, and also cancels the timer object itself. updateTimers
                    // then rebuilds the list without it.
                    @Override public void onRemoveTimer(final int id, final CustomTimer timer) {
                        AlertDialog.Builder cancelTimerDialog = new AlertDialog.Builder(activity);
                        cancelTimerDialog.setTitle("Удалить таймер?");
                        cancelTimerDialog.setMessage("Таймер будет остановлен и удален");
                        cancelTimerDialog.setNegativeButton(android.R.string.no, null);
                        cancelTimerDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Debug.i("Timer_" + timer.getTimerId(), "onRemoveTimer");
                                TimersController tc = tAdapter.getController();
                                tc.cancelTimer(timer.getTimerId(), getApplicationContext());
                                timer.cancelTimer();
                                updateTimers();
                            }
                        });
                        cancelTimerDialog.show();
                    }
                }, this);
                // Each timer supplies its own view; the container holds these in the same order as
                // the adapter.
                timersList.addView(t.getTemplate());
            }
        }
        timersList.invalidate();
    }

    /**
     * Wires the creation dialog: the start button makes a timer through the service, the stop
     * button closes the dialog, and Enter in the name field acts as start.
     */
    public void bindButtons(Dialog d) {
        final EditText timerName = (EditText) d.findViewById(R.id.InputTimerName);
        final TimePicker timerTime = (TimePicker) d.findViewById(R.id.timerTime);
        final Button bt = (Button) d.findViewById(R.id.start);
        Button st = (Button) d.findViewById(R.id.stop);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    Debug.i("setOnClickListener", "CLICK!");
                    String name;
                    // A null text falls back to the name "1"; an empty but non-null text is kept
                    // as an empty name.
                    if (timerName.getText() != null)
                        name = timerName.getText().toString();
                    else
                        name = "1";
                    // Hours and minutes become milliseconds: 0:45 gives 45*60*1000 = 2,700,000 ms.
                    // The largest picker value, 23:59, gives 86,340,000, which still fits the int
                    // arithmetic used here.
                    long time = (timerTime.getCurrentHour() * 60 + timerTime.getCurrentMinute()) * 60 * 1000;
                    // A zero duration creates nothing and only speaks a prompt; the dialog stays
                    // open.
                    if (time > 0) {
                        // Without a service connection, the click is only logged and the dialog
                        // stays open.
                        if (!bound)
                            Debug.e(TAG, "SERVICE IS DOWN!");
                        else {
                            lService.CreateTimer("createTimer", name, time, bf.getUI());
                            Debug.i(TAG, "Dialog" + d.isShowing());
                            if (d.isShowing())
                                d.dismiss();
                            // Refreshes the list after creation so the new timer appears without
                            // waiting for another connection.
                            updateTimers();
                            if (isWidget) {
                                TimersController tController =  lService.getTimersController();
                                // Takes the newest timer to be the last index of the controller,
                                // so with three timers the new one is id 2.
                                int id = tController.getCountTimers() - 1;
                                if (tController != null) {
                                    // Opened by the service for a tapped widget with no timer:
                                    // no caller binds the result, so the new timer takes the widget here.
                                    if (getIntent().hasExtra("old_widget_id"))
                                        tController.getCountDownTimer(id).setWidget(getIntent().getIntExtra("old_widget_id", -1));
                                    bf.say("Таймер установлен");
                                    // The caller receives the new timer's index under "timer_id"
                                    // with RESULT_OK before the screen finishes.
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("timer_id", id);
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                }
                            }
                        }
                    } else
                        bf.say("Вы не установили время");
                } catch (Exception e) {
                    // Any failure in creation is logged and swallowed, so a bad click leaves the
                    // dialog open instead of ending the activity.
                    e.printStackTrace();
                    Debug.e("bindButtons", "" + e.getMessage());
                }
            }
        });
        st.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Closing needs a live service connection; while unbound, this button does
                // nothing.
                if (bound && d.isShowing())
                    d.dismiss();
            }
        });
        timerName.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // Consumes Enter on key-down so the field gets no newline and the start
                        // logic runs once.
                        bt.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Shows the creation dialog with a blank name and a 0:00 picker each time. Only the first call
     * builds it and wires its buttons; later calls reset and reshow the same instance.
     */
    public void addTimer() {
        GTH.action("Timer", "Click", "Add timer", 0);
        if (timerDialog == null) {
            timerDialog = bf.showAlert(R.layout.form_add_timers, "Создание таймера");
            TimePicker timerTime = (TimePicker) timerDialog.findViewById(R.id.timerTime);
            timerTime.setIs24HourView(true);
            timerTime.setCurrentHour(0);
            timerTime.setCurrentMinute(0);
            bindButtons(timerDialog);
        } else {
            TimePicker timerTime = (TimePicker) timerDialog.findViewById(R.id.timerTime);
            EditText tName = (EditText) timerDialog.findViewById(R.id.InputTimerName);
            if (tName != null) {
                tName.setText("");
            }
            timerTime.setCurrentHour(0);
            timerTime.setCurrentMinute(0);
            timerDialog.show();
        }
    }

    /**
     * Returning true with no items added leaves the options menu empty. The MENU key is handled in
     * onKeyDown instead.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Syncs the adapter with the service's controller, then rebuilds or clears the views and
     * toggles the empty-list message. Does nothing while unbound, and any exception is only
     * printed.
     */
    public void updateTimers() {
        try {
            if (bound) {
                TimersController tController = lService.getTimersController();
                tAdapter.setNewTimers(tController);
                tAdapter.notifyDataSetChanged();
                timersList.invalidate();
                if (tController.getCountTimers() > 0) {
                    // Each call with timers present schedules one more periodic task on mTimer,
                    // first after 2000 ms and then every 10000 ms. Earlier tasks keep running
                    // until onDestroy cancels the timer.
                    scanTask = new TimerTask() {
                        public void run() {
                            // TimerTask.run executes on mTimer's thread, so the adapter
                            // notification is posted to the main-thread handler.
                            handler.post(new Runnable() {
                                public void run() {
                                    tAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    };
                    mTimer.schedule(scanTask, 2000, 10000);
                    parseTimers();
                } else {
                    // With no timers, the container is emptied here directly, because parseTimers
                    // is not called on this branch.
                    timersList.removeAllViews();
                }
                View root = this.findViewById(R.id.RelativeLayout1);
                if (root != null && !root.equals(null)) {
                    // The empty message depends on the adapter's count just set from the
                    // controller, so zero timers shows the message and one or more hides it.
                    if (tAdapter.getCount() < 1) {
                        bf.showListEmpty(root, "У вас еще нет запущенных таймеров", false);
                    } else {
                        bf.hideListEmpty(root, false);
                    }
                }
                // Tells the help overlay that the timers screen is open; this is repeated on every
                // refresh while help is enabled.
                if (hController.isEnabled())
                    hController.listen(HelpController.EVENT_OPEN_TIMERS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getStackTrace();
        }
    }

    /**
     * After confirmation, stops every timer through the controller, clears the service's
     * notifications, then re-syncs and empties the list. Without a connection, no dialog is shown.
     */
    public void cancelAllTimers() {
        if (bound) {
            AlertDialog.Builder cancelTimerDialog = new AlertDialog.Builder(this);
            cancelTimerDialog.setTitle("Остановить все таймеры?");
            cancelTimerDialog.setNegativeButton(android.R.string.no, null);
            cancelTimerDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {

                        TimersController tc = tAdapter.getController();
                        tc.cancelAllTimers();
                        lService.cancelAllnotification();
                        updateTimers();
                        // Clears the container explicitly after updateTimers, so the list is empty
                        // even if the refresh failed.
                        timersList.removeAllViews();
                        timersList.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Debug.e("exit", "" + e.getMessage());
                    }
                }
            });

            cancelTimerDialog.show();
        }
    }

    /**
     * Passes the clicked view's id to the service as the timer id. Success and failure both
     * refresh the list; only the spoken message differs.
     */
    public void cancelTimer(final View view) {
        if (bound) {
            final AlertDialog.Builder cancelTimerDialog = new AlertDialog.Builder(this);
            cancelTimerDialog.setTitle("Остановить таймер?");
            cancelTimerDialog.setNegativeButton(android.R.string.no, null);
            cancelTimerDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        boolean cancelStatus = lService.cancelTimer(view.getId());
                        if (cancelStatus) {
                            bf.say("Таймер остановлен");
                            updateTimers();
                        } else {
                            bf.say("Ошибка остановки таймера");
                            updateTimers();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Debug.e("getItem", "" + e.getMessage());
                    }
                }
            });
            cancelTimerDialog.show();
        }
    }

    /**
     * Handles the screen's bottom and title buttons by comparing the clicked view's id with the
     * ids of the known buttons.
     */
    public void bottomMenuHandler(View v) {
        RelativeLayout root = (RelativeLayout) this.findViewById(R.id.titleBackground);
        ImageView addTimer = (ImageView) this.findViewById(R.id.button_add_timer);
        ImageView cancelAllTimers = (ImageView) this.findViewById(R.id.button_cancel_all_timers);
        ImageView home = (ImageView) this.findViewById(R.id.button_go_home);
        ImageView menuButton = (ImageView) root.findViewById(R.id.buttonMainMenu);
        // While the main menu is open, only the menu button responds, so taps on other buttons do
        // not act behind the menu.
        if (!mMenu.isOpened() || v.getId() == menuButton.getId()) {
            bf.hapticVibrate();
            if (v.getId() == addTimer.getId()) {
                addTimer();

            } else if (v.getId() == cancelAllTimers.getId()) {
                cancelAllTimers();

            } else if (v.getId() == menuButton.getId()) {
                showMainMenu();
            } else if (v.getId() == home.getId()) {
                finish();
                // Finishes with the rail animations, the same exit used by back.
                this.overridePendingTransition(R.anim.rail, R.anim.un_rail);
            }
        }
    }

    @Override public void onBackPressed() {
        // Back first closes an open menu; only a second back, with the menu closed, leaves the
        // screen.
        if (mMenu.isOpened()) {
            mMenu.toggleMainMenu();
        } else {
            finish();
            this.overridePendingTransition(R.anim.rail, R.anim.un_rail);
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the first back event is routed to onBackPressed; repeats from a held key fall
        // through to the framework handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            result = true;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // MENU toggles this screen's own slide-out menu and is consumed.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                mMenu.toggleMainMenu();
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }


    /**
     * The service is stopped only when the adapter holds no timers. Otherwise it keeps running
     * after the screen closes. The list's refresh tasks end with the screen.
     */
    @Override protected void onDestroy() {
        hController.onDestroy();
        // Cancels every refresh task scheduled by updateTimers, so none keep posting after the
        // screen is gone.
        mTimer.cancel();
        // The count is whatever the adapter last received from the controller in updateTimers.
        if (tAdapter.getCount() < 1)
            lService.stopSelf();
        super.onDestroy();
    }

    public void showMainMenu() {
        mMenu.toggleMainMenu();
    }

    /**
     * Applies the keep-screen-on preference to this window; a missing preference counts as off.
     */
    public void checkBaseParams() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(getString(R.string.pref_screen_on), false)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Menu item 5 is disabled while the flag is on and enabled while it is off, but only
            // once the menu reports it is templated.
            if (mMenu.isTemplated())
                mMenu.disableItem(5);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (mMenu.isTemplated())
                mMenu.enableItem(5);
        }
    }

    @Override public void MainMenuOnClickItem(int pos, MainMenu mainMenu, String flag) {
        // The menu is toggled closed before the action runs, so dialogs and new screens open with
        // the menu out of the way.
        showMainMenu();
        // Positions 21 and 22 map to add and cancel-all, and 8 to 11 to the shared preference,
        // feedback, about and exit actions. Any other position only closes the menu.
        if (pos == 21) {
            addTimer();
        } else if (pos == 22) {
            cancelAllTimers();
        } else if (pos == 8) {
            bf.preference();
        } else if (pos == 9) {
            bf.feadback();
        } else if (pos == 10) {
            bf.showAbout();
        } else if (pos == 11) {
            bf.exit();
        }
    }

    /**
     * Gives haptic feedback as soon as an item is pressed, before its click is handled.
     */
    @Override public void MainMenuOnPreClickItem(int id, MainMenu mainMenu, String flag) {
        bf.hapticVibrate();
    }

    @Override public void MainMenuOnClickShowMenu(MainMenu mainMenu, String flag) {

    }

    @Override public void MainMenuOnMainMenuClose(MainMenu mainMenu, String flag) {

    }

    @Override public void MainMenuOnMainMenuOpen(MainMenu mainMenu, String flag) {

    }

    /**
     * The menu's own back control follows the same path as the hardware back key.
     */
    @Override public void MainMenuOnClickBack(MainMenu mainMenu, String flag) {
        onBackPressed();
    }
}
