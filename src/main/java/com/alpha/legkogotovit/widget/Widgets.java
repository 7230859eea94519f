/*
 * Home-screen widget showing a recipe, either random or newest, chosen per widget by the string
 * stored under WIDGET_TYPE plus its id. A repeating RTC alarm sends UPDATE_ALL_WIDGETS back to
 * this provider, which refreshes every instance. A refresh chains three asynchronous HTTP calls.
 * First, widget data gives the title, ids and image address. Second, the image is drawn. Third,
 * the recipe request ends in binding a click that opens RecipesActivity. The static c, APVM,
 * lastId and catId hold the latest values across calls, while each widget's id, views and recipe
 * ids travel through the callbacks.
 */
package com.alpha.legkogotovit.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.recipe.RecipesActivity;
import com.alpha.legkogotovit.settings.Settings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class Widgets extends AppWidgetProvider {
	/**
	 * The context of the most recent updateWidget call. parseWidgetData, bindWidget, isOnline and
	 * addAppVersion read it, so updateWidget must have run first.
	 */
	static Context c;
	static final String LOG_TAG = "myLogs";
	static RemoteViews widgetView; 
	static AppWidgetManager APVM;
	static int wId;
	static boolean dataReciveStatus = false;
	static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Id and category of the last parsed recipe, starting at -1 and 0. lastId is sent with the
	 * next widget-data request.
	 */
	static int lastId = -1;
	static int catId = 0;
	final String UPDATE_ALL_WIDGETS = "update_all_widgets";
	static String CLICK_ON_WIDGET = "click";
	static String recipeData = "";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		SharedPreferences sp = context.getSharedPreferences(WidgetsConfig.WIDGET_PREF, Context.MODE_PRIVATE);
		// Reads the interval for the static wId, defaulting to 60000 ms, one minute. Before any
		// updateWidget call wId is 0, so the key read ends in 0.
		int time = sp.getInt(WidgetsConfig.WIDGET_TIME+wId, 60000);
		
		
        Intent intent = new Intent(context, Widgets.class);
        intent.setAction(UPDATE_ALL_WIDGETS);
        // Request code 0 and flags 0 with the same action let onDisabled build a matching
        // PendingIntent and cancel this alarm. Calling onEnabled again replaces the alarm rather
        // than adding one.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires at once. RTC does not wake the device, so while it sleeps the
        // alarm waits until it wakes.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), time, pIntent);
	}


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		SharedPreferences sp = context.getSharedPreferences(WidgetsConfig.WIDGET_PREF, Context.MODE_PRIVATE); 
		// Ids with no stored type are skipped inside updateWidget.
		for (int wID : appWidgetIds) {
            updateWidget(context, appWidgetManager, sp, wID);
		}
		
		
	}
	
	
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		SharedPreferences sp = context.getSharedPreferences(WidgetsConfig.WIDGET_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		
		for (int wID : appWidgetIds) {
			// Once the type key is gone, updateWidget skips that id.
			e.remove(WidgetsConfig.WIDGET_TYPE +wID);
		}
		
		e.commit();		
	}


	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
        Intent intent = new Intent(context, Widgets.class);
        intent.setAction(UPDATE_ALL_WIDGETS);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// super.onReceive has already dispatched the standard widget broadcasts. These checks
		// handle this provider's own two actions.
		if (intent.getAction().equalsIgnoreCase(UPDATE_ALL_WIDGETS)) {
			ComponentName thisAppWidget = new ComponentName(
			context.getPackageName(), getClass().getName());    	  
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            
            
            SharedPreferences sp = context.getSharedPreferences(WidgetsConfig.WIDGET_PREF, Context.MODE_PRIVATE);
            // Covers every instance of this provider, including ones placed before the alarm was
            // set.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int appWidgetID : appWidgetIds) {
            	updateWidget(context, appWidgetManager, sp, appWidgetID);      
            }
		}
		
		if (intent.getAction().equalsIgnoreCase(CLICK_ON_WIDGET)) {
			// The click carries the recipe that the tapped widget shows.
			onOpen(context, intent.getIntExtra(Recipes.EXTRA_FLAG_RECIPE_CATEGORY_ID, catId), intent.getIntExtra(Recipes.EXTRA_FLAG_RECIPE_ID, lastId));
			
		}
		
	}
	
	/**
	 * Обновляем виджет
	 * @param context
	 * @param appWidgetManager
	 * @param sp
	 * @param widgetID
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sp, final int widgetID) {
		
		// wId keeps the id of the most recent call, which onEnabled reads. The HTTP callbacks pass
		// this widget's id along, so each response renders into its own widget.
		c = context;
		APVM = appWidgetManager;
		wId = widgetID;
		
		// A widget not yet configured has no type, so nothing is fetched for it.
		String widgetType = sp.getString(WidgetsConfig.WIDGET_TYPE + widgetID, null);
		if (widgetType == null) {
			return;
		}
		
		String page = "";
		if ("random".equals(widgetType)) {
			page = "http://www.cookbook.example/get/api_v2/api.php?action=getWidgetsData&type=random";
		} else {
			page = "http://www.cookbook.example/get/api_v2/api.php?action=getWidgetsData&type=newrecipe";
		}
		// For example, with type random and lastId 42, the request ends in &type=random&lastId=42
		// followed by the uid and appv parameters.
		page = addAppVersion(page+"&lastId="+lastId);
		
		
		// The callbacks run later, so widgetID is captured as final for the response to render
		// into the right widget.
		client.get(page, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	parseWidgetData(response, widgetID);
		    }
		
		    @Override
		    public void onFailure(Throwable err, String response) {
		    	err.printStackTrace();
			}
				
		});
		
	}
	
	/**
	 * Начинаем разбор данных для виджета
	 * @param data
	 */
	public static void parseWidgetData(String data, final int wId) {
		// Expects an object with a "content" array and reads its first element. A missing key or
		// an empty array throws, and the error is only logged.
		try {
			String title = "";
			String imgURL = "";
			
			
			if (data != null) {
				JSONObject constRez = new JSONObject(data);
				JSONArray contentArray = constRez.getJSONArray("content");
				JSONObject content = contentArray.getJSONObject(0);
				
				if (content != null && !content.equals(null) && !content.equals("")) {
					
					// With an empty title, imgURL stays empty and lastId and catId keep their
					// earlier values.
					if (!content.getString("title").equals(null) && !content.getString("title").equals("")) {
						title = content.getString("title");

						imgURL = "http://www.cookbook.example"+content.getString("img_big");
						
						lastId = content.getInt("id");
						catId = content.getInt("catId");
					}
					
					
					// This widget's own views and recipe, since other widgets' responses change the
					// statics. viewWidget and bindWidget later add to these views.
					final RemoteViews widgetView = new RemoteViews(c.getPackageName(), R.layout.widget_recipe_layout);
					// Copies taken now, because later responses for other widgets overwrite the
					// statics before this image arrives.
					final int recipeCatId = catId, recipeId = lastId;
					client.get(imgURL, new BinaryHttpResponseHandler(Settings.allowedContentTypes) {
					    @Override
					    public void onSuccess(byte[] fileData) {
					    	try {
								// decodeByteArray returns null for bytes it cannot decode.
								// viewWidget then skips the image but still fetches the recipe.
								viewWidget(BitmapFactory.decodeByteArray(fileData, 0, fileData.length), wId, widgetView, recipeCatId, recipeId);
							} catch (Throwable e) {
								e.printStackTrace();
							}
					    }
					
					    @Override
					    public void onFailure(Throwable err, String response) {
					    	err.printStackTrace();
						}
							
					});
					
					// The title is drawn at once, before the image request completes.
					widgetView.setTextViewText(R.id.wRecipeTitle, title);
					APVM.updateAppWidget(wId, widgetView);		
				}
			}

		} catch (Exception e) {
			Log.e("ParsingError", ""+e.getMessage());
		} 
	}
	
	/**
	 * Starts the recipe request for this widget's ids, then draws the image into the same views
	 * right away.
	 */
	public static void viewWidget(Bitmap img, final int wId, final RemoteViews widgetView, final int catId, final int lastId) {
		
		String page = "http://www.cookbook.example/get/api_v2/api.php?action=getRecipe&catId="+catId+"&pid="+lastId;
		page = addAppVersion(page);
		
		client.get(page, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    	bindWidget(response, wId, widgetView, catId, lastId);
		    }
		
		    @Override
		    public void onFailure(Throwable err, String response) {
		    	err.printStackTrace();
			}
				
		});		
		
		if (img != null) {
			widgetView.setImageViewBitmap(R.id.wRecipeImage, img); 
			APVM.updateAppWidget(wId, widgetView);
				
		}		
	}
	
	public static void bindWidget(String data, int wId, RemoteViews widgetView, int catId, int lastId) {
		// Stores the last recipe response in the shared static. It is not parsed here.
		recipeData= data;
		// This click comes back to this provider as CLICK_ON_WIDGET, and onReceive routes it to
		// onOpen with the recipe this widget shows.
		Intent active = new Intent(c, Widgets.class);
		active.setAction(CLICK_ON_WIDGET);
		active.putExtra(Recipes.EXTRA_FLAG_RECIPE_CATEGORY_ID, catId);
		active.putExtra(Recipes.EXTRA_FLAG_RECIPE_ID, lastId);
		
		// create PendingIntent, one per widget, its recipe replaced on each refresh
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(c, wId, active, PendingIntent.FLAG_UPDATE_CURRENT);

		// attach the click action to the recipe image
		widgetView.setOnClickPendingIntent(R.id.wRecipeImage, actionPendingIntent);
		
		APVM.updateAppWidget(wId, widgetView);
	}
	
	
	
	/**
	 * Needs c, so updateWidget must have run before this is called.
	 */
	public static boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) c
	      .getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo netInfo = cm.getActiveNetworkInfo();
	      if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	      return true;
	    }
	    return false;
	} 
	
	public static String addAppVersion(String page) {		
		// Appends the device's ANDROID_ID as uid and the app_version integer resource as appv to
		// the given page.
		String android_id = android.provider.Settings.Secure.getString(c.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		
		return page+"&uid="+android_id+"&appv="+c.getResources().getInteger(R.integer.app_version);
	}
	
	public void onOpen(Context context, int catId, int lastId) {
		boolean vibration = true;
		if (vibration) {
			// Vibration
			Vibrator myVib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// The vibration length comes from Settings.defaultVibroMiliseconds.
			myVib.vibrate(Settings.defaultVibroMiliseconds);
		}

		Intent i = new Intent(context, RecipesActivity.class);
		// catId and lastId come from the tapped widget's click.
		i.putExtra(Recipes.EXTRA_FLAG_RECIPE_CATEGORY_ID, catId);
		i.putExtra(Recipes.EXTRA_FLAG_RECIPE_TYPE, Recipes.ONLINE_TYPE);
		
		// The recipe id is put as a String, while the category id stays an int.
		i.putExtra(Recipes.EXTRA_FLAG_RECIPE_ID, ""+lastId);
		
		// The activity is started by sending a PendingIntent with code 1 and i as the fill-in
		// intent. A cancelled intent is only printed.
		PendingIntent pending = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		try {
			pending.send(context, 1, i);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}

	}
}
