/*
 * Gathers app-wide helpers around one Context: storage paths, typed reads and writes of the
 * default shared preferences, file reading and copying, resource and layout lookups, toasts and
 * display density. Construction resolves the root directory first, derives the cache directory
 * from it, and then starts background threads that read the list-type and eco-traffic preferences
 * into fields. onReload repeats the root and preference steps. Until those threads have run, the
 * getters return the initial values: listType 0, imagesType 1 and not in eco mode.
 */
package com.alpha.legkogotovit.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.connection.ConnectionDetector;
import com.alpha.legkogotovit.tools.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class BaseFuncCore extends BaseFuncLib {

	private String rootDir;
	private String cachDir;

	private Context context;

	private LayoutInflater inflater;
	private View rootView;

	private SharedPreferences sharedPreferences;

	private int imagesType = 1;
	private int listType = 0;
	private boolean inEcoMode = false;
	private float displayDPI = 1.0f;

	private String TAG = "BaseFuncCore";

	public BaseFuncCore(Context ctx) {
		// context is assigned first because getRootDir reads it whenever external storage is not
		// writable.
		this.context = ctx;
		appContext = ctx.getApplicationContext();
		rootDir = getRootDir();
		cachDir = rootDir + "/cache";

		inflater = LayoutInflater.from(ctx);
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);

		initListType();
		initEcoMode();
		getDisplayDPIParams();
	}

	/**
	 * This constructor keeps a root view and skips getDisplayDPIParams, so displayDPI stays 1.0
	 * until that method is called.
	 */
	public BaseFuncCore(Context ctx, View view) {
		this.context = ctx;
		rootView = view;
		rootDir = getRootDir();
		cachDir = rootDir + "/cache";

		inflater = LayoutInflater.from(ctx);
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);

		initListType();
		initEcoMode();
	}

	/**
	 * Re-resolves rootDir and re-reads the preferences. cachDir is not recomputed, so getCachPath
	 * keeps returning the directory set at construction.
	 */
	public void onReload() {
		Debug.w(TAG, "On Reload!");
		// LOAD LOCAL DATA
		rootDir = getRootDir();

		// Init list type
		initListType();

		// Init eco mode
		initEcoMode();

	}

	public void onPause() {
		Debug.w(TAG, "On Pause!");
	}

	public void onResume() {
		Debug.w(TAG, "On Resume!");
	}

	public boolean checkBitmapInStorage(String path) {
		try {
			if (path.startsWith("drawable://"))
				path = path.replace("drawable://", "");
			else if (path.startsWith("file://"))
				path = path.replace("file://", "");

			Debug.i(TAG, "Cheking path: " + path);

			File f = new File(path);
			if (!f.isDirectory() && !path.equals("/") && path.length() > 2) {
				Bitmap tmp = BitmapFactory.decodeFile(path);
				if (tmp != null
						&& tmp.getRowBytes() * tmp.getHeight() > 10) {
					tmp.recycle();
					return true;
				}
			}

			f = new File(rootDir + path);
			if (!f.isDirectory() && !path.equals("/") && path.length() > 2) {
				Bitmap tmp = BitmapFactory.decodeFile(rootDir + path);

				if (tmp != null
						&& tmp.getRowBytes() * tmp.getHeight() > 10) {
					tmp.recycle();
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Debug.e(TAG, path + " not found!");
		return false;
	}

	/**
	 * Prefers a package-named folder under external storage when it is writable. Otherwise it uses
	 * the app's private data directory, and it returns an empty string if the package lookup
	 * fails.
	 */
	private String getRootDir() {
		String path = "";
		File sdCardDir = Environment.getExternalStorageDirectory();
		if (sdCardDir.canWrite()) {
			path = sdCardDir + "/Android/data/com.alpha.legkogotovit";
		} else {
			PackageManager m = context.getPackageManager();
			path = "";
			try {
				PackageInfo p = m.getPackageInfo(context.getPackageName(), 0);
				path = p.applicationInfo.dataDir;
			} catch (PackageManager.NameNotFoundException e) {
				Debug.w(TAG, "Error Package name not found ");
				e.printStackTrace();
			}
			Debug.i(TAG, "ROOT DIR: " + path);
		}

		return path;
	}

	public View getTemplate(int resId) {
		return inflater.inflate(resId, null);
	}

	public String getAppRootDir() {
		return rootDir;
	}

	public File getCachPath() {
		return new File(cachDir);
	}

	public SharedPreferences.Editor getSettingsEditor() {
		return sharedPreferences.edit();
	}

	/**
	 * Each overload opens its own editor and saves with commit, which writes to disk synchronously
	 * on the calling thread. The returned success flag is ignored.
	 */
	public void putToSettings(String key, String value) {

		SharedPreferences.Editor editor = sharedPreferences.edit();

		Debug.d(TAG, "Put " + value + " to key " + key);

		editor.putString(key, value);
		editor.commit();
	}

	public void putToSettings(String key, boolean bool) {

		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putBoolean(key, bool);
		editor.commit();
	}

	public void putToSettings(String key, int value) {

		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putInt(key, value);
		editor.commit();
	}

	public void putToSettings(String key, float value) {

		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putFloat(key, value);
		editor.commit();
	}

	public void putToSettings(String key, long value) {

		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putLong(key, value);
		editor.commit();
	}

	public boolean getFromSettings(String key, boolean defaultValue) {
		return sharedPreferences.getBoolean(key, defaultValue);
	}

	public int getFromSettings(String key, int defaultValue) {
		return sharedPreferences.getInt(key, defaultValue);
	}

	public String getFromSettings(String key, String defaultValue) {
		return sharedPreferences.getString(key, defaultValue);
	}

	public long getFromSettings(String key, long defaultValue) {
		return sharedPreferences.getLong(key, defaultValue);
	}

	public float getFromSettings(String key, float defaultValue) {
		return sharedPreferences.getFloat(key, defaultValue);
	}

	public boolean containsInSettings(String key) {
		return sharedPreferences.contains(key);
	}

	/**
	 * CHECK WHAT NET IS UP
	 */

	public boolean isOnWiFi() {
		return ConnectionDetector.isConnectedWifi(context);
	}

	/**
	 * File Manager MUTODS
	 * */
	private String convertStreamToString(InputStream is) {
		// Reads line by line and appends a newline after every line, including the last, so
		// "a\r\nb" comes back as "a\nb\n". Closing the reader also closes the stream. On a read
		// error, the text read so far is returned.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Returns an empty string when the file cannot be opened.
	 */
	public String getStringFromFile(String filePath) {
		String ret = "";
		try {

			FileInputStream fin = new FileInputStream(filePath);
			ret = convertStreamToString(fin);
			// Make sure you close all streams.
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Creates the target's parent folders first, then either renames the source onto the target or
	 * copies it in 1 KB chunks, overwriting any existing target. Failures are only logged, so a
	 * failed rename, a missing source or an I/O error gives the caller no signal.
	 */
	public void copyFile(String file1, String file2, boolean move) {
		dirChecker(getPath(file2));
		File sourceLocation = new File(file1);
		File targetLocation = new File(file2);

		Debug.v(TAG, "sourceLocation: " + sourceLocation);
		Debug.v(TAG, "targetLocation: " + targetLocation);

		try {
			if (move) {
				if (sourceLocation.renameTo(targetLocation))
					Debug.v(TAG, "Move file successful.");
				else
					Debug.v(TAG, "Move file failed.");

			} else {

				if (sourceLocation.exists()) { // If source file exist
					InputStream in = new FileInputStream(sourceLocation);
					OutputStream out = new FileOutputStream(targetLocation);

					// Copy the bits from input stream to output stream
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
					Debug.v(TAG, "Copy file successful.");
				} else {
					Debug.v(TAG, "Copy file failed. Source file missing.");
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps everything up to and including the last slash. For example, "/sdcard/a/b.jpg" splits
	 * into "", "sdcard", "a" and "b.jpg" and yields "/sdcard/a/", while a name with no slash
	 * yields an empty string.
	 */
	private String getPath(String file) {
		String[] parts = file.split("/");
		String ret = "";
		for (int i = 0; i < parts.length - 1; i++) {
			ret += parts[i] + "/";
		}

		return ret;
	}

	/**
	 * mkdirs also creates any missing parent folders, and its result is not checked.
	 */
	private void dirChecker(String dir) {
		File f = new File(dir);
		if (!f.isDirectory()) {
			Debug.i(TAG, "CREATE PATH: " + dir);
			f.mkdirs();
		}
	}

	/**
	 * Returns null for any type other than saved, isNew or recipeView.
	 */
	public View getRecipeFlag(String type) {
		View v = null;
		if (type.equals("saved"))
			v = inflater.inflate(R.layout.saved_recipe_flag, null);
		else if (type.equals("isNew"))
			v = inflater.inflate(R.layout.is_new_recipe_flag, null);
		else if (type.equals("recipeView"))
			v = inflater.inflate(R.layout.count_recipe_views, null);

		return v;
	}

	public int getColor(int colorId) {
		return context.getResources().getColor(colorId);
	}

	public Drawable getDrawable(int drawableId) {
		return context.getResources().getDrawable(drawableId);
	}

	public String getString(int stringId) {
		return context.getResources().getString(stringId);
	}

	public int getInt(int integerId) {
		return context.getResources().getInteger(integerId);
	}

	public String[] getStringArray(int idStringArray) {
		return context.getResources().getStringArray(idStringArray);
	}

	/**
	 * Runs on a new thread and sets listType to 1 when the list-type preference is true or absent,
	 * otherwise to 0.
	 */
	private void initListType() {
		new Thread(new Runnable() {
			public void run() {
				if (BaseFuncCore.this.getFromSettings(BaseFuncCore.this
						.getString(R.string.pref_list_type), true)) {
					listType = 1;
				} else {
					listType = 0;
				}
			}
		}).start();
	}

	/**
	 * Decides eco mode on a background thread. With the preference off, full images are used
	 * (imagesType 1). With it on and the type set to edge (the default), eco mode applies only off
	 * Wi-Fi, and any other type means eco mode always. In eco mode, imagesType is parsed from the
	 * by-image preference, which defaults to "0". For example, eco on with type edge on mobile
	 * data gives inEcoMode true and imagesType from that string.
	 */
	private void initEcoMode() {
		new Thread(new Runnable() {
			public void run() {
				if (!BaseFuncCore.this.getFromSettings(BaseFuncCore.this
						.getString(R.string.pref_eco_trafic), false)) {
					inEcoMode = false;
					imagesType = 1;
				} else {
					if (BaseFuncCore.this.getFromSettings(BaseFuncCore.this
							.getString(R.string.pref_eco_trafic_type), "edge")
							.equals("edge")) {
						if (isOnWiFi()) {
							inEcoMode = false;
							imagesType = 1;
						} else {
							inEcoMode = true;
							imagesType = String2int(BaseFuncCore.this
									.getFromSettings(BaseFuncCore.this
											.getString(R.string.pref_eco_trafic_by_image),
											"0"));
						}
					} else {
						inEcoMode = true;
						imagesType = String2int(BaseFuncCore.this
								.getFromSettings(BaseFuncCore.this
										.getString(R.string.pref_eco_trafic_by_image),
										"0"));
					}
				}
			}
		}).start();
	}

	public int getListType() {
		return listType;
	}

	public boolean inEcoMode() {
		return inEcoMode;
	}

	public int getImagesType() {
		return imagesType;
	}

	/**
	 * Shows a long toast centred on screen. Any exception while creating or showing it is printed
	 * and dropped.
	 */
	public void say(String mess) {

		try {
			Toast toast = Toast.makeText(context, mess, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores the screen density, cut by a fifth when it is above 1.3: 2.0 becomes 1.6 and 1.5
	 * becomes 1.2, while 1.0 and 1.3 stay unchanged.
	 */
	public void getDisplayDPIParams() {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();

		displayDPI = displayMetrics.density;

		// scale down high densities
		if (displayDPI > 1.3f)
			displayDPI *= 0.8f;
	}

	public float getDisplayDPI() {
		Debug.i(TAG, "DPI: " + displayDPI);
		return displayDPI;
	}

	public Animation getAnimation(int animationId) {
		return AnimationUtils.loadAnimation(context, animationId);
	}
}
