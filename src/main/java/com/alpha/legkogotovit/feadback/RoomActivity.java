/*
 * Shows one feedback room. It loads the room's first page of messages into a MessagesAdapter,
 * fetches newer messages on refresh, pages in older ones as the list is scrolled to its end, and
 * posts new messages. Every request is an asynchronous GET on the shared AsyncHttpClient: the
 * preloader overlay is shown before the request and hidden in onFinish. The room id and total
 * message count come from intent extras in onCreate and must be read before init starts the first
 * load. Each JSON reply is turned into five parallel arrays for the adapter. The adapter's lastId
 * drives refresh, and its row count gives the offset for the next history page.
 */
package com.alpha.legkogotovit.feadback;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.menu.MainMenu;
import com.alpha.legkogotovit.menu.MainMenuOnClickListener;
import com.alpha.legkogotovit.timer.TimersActivity;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.GoogleTrackerHelper;
import com.alpha.legkogotovit.tools.ServerResponseCodes;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomActivity extends Activity implements MainMenuOnClickListener {
	
	private View contentV;
	private MainMenu mMenu;
	private GoogleTrackerHelper GTH;
	private BaseFuncExtended bf;
	private ServerResponseCodes SRC;
	/**
	 * Page size, sent as the to parameter by both the first load and each history page.
	 */
	private int messagesLimit = 10;
	private int charCount = 0;
	private final Handler handler = new Handler();
	private SharedPreferences prefs = null;
	private AsyncHttpClient client;
	private MessagesAdapter mAdapter;
	private ListView rList;
	private int roomId;
	/**
	 * Total message count from the intent; history pages are requested only while the list holds
	 * fewer rows than this.
	 */
	private int totalMessagesCount = 0;
	/**
	 * Keeps a second history request from starting while one is in flight. loadMessagesHistory
	 * sets it, and it is cleared in that request's onFinish or when no request is made.
	 */
	private boolean loadingHistory = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentV = LayoutInflater.from(this).inflate(R.layout.activity_room, null);
		client = new InternetConnection().getInstance();
		setContentView(contentV);
		GTH = new GoogleTrackerHelper(this);
		bf = new BaseFuncExtended(this);
		SRC = new ServerResponseCodes(bf);
		if(bf != null) {
			showPreloader();
		}
		rList = (ListView) findViewById(android.R.id.list);
		// Both values come from the launching intent's extras, and getInt returns 0 for a key that
		// is missing.
		roomId = getIntent().getExtras().getInt("roomId");
		totalMessagesCount = getIntent().getExtras().getInt("count");
		// A user name is set up here, because sendMessage sends nothing unless the name is at
		// least 2 characters long.
		if (!bf.checkUserName()) {
			bf.setUserName();
		}
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onRestart() {
		GTH = new GoogleTrackerHelper(this);
		super.onRestart();
	}
	@Override
    protected void onResume() {
        GTH = new GoogleTrackerHelper(this);
        bf.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        bf.onPause();
        super.onPause();
    }

	public void init() {
		createMainMenu();
		initRoomsData();
	}
	
	private void initRoomsData() {
		// from=0 asks for the first page, messagesLimit messages long.
		String page = "http://www.recipes-app.example/get/api_v2/api.php?action=loadRoomsMessages"+"&pid="+roomId+"&from=0&to="+messagesLimit;
		page += bf.getAppVersionInParam();
		Debug.e("Begin", ""+page);
		client.get(page, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				Debug.w("GetRoomsMessagesResponse =>", ""+response);
					try {
						if(response != null) {
							// If the messages key is missing, a JSONException is thrown; the catch
							// below logs it and leaves the list unchanged.
							JSONArray messages = new JSONObject(response).getJSONArray("messages");
							int count = messages.length();
							// The arrays are sized from the JSON array so the five stay parallel.
							// An entry that is skipped leaves a null name at its index, and the
							// adapter draws an empty row there.
							int[] id = new int[count];
							int[] isReads = new int[count];
							String[] post = new String[count];
							String[] author = new String[count];
							String[] tdate = new String[count];
							JSONObject message;
							if (messages != null) { 
							   for (int i=0; i<count; i++) { 
								   message = messages.getJSONObject(i);
								   if (message != null) {
									   id[i] = message.getInt("id");
									   isReads[i] = message.getInt("is_read");
									   post[i] = message.getString("post");
									   author[i] = message.getString("name");
									   tdate[i] = message.getString("tdate");
								   }
							   }
							} 
							// A new adapter replaces any earlier one, so calling this again resets
							// the list to the first page.
							mAdapter =  new MessagesAdapter(getApplicationContext(),post,id,isReads, tdate, author);
							rList.setAdapter(mAdapter);
							rList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									Debug.w("Click", ""+view.getId());
								}
							});
							
							rList.setOnScrollListener(new AbsListView.OnScrollListener() {
								@Override
								public void onScrollStateChanged(AbsListView view, int scrollState) {
								}

								@Override
								public void onScroll(AbsListView view,
										int firstVisibleItem, int visibleItemCount,
										int totalItemCount) {
									// The loadingHistory flag keeps scroll callbacks from starting
									// overlapping history requests while a page is loading.
									if (!loadingHistory) {
										loadMessagesHistory(firstVisibleItem, totalItemCount, visibleItemCount);
									}
									 
								}
							});	
						}
					} catch (Exception e) {
						Debug.e("ParseMessages: ", ""+e.getMessage());
					}
						
			}
			
			@Override
			public void onFinish() {
				// onFinish runs after both success and failure, so the overlay is hidden either
				// way.
				hidePreloader();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				error.printStackTrace();
				hidePreloader();
			}

		});
	}
	
	public void refreshRoom() {
		if(bf != null) {
			showPreloader();
		}
		// Until a first load has filled the list there is nothing to add to: load the room.
		if (mAdapter == null) {
			initRoomsData();
			return;
		}

		// lastId comes from the last row the adapter drew and is still 0 if no row with an author
		// has been drawn.
		String page = "http://www.recipes-app.example/get/api_v2/api.php?action=refreshRoomMessages"+"&pid="+roomId+"&lastId="+mAdapter.getLastId();
		page += bf.getAppVersionInParam();
		Debug.e("Begin", ""+page);
		client.get(page, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				Debug.w("RefreshRoomsMessagesResponse =>", ""+response);
					try {
						if(response != null) {
							JSONArray messages = new JSONObject(response).getJSONArray("messages");
							int count = messages.length();
							int[] id = new int[count];
							int[] isReads = new int[count];
							String[] post = new String[count];
							String[] author = new String[count];
							String[] tdate = new String[count];
							JSONObject message;
							if (messages != null) { 
							   for (int i=0; i<count; i++) { 
								   message = messages.getJSONObject(i);
								   if (message != null) {
									   id[i] = message.getInt("id");
									   isReads[i] = message.getInt("is_read");
									   post[i] = message.getString("post");
									   author[i] = message.getString("name");
									   tdate[i] = message.getString("tdate");
								   }
							   }
							} 
							// The new messages are put at the top of the list, and
							// notifyDataSetChanged redraws it.
							mAdapter.addData(post,id, isReads, tdate, author);
							mAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						Debug.e("ParseMessages: ", ""+e.getMessage());
					}
						
			}
			
			@Override
			public void onFinish() {
				hidePreloader();
			}
		});
	}
	
	private void createMainMenu() {
		mMenu = new MainMenu(this);
		mMenu.setAdapter(bf.getMenu(7, ""));
		mMenu.setParentView(contentV);
		mMenu.setOnClickListener(this);
		mMenu.init();
		mMenu.buildTitle(this, R.string.title_activity_category);
		mMenu.setIsTouched(false);
		mMenu.setEnabled(true);
		mMenu.setTitleText(getResources().getString(R.string.app_name));
	}
	
	public void sendMessage(View view) {
		// Declared final so the response handler can clear the field after a send.
		final EditText messageForm = (EditText) findViewById(R.id.edit_message);
		String userName = bf.getUserName();
		String commentText = "" + messageForm.getText().toString().trim(); 
		// Checks the trimmed text in order: over 2000 characters or under 5 characters shows a
		// message through bf.say, and nothing is sent.
		if (commentText.length()>2000) {
			bf.say("Комментарий слишком длинный");
		} else if (commentText.length()<5){
			bf.say("Комментарий слишком короткий");
		} else if (userName.length()>1 && commentText.length()>4){
			if(bf != null) {
				showPreloader();
			}
			// The name and text are URI-encoded, so spaces or & in them do not break the query
			// string.
			String page = "http://www.recipes-app.example/get/api_v2/api.php?action=addRoomMessage"+"&pid="+roomId+"&userName="+Uri.encode(userName)+"&commentText="+Uri.encode(commentText);
			page += bf.getAppVersionInParam();
			Debug.e("Begin", ""+page);
			client.get(page, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String response) {
					Debug.w("sendMessagesResponse =>", ""+response);
					if(response != null) {
						// The form is cleared as soon as any response arrives, before
						// checkResponse looks at the result code.
						messageForm.setText("");
						checkResponse(response);	
					}
				}
				@Override
				public void onFinish() {
					hidePreloader();
				}
			});
		}
	}

	public void checkResponse(String jsonStr) {
		if(jsonStr != null){
			try {
				// The reply must have message, code and action keys. If any one is missing, the
				// exception is swallowed and the room is not refreshed.
				JSONObject json = new JSONObject(jsonStr);
				String message = json.getString("message");
				String code = json.getString("code");
				String action = json.getString("action");
				// The room is refreshed to show the posted message only when SRC accepts the code.
				boolean response = SRC.checkServerCode(code, action, message);
				if(response) {
					refreshRoom();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * count is the list's totalItemCount and also the from offset of the next page. For example,
	 * with 10 rows loaded and 14 in total, showing rows 5 to 9 gives 5 + 5 >= 9, so the request
	 * asks for from=10.
	 */
	public void loadMessagesHistory(int firstVisible, int count, int visibleCount) {
		loadingHistory = true;
		if (count < totalMessagesCount) {
			// Fires only when the visible rows reach the second-to-last row, so ordinary scrolling
			// higher up the list makes no request.
			if (visibleCount+firstVisible >= count-1) {
				String page = "http://www.recipes-app.example/get/api_v2/api.php?action=loadRoomsMessages"+"&pid="+roomId+"&from="+count+"&to="+messagesLimit;
				if(bf != null) {
					showPreloader();
				}
				page += bf.getAppVersionInParam();
				Debug.e("Begin", ""+page);
				client.get(page, new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(String response) {
						Debug.w("loadMessagesHistoryResponse =>", ""+response);
							try {
								if(response != null) {
									JSONArray messages = new JSONObject(response).getJSONArray("messages");
									int count = messages.length();
									int[] id = new int[count];
									int[] isReads = new int[count];
									String[] post = new String[count];
									String[] author = new String[count];
									String[] tdate = new String[count];
									JSONObject message;
									if (messages != null) { 
									   for (int i=0; i<count; i++) { 
										   message = messages.getJSONObject(i);
										   if (message != null) {
											   id[i] = message.getInt("id");
											   isReads[i] = message.getInt("is_read");
											   post[i] = message.getString("post");
											   author[i] = message.getString("name");
											   tdate[i] = message.getString("tdate");
										   }
									   }
									} 
									// Older messages go to the end of the adapter's arrays, below
									// the rows already shown.
									mAdapter.addHistory(post,id, isReads, tdate, author);
									mAdapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
								Debug.e("ParseMessages: ", ""+e.getMessage());
							}
					}
					
					@Override
					public void onFinish() {
						hidePreloader();
						// The flag is cleared only after the response has been handled, so
						// scrolling during the request cannot start another page.
						loadingHistory = false;
					}
				});
			}else{
				// No request was made, so the guard is released right away.
				loadingHistory = false;
			}
		}
	}
	
	/**
	 * Button ids come from the menu built in createMainMenu; 13 refreshes the room, and any id not
	 * listed here does nothing.
	 */
	public void mainMenuHandler(int id_button) {
		 if (id_button==13) {
			refreshRoom();
		}else if (id_button==0) {
			goHome();// Домой
		}else if (id_button==5) {
			bf.letsDownloadCache(); // Закачать в кэш
		}else if (id_button==6) {
			bf.displayBrightnessHandler(mMenu);// Регулировка яркости
		}else if (id_button==7) {
			Intent i = new Intent(getApplicationContext(), TimersActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.rail,R.anim.un_rail);
		}else if (id_button==8) {
			bf.preference();//Настройка приложения
			overridePendingTransition(R.anim.rail,R.anim.un_rail);
		}else if (id_button==10) {
			bf.showAbout();//О приложении
		}else if (id_button==11) {//Выйти
			bf.exit();
		}	
	}
	
	public void goHome() {
		if(bf != null) {
			showPreloader();
		}
		String page = "http://www.recipes-app.example/get/api_v2/api.php/?action=Main";
		page += bf.getAppVersionInParam();
		client.get(page, new AsyncHttpResponseHandler() {
			@Override
		    public void onSuccess(String response) {
				if(response != null) {
					try {
					bf.goHome(response);
					} catch (Exception e) {
						Debug.e("ParseMenuList: ", ""+e.getMessage());
					}
				}
		    }
			@Override
		    public void onFinish() {
				hidePreloader();
			}
			@Override
            public void onFailure(Throwable error, String content) {
				// On failure, the failure content is also passed to bf.goHome, so going home is
				// tried on both outcomes.
				bf.goHome(content);
            }
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open main menu, and the activity finishes only when the menu is
		// already closed.
		if(mMenu.isOpened()) {
			mMenu.toggleMainMenu();
		}else{
			finish();
			overridePendingTransition(R.anim.rail,R.anim.un_rail);
		}
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = true;
		// Repeated back events from a held key fall through to super.onKeyDown. The menu key
		// toggles the main menu, and every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}else if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			mMenu.toggleMainMenu();
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public void interfaceBinder(View view) { 
		int switcher = view.getId();
		// Compares the tapped view with the home button from the layout, so only that button leads
		// home.
		final int goHome = findViewById(R.id.button_go_home).getId();
		if (switcher==goHome) {
			mainMenuHandler(0);
		}
	}
	
	@Override
	public void MainMenuOnClickItem(int id, MainMenu mainMenu, String flag) {
		mainMenuHandler(id);
	}
	
	@Override
	public void MainMenuOnPreClickItem(int id, MainMenu mainMenu, String flag) {
		bf.hapticVibrate();
	}

	@Override
	public void MainMenuOnClickShowMenu(MainMenu mainMenu, String flag) {

	}
	@Override 
	public void MainMenuOnMainMenuClose(MainMenu mainMenu, String flag) {
		
	};
	@Override 
	public void MainMenuOnMainMenuOpen(MainMenu mainMenu, String flag) {
			
	};
	private void showPreloader() {
		// Plays the undisappear animation on loadingOverlay and, through setFillAfter, keeps its
		// end state. The overlay is only animated; its visibility is never set here.
		Animation disappear = AnimationUtils.loadAnimation(this, R.anim.undisappear);
		disappear.setFillAfter(true);
		final RelativeLayout preloader = (RelativeLayout) contentV.findViewById(R.id.loadingOverlay);
		
		disappear.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		preloader.startAnimation(disappear);
	}
	
	private void hidePreloader() {
		// The mirror of showPreloader: it plays disappear_slow on the same overlay and keeps the
		// end state.
		Animation disappear = AnimationUtils.loadAnimation(this, R.anim.disappear_slow);
		disappear.setFillAfter(true);
		
		final RelativeLayout preloader = (RelativeLayout) contentV.findViewById(R.id.loadingOverlay);
		
		disappear.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		preloader.startAnimation(disappear);
	}
	@Override
	public void MainMenuOnClickBack(MainMenu mainMenu, String flag) {
		onBackPressed();
	}

	
}
