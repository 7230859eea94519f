/*
 * Lists the feedback rooms fetched from the server and lets the user open, create or delete a
 * room. onCreate sets up the views, the helpers and the shared HTTP client, then init loads the
 * room list. Every server call is an asynchronous GET whose onFinish hides the loading overlay. A
 * new room is sent from a validated dialog, and the reply reloads the list; deleting goes from
 * long press to quick action to confirmation, then to a request. Menu items, the back key and the
 * menu key all route through mainMenuHandler or onBackPressed.
 */
package com.alpha.legkogotovit.feadback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.items.ActionItem;
import com.alpha.legkogotovit.menu.MainMenu;
import com.alpha.legkogotovit.menu.MainMenuOnClickListener;
import com.alpha.legkogotovit.timer.TimersActivity;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.GoogleTrackerHelper;
import com.alpha.legkogotovit.tools.QuickAction;
import com.alpha.legkogotovit.tools.ServerResponseCodes;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements MainMenuOnClickListener {
	
	private AsyncHttpClient		client;
	private BaseFuncExtended	bf;
	private ServerResponseCodes SRC;
	private GoogleTrackerHelper GTH;
	private MainMenu mMenu;
	private View			contentV;
	private RoomsAdapter	rAdapter;
	private ListView		rList;
	/**
	 * Length of the comment field, kept current by the dialog's TextWatcher and read by the submit
	 * check; createRoom resets it to 0 each time the dialog opens.
	 */
	private int				charCount	= 0;
	/**
	 * Holds the most recent long-press menu, replaced on every long press.
	 */
	private QuickAction qMenu = null;
	private final Handler handler = new Handler();
	private SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflated root is kept in contentV because the menu, the empty-list hint and the
		// loading overlay all look up their views through it.
		contentV = LayoutInflater.from(this).inflate(R.layout.activity_feedback, null);
		client = new InternetConnection().getInstance();
		setContentView(contentV);
		rList = (ListView) findViewById(android.R.id.list);
		bf = new BaseFuncExtended(this);
		SRC = new ServerResponseCodes(bf);
		GTH = new GoogleTrackerHelper(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Must run after bf, SRC and GTH are created, because init logs through GTH and builds the
		// menu from bf.
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	protected void onRestart()  {
		// The tracker helper is rebuilt on restart and again in onResume, so GTH is fresh whenever
		// the screen returns.
		GTH = new GoogleTrackerHelper(this);
		super.onRestart();
	}	
	public void init()  {
		GTH.view("/FeedBackActivity");
		createMainMenu();
		initFeadbackData();
	}	
	private void createMainMenu()  {
		mMenu = new MainMenu(this);
		mMenu.setAdapter(bf.getMenu(6,""));
		mMenu.setParentView(contentV);
		mMenu.setOnClickListener(this);
		mMenu.init();
		mMenu.buildTitle(this, R.string.title_activity_category);
		// The menu is left enabled, but its touch handling is turned off here.
		mMenu.setIsTouched(false);
		mMenu.setEnabled(true);
		mMenu.setTitleText(getResources().getString(R.string.app_name));
	}	
	private void initFeadbackData()  {
		String page = "http://www.cooking.example/get/api_v2/api.php?action=loadFeedbackRooms" + bf.getAppVersionInParam();			
		// The handler runs later, on completion, so the list stays empty until the rooms arrive.
		// onFinish hides the overlay whether or not parsing succeeded.
		client.get(page, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Log.w("Response =>", ""+response);
				try {	
					if (response != null) {
						JSONObject json = new JSONObject(response);						
						JSONArray rooms = json.getJSONArray("rooms");
						int count = rooms.length();
						// Four parallel arrays of the same length; index i in each describes the
						// same room, in server order.
						int[] ids = new int[count];
						String[] themes = new String[count];
						int[] unReads = new int[count];
						int[] messagesCount = new int[count];
						
						JSONObject room;
						if (rooms != null) {
							for (int i = 0; i < count; i++) {
								room = rooms.getJSONObject(i);
								if (room != null) {
									ids[i] = room.getInt("id");
									unReads[i] = room.getInt("u_cnt");
									messagesCount[i] = room.getInt("m_cnt");
									themes[i] = room.getString("theme");
								}
							}
						}
						// A new adapter replaces the old one on every load, which is why a reload
						// after a new room refreshes the whole list.
						rAdapter= new RoomsAdapter(getApplicationContext(), themes, ids, messagesCount, unReads);
						rList.setAdapter(rAdapter);
						rList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,	View view, int position, long id) {
								// The room id comes from the row view's id, and the message count
								// from its content description. A description that is not numeric
								// makes parseInt throw inside the click handler.
								showRoom(view.getId(), Integer.parseInt(""+view.getContentDescription()));
							}
						});	
						rList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick (AdapterView<?> parent, View view,int position,long id) {

								// The row view's id is used as the room id, the same source
								// onItemClick uses.
								qMenu = roomMenu(view.getId());
								qMenu.show(view);
								return true;
							}
						});
						// Shows the empty-list hint when the server returned no rooms.
						if((rAdapter == null || rAdapter.getCount() == 0) && bf != null) {
							bf.showListEmpty(contentV,
											"В этом разделе Вы можете оставить " +
											"свои пожелания и задать интересующие Вас вопросы",
											false);
						}
					}
				} catch (Exception e) {
					// Any JSON error, such as a missing "rooms", "id" or "theme" key, is logged
					// and the list is left as it was.
					Log.e("ParseRooms: ", ""+e.getMessage());
				}
			}
			@Override
			public void onFinish() {	
				hidePreloader();
			}
		});	
	}
	@Override
	protected void onResume()  {
		bf.onResume();
		GTH = new GoogleTrackerHelper(this);
		super.onResume();
	}
	@Override
	protected void onPause() {
		bf.onPause();
		super.onPause();
	}
	/**
	 * Opens RoomActivity for one room, passing its id and message count as the "roomId" and
	 * "count" extras.
	 */
	public void showRoom(int id, int count)  {
		Intent intent = new Intent(this, RoomActivity.class);
		intent.putExtra("roomId", id);
		intent.putExtra("count", count);
		startActivity(intent);
		overridePendingTransition(R.anim.fadeinl, R.anim.fadeoutl);
	}	
	public void createRoom()  {
		final Dialog AddCommentForm = bf.dialogConstructor(R.layout.form_add_room, "Добавление комментария");
		TextView nameText = (TextView) AddCommentForm.findViewById(R.id.userNameText);
		final TextView charCounter = (TextView) AddCommentForm.findViewById(R.id.charCounter);
		final TextView editNameText = (TextView) AddCommentForm.findViewById(R.id.editNameText);
		final EditText userNameField = (EditText) AddCommentForm.findViewById(R.id.userNameField);
		final EditText commentField = (EditText) AddCommentForm.findViewById(R.id.commentField);
		final EditText roomTheme = (EditText) AddCommentForm.findViewById(R.id.roomTheme);
		Button addCommentButton = (Button) AddCommentForm.findViewById(R.id.addCommentButton);
		charCount = 0;
		
		// When a name is already stored, it is shown and locked, so the stored name is the one
		// sent.
		if (bf.checkUserName()) {		
			userNameField.setText(bf.getUserName());
			userNameField.setEnabled(false);
			editNameText.setVisibility(View.VISIBLE);
		}	
		commentField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {		
				charCount = s.length();
				// Shows the running count against the 2000 limit, for example "2001/2000" in red
				// after one character too many.
				charCounter.setText(charCount + "/2000");
				if (charCount > 2000) {
					charCounter.setTextColor(getResources().getColor(R.color.red));
				} else {
					charCounter.setTextColor(getResources().getColor(R.color.gray));
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});	

		addCommentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String userName;
				if (bf.checkUserName()) {
					userName = bf.getUserName();
				} else {
					userName = ""+userNameField.getText();
				}
				userName = userName.trim();
				int userNameLength = userName.length();
				String commentText = ""+commentField.getText();
				String theme = roomTheme.getText()+"";
				
				// The checks run in a fixed order and only the first failure is reported. For
				// example, a 2001-character comment is rejected as too long even when the name is
				// empty. The name needs at least 3 characters after trimming ("ab" fails), the
				// comment at least 5, and the theme at least 2.
				if (charCount > 2000) {
					bf.say("Комментарий слишком длинный");
				} else if (userNameLength == 0) {
					bf.say("Вы не указали ваше имя");
				} else if (charCount < 5) {
					bf.say("Комментарий слишком короткий");
				} else if (userNameLength <= 2) {
					bf.say("Указанное имя слишком короткое");
				} else if (theme.length() < 2) {
					bf.say("Вы не указали тему сообщения");	
				} else if (userNameLength >= 2 && charCount > 4 && theme.length()>0) {		
					showPreloader();

					// Every user value is URI-encoded, so spaces, '&' and non-ASCII text cannot
					// break the query string.
					String page = "http://www.cooking.example/get/api_v2/api.php?action=addRoom&&theme="+Uri.encode(theme)+"&userName=" + Uri.encode(userName) + 
								  "&commentText=" + Uri.encode(commentText);
					
					page += bf.getAppVersionInParam();
					Debug.e("Begin", ""+page);
					client.get(page, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							Debug.w("MessagesResponse =>", ""+response);
								if(response != null) {
									checkResponse(response);
								}
						}
						@Override
						public void onFinish() {
							hidePreloader();
						}
					});						
					// The typed name is saved and the dialog closed as soon as the request is
					// sent, before any reply comes back, so a failed send still keeps the name.
					if (!bf.checkUserName())		
						bf.setUserName(userName);
					AddCommentForm.dismiss();
				}				
			}
		});
		AddCommentForm.show();
	}
	/**
	 * Needs "message", "code" and "action" in the reply. A missing key throws, and the exception
	 * is swallowed without a message. Only when SRC.checkServerCode returns true is the success
	 * message shown and the list reloaded.
	 */
	public void checkResponse(String jsonStr) {
		if(jsonStr != null) {
			try {	
				JSONObject json = new JSONObject(jsonStr);
				String message = json.getString("message");
				String code = json.getString("code");
				String action = json.getString("action");
				boolean response = SRC.checkServerCode(code, action, message);
				if (response) {
					if (bf != null) {
						bf.say("Ваше сообщение успешно отправлено");
					}	
					initFeadbackData();
				}	
			} catch (Exception e){}	
		}	
	}		
	/**
	 * Builds a one-item quick-action menu. Position 0 is the delete item, which asks for
	 * confirmation before anything is sent.
	 */
	public QuickAction roomMenu(final int roomId) {
				
		ActionItem delRoom = new ActionItem(0, "Удалить", getResources().getDrawable(R.drawable.button_delete_recipe));

		final QuickAction quickAction = new QuickAction(getApplicationContext());

		quickAction.addActionItem(delRoom);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos,int actionId) {
				if(pos == 0) {
					showRemoveDialog(roomId);
				}	
			}
		});
		return quickAction;
	}
	public void removeRoom(final int roomId) {
		showPreloader();
		String page = "http://www.cooking.example/get/api_v2/api.php?action=delRoom&pid=" + roomId ;
				page += bf.getAppVersionInParam();
		Log.e("Begin", ""+page);
		client.get(page, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Log.w("Response =>", ""+response);
				if (response != null) {
					try {
						JSONObject json = new JSONObject(response);
						// A "response" value of 1 means the server deleted the room. Only then is
						// the row removed from the adapter and the list redrawn, so a failed
						// delete leaves the list unchanged.
						if (json.getInt("response") == 1) {	
							rAdapter.delRoom(roomId);
							bf.say("Удалено");
							rAdapter.notifyDataSetChanged();
						} else {
							bf.say("Ошибка удаления. Попробуйте еще раз");
						}
					} catch (Exception e) {
						Log.e("ParseRooms: ", ""+e.getMessage());
					}
				}
			}			
			@Override
			public void onFinish() {
				hidePreloader();
			}
		});
	}
	/**
	 * Compares the clicked view's id with the ids of the home and add-message buttons. Any other
	 * view is ignored.
	 */
	public void interfaceBinder(View v) {
		int switcher = v.getId();
		int goHome = findViewById(R.id.button_go_home).getId();
		int addMessage = findViewById(R.id.button_add_message).getId();
		if( switcher== goHome) {
			mainMenuHandler(0);
		} else if (switcher == addMessage) {
			createRoom();
		}
	}
	public void showRemoveDialog(final int roomId) {
		new AlertDialog.Builder(this)
	    .setTitle(getString(R.string.q_delete_room))
	    .setMessage(getString(R.string.q_delete_room_dsc))
	    .setNegativeButton(android.R.string.no, null)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	    	removeRoom(roomId);	    	    		
	    }
	    }).show();
	}
	/**
	 * Maps menu positions to actions: 0 goes home, 5 to 8 run the cache, brightness, timers and
	 * preferences actions, 10 shows About, 11 exits, 12 creates a room and 13 reloads the list.
	 * Other positions do nothing.
	 */
	public void mainMenuHandler(int pos) {
		
		if (pos == 12) {
			createRoom();
		} else if (pos == 13) {
			initFeadbackData();
		} else if(pos==0) {
			goHome();
			
		} else if (pos == 5) {
			bf.letsDownloadCache();
		} else if (pos == 6) {
			bf.displayBrightnessHandler(mMenu);
		} else if (pos == 7) {
			Intent intent = new Intent(getApplicationContext(), TimersActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.rail, R.anim.un_rail);		
		} else if (pos == 8) {
			bf.preference();
			overridePendingTransition(R.anim.rail, R.anim.un_rail);	
		} else if (pos == 10) {
			bf.showAbout();
		} else if (pos == 11) {
			bf.exit();
		}  
	}
	/**
	 * Fetches the main page data and hands it to bf.goHome. On failure, the error body is passed
	 * too, so navigation is tried either way; only the success path catches exceptions.
	 */
	public void goHome() {
		showPreloader();
		String page = "http://www.cooking.example/get/api_v2/api.php/?action=Main" + bf.getAppVersionInParam();
		client.get(page, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (response != null) {
					try {
						bf.goHome(response);
					} catch (Exception e) {
						Log.e("ParseMenuList: ", ""+e.getMessage());
					}
				}	
			}
			@Override
			public void onFinish() {
				hidePreloader();
			}
			@Override
			public void onFailure(Throwable error, String content) {
				bf.goHome(content);
			}
		});	
	}
	@Override
	 public void onBackPressed() {
		// Back first closes an open menu; it leaves the screen only when the menu is already
		// closed.
		if(mMenu.isOpened()) {
			mMenu.toggleMainMenu();
		} else {
			finish();
			overridePendingTransition(R.anim.rail, R.anim.un_rail);
		}	
	 }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is routed to onBackPressed. A repeating back event has the
		// back key code, not the menu code, so it falls through to super. The menu key toggles the
		// menu, and every handled case returns true.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		} else  {
			if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				mMenu.toggleMainMenu();
			} else {
				return super.onKeyDown(keyCode, event);
			}	
		}	
		return true;
	}
	@Override
	public void MainMenuOnClickItem(int id, MainMenu mainMenu, String flag) {
		mainMenuHandler(id);
	}
	@Override
	public void MainMenuOnClickShowMenu(MainMenu mainMenu, String flag) {	
		
	}
	@Override
	public void MainMenuOnMainMenuClose(MainMenu mainMenu, String flag) {
		
	}
	@Override
	public void MainMenuOnMainMenuOpen(MainMenu mainMenu, String flag) {
		
	}
	@Override
	public void MainMenuOnPreClickItem(int selected_id, MainMenu mainMenu,String flag) {
		// Vibrates before the item is handled, giving feedback on every menu tap.
		bf.hapticVibrate();	
	}
	@Override
	public void MainMenuOnClickBack(MainMenu mainMenu, String flag) {
		onBackPressed();
	}	
	/**
	 * Plays the appear animation on the loading overlay. setFillAfter keeps the overlay in its
	 * final state after the animation ends. The listener callbacks do nothing.
	 */
	private void showPreloader() {
		Animation disappear;
		disappear = AnimationUtils.loadAnimation(this, R.anim.undisappear);
		disappear.setFillAfter(true);
		RelativeLayout preloader = (RelativeLayout)contentV.findViewById(R.id.loadingOverlay);
		
		disappear.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		preloader.startAnimation(disappear);
	}
	/**
	 * The reverse of showPreloader: a slow fade that, through setFillAfter, leaves the overlay in
	 * its faded end state. It is called from each request's onFinish.
	 */
	private void hidePreloader() {
		Animation disappear;
		disappear = AnimationUtils.loadAnimation(this, R.anim.disappear_slow);
		disappear.setFillAfter(true);
		RelativeLayout preloader = (RelativeLayout)contentV.findViewById(R.id.loadingOverlay);
		
		disappear.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		
		preloader.startAnimation(disappear);
	}
}
