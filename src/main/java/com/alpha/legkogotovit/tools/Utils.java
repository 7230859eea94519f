/*
 * Static helpers with no shared state: copying a stream, checking a JSON reply for a notification
 * key, turning display rotation into degrees, resolving a Uri to a file path, and producing the
 * premium catalog as a JSON string. The stream and JSON helpers catch failures and fall back to a
 * default rather than throwing.
 */
package com.alpha.legkogotovit.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.Surface;
import android.view.WindowManager;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.studio2x2.premium.PremiumSettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	private static String TAG = "UTILS";

	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy silently, and
	 * neither stream is closed here.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns true only when the top-level object has a notification key. Invalid JSON is printed
	 * and yields false.
	 */
	public static boolean checkNotifications(String json) {
		boolean has = false;
		try {
			JSONObject data = new JSONObject(json);
			has = data.has("notification");
			Debug.i(TAG, "Notifaications " + has);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return has;
	}

	public static int getRotation(Context context) {
		final int rotation = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getOrientation();
		int degr = 0;
		// Maps the Surface constant to degrees, e.g. ROTATION_90 gives 90. Any other value leaves
		// 0.
		switch (rotation) {
		case Surface.ROTATION_0:
			degr = 0;
			break;
		case Surface.ROTATION_90:
			degr = 90;
			break;
		case Surface.ROTATION_180:
			degr = 180;
			break;
		case Surface.ROTATION_270:
			degr = 270;
			break;

		}
		return degr;
	}

	/**
	 * For a content Uri, the _data column is queried and the first row's value is returned. A file
	 * Uri returns its path. An empty cursor, a query exception or any other scheme gives null.
	 */
	public static String getPath(Context context, Uri uri)
			throws URISyntaxException {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { "_data" };
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, projection,
						null, null, null);
				int column_index = cursor.getColumnIndexOrThrow("_data");
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (Exception e) {
				return null;
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}
	/**
	 * The built three-item array is only the default: a value stored under pref_market_data wins.
	 * If building fails, the stored value is returned, or an empty string if nothing is stored.
	 */
	public static String loadPremiumMarket(BaseFuncExtended bf){
		JSONArray items = new JSONArray();
		String result = "";
		try{
			JSONObject item_ad = new JSONObject();
			item_ad.put("code", PremiumSettings.SKU_REMOVE_AD);
			item_ad.put("name", "Удаление рекламы");
			item_ad.put("dsc", "Полное удаление рекламы ");
			item_ad.put("price", 1.5);
			item_ad.put("price_type", "normal");
			items.put(item_ad);
			
			JSONObject item_cache = new JSONObject();
			item_cache.put("code", "com.alpha.legkogotovit.enable.cache");
			item_cache.put("name", "Доступ к скачиванию рецептов");
			item_cache.put("dsc", "Полный доступ к скачиванию рецептов");
			item_cache.put("price", 1.5);
			item_cache.put("price_type", "normal");
			items.put(item_cache);
			
			JSONObject item_full_prem = new JSONObject();
			item_full_prem.put("code", "com.alpha.legkogotovit.full.premium");
			item_full_prem.put("name", "Полный доступ");
			item_full_prem.put("dsc", "Полный доступ ко всем функциям приложения");
			item_full_prem.put("price", 2);
			item_full_prem.put("price_type", "m_hot_price");
			items.put(item_full_prem);
			
			result = items.toString();
			result = bf.getFromSettings(R.string.pref_market_data, result);	
		}catch(Exception e){
			e.printStackTrace();
			result = bf.getFromSettings(R.string.pref_market_data, result);
		}
		return result;
	}

}
