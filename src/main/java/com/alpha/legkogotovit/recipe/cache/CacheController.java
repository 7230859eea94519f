package com.alpha.legkogotovit.recipe.cache;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.connection.CustomBinaryHttpResponseHandler;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.custom.elements.CustomViewPager;
import com.alpha.legkogotovit.items.CacheItem;
import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.recipe.RecipeAdapter;
import com.alpha.legkogotovit.recipe.RecipeModel;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.LinksHeshMap;
import com.alpha.legkogotovit.tools.ServerResponseCodes;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.studio2x2.premium.PremiumController;
import com.studio2x2.premium.PremiumSettings;
import com.studio2x2.premium.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CacheController {

	private BaseFuncExtended bf;
	private AsyncHttpClient client;

	/**
	 * File name appended to downloadPath for every archive, so each download writes to the same
	 * path and overwrites the one before.
	 */
	public final static String CACHE_NAME = "_tc.lgc";
	private String downloadPath;
	/**
	 * downloadPath ends with "/" but cachePath does not, so archive entry names and manifest paths
	 * are joined to it as-is. They must start with "/" to land inside the directory.
	 */
	private String cachePath;
	private RecipeAdapter rAdapter;
	private RecipeModel rModel;

	private CacheStateListener listener;

	private CustomViewPager _list;
	private LinearLayout _indicators;
	private TextView _toLoadIndicator;
	private TextView _memoryIndicator;
	private TextView _catCountIndicator;
	private TextView _availableMemoryIndicator;
	private TextView _stateIndicator;

	private LinearLayout _smallIndicators;
	private TextView _smallProgressStateIndicator;
	private ProgressBar _smallPregressBar;
	private TextView _toLoadCurrentCatIndicator;
	private ProgressBar _toLoadAllProgerssBar;
	private TextView _toLoadCatsCountIndicator;

	private LinksHeshMap categories;

	private Context context;

	private final String _ID = "cat_id";
	private final String NAME = "name";
	private final String SAVED_SIZES = "cahce_sizes";
	/**
	 * Settings key holding the JSON of the active queue; saveLinks writes it, and checkLinks and
	 * getLinks read it back.
	 */
	private final String SAVED_LINKS = "cahce_links";
	private final String DATE = "creation_date";
	private final String SIZE = "file_size";
	private final String VER = "ver";
	private final String TAG = "CacheController";

	/**
	 * Phase codes; pause and resume act on the download handler or on cleanUp depending on which
	 * phase is current.
	 */
	private final int STATE_DOWNLOAD_FILE = 0;
	private final int STATE_UNZIP = 1;
	private final int STATE_CLEAN_UP = 2;
	private final int STATE_IMPORT = 3;

	private int currentState = STATE_DOWNLOAD_FILE;

	/**
	 * Free bytes, filled only by updateAvailableMemoryIndicator; getCache refuses to start unless
	 * this exceeds totalMemory, and cancel sets it back to 0.
	 */
	private long availableMemory = 0;
	/**
	 * Set from the manifest "ver" in importCache and stamped on every recipe imported from that
	 * archive.
	 */
	private int currentVer = 1;

	private ServerResponseCodes SRC;
	private PremiumController pController;

	private boolean inProgress = false;
	/**
	 * When set, postUnzip runs cleanUp after the first archive even if more links remain.
	 */
	private boolean isFake = false;
	private boolean isLimited = true;
	/**
	 * Set to true only by setOnChageStateListener; most listener calls also check listener for
	 * null.
	 */
	private boolean isListned = false;

	/**
	 * Volatile because the unzip worker thread polls it while the UI thread changes it in pause
	 * and resume.
	 */
	private volatile boolean onPause = false;

	private LinksHeshMap toDownload = new LinksHeshMap();
	private LinksHeshMap toUpdate = new LinksHeshMap();

	private LinksHeshMap links = toDownload;

	/**
	 * Number of queue items popped so far. Example: with 3 queued, after the first pop links holds
	 * 2 and incr_pos is 1, so the notification shows progress 1 of 3.
	 */
	private int incr_pos = 0;

	private int totalMemory = 0;

	private View template;

	/**
	 * Handler for the file currently downloading; pause, resume and cancel forward to it when it
	 * is set.
	 */
	private CustomBinaryHttpResponseHandler cBinaryHandler = null;

	/**
	 * Entry count of the last extraction, used as the denominator in the import status text and
	 * reset to 0 after a successful import.
	 */
	private int unzipedCounter = 0;
	
	/**
	 * Once hide has run, progress is mirrored into a notification; nothing in this class sets it
	 * back to false.
	 */
	private boolean isHided = false;
	
	private NotificationManager nManager;
	private NotificationCompat.Builder mBuilder;

	/**
	 * Creates the cache directory up front. judge runs before bindTemplate and needs rAdapter, so
	 * the adapter must be assigned before it.
	 */
	public CacheController(Context contex, BaseFuncExtended bFunc, PremiumController pc, RecipeAdapter recipeAdapter) {

		context = contex;

		bf = bFunc;

		client = (new InternetConnection()).getInstance();

		downloadPath = bf.getAppRootDir() + "/_tmp/";

		cachePath = downloadPath + "cache";

		File createFile = new File(cachePath);

		createFile.mkdirs();

		rAdapter = recipeAdapter;
		rModel = new RecipeModel(bf);
		pController = pc;
		SRC = new ServerResponseCodes(bf);

		template = bf.getTemplate(R.layout.template_cache_load_indicators);

		judge();
		bindTemplate();
	}

	/**
	 * Reads the .rconf text, parses it as a recipe, marks it as coming from cache with the
	 * manifest version, and adds it to the adapter. A parse failure is only logged, so one bad
	 * recipe does not stop the import loop.
	 */
	private void applyCacheConf(String filePath) {

		String file = bf.getStringFromFile(filePath);

		currentState = STATE_IMPORT;

		try {
			ParsedRecipe recipe = rModel.parseJSONForSaving(file);
			recipe.setFromCache(1);
			recipe.setVersion(currentVer);
			if (rAdapter.addItemFromCache(recipe) <= 0) {
				bf.say("Ошибка сохранения рецепта!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Debug.e("SavingRecipe", e.getMessage());
		}
	}

	/**
	 * Runs on a worker thread and removes the cached dishes of every category in toUpdate. The
	 * listener is told about each id on the UI thread, and a failure on one id is caught so the
	 * rest still go. toUpdate itself is not emptied here.
	 */
	private void asyncRemoveCache() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				for (int i = 0; i < toUpdate.length(); i++) {
					try {
						// Copied into a final local so the UI-thread runnable below can read it.
						final int id = toUpdate.get(i).catId;
						Debug.i(TAG, "REMOVING CAT " + id);
						rAdapter.removeCacheDish(id);

						if (isListned && listener != null) {

							bf.getUI().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onRemove(id);
								}
							});
						} else {
							Debug.i(TAG, "NO LISTENER FOUNDED");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// Posted after the loop, so the completion message and onCancel come only once
				// every removal has been attempted.
				bf.getUI().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bf.say("Удаление завершено");
						if (isListned && listener != null) {
							listener.onCancel();
						}
					}
				});
			}
		}).start();

	}

	private void initVaribles() {

		inProgress = true;
	}

	/**
	 * Integer division truncates: 1536 bytes gives 1.
	 */
	private int bite2kb(int bytes) {

		if (bytes != 0) {
			return bytes / 1024;
		} else {
			return 0;
		}
	}

	/**
	 * Truncates twice: 5,000,000 bytes → 4882 KB → 4 MB.
	 */
	private int bite2mb(int bytes) {

		if (bytes != 0) {
			return bytes / 1024 / 1024;
		} else {
			return 0;
		}
	}

	/**
	 * long overload used for free-space figures, which can exceed the int range.
	 */
	private long bite2mb(long bytes) {

		if (bytes != 0) {
			return bytes / 1024 / 1024;
		} else {
			return 0;
		}
	}

	/**
	 * 0 paints the amount red (not enough space) and 1 paints it white; other values and a missing
	 * indicator change nothing.
	 */
	private void colorizeMemoryIndicator(int state) {

		if (_memoryIndicator != null) {
			switch (state) {
			case 0:
				_memoryIndicator.setTextColor(bf.getColor(R.color.red));
				break;
			case 1:
				_memoryIndicator.setTextColor(bf.getColor(R.color.white));
				break;
			}
		}
	}

	/**
	 * The StatFs is created on external storage and then re-pointed with restat at the app root,
	 * so the figure describes the filesystem that holds the app root. The cast to long before
	 * multiplying keeps large volumes from overflowing int.
	 */
	private long getFreeMemory() {

		StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());

		stats.restat(bf.getAppRootDir());

		return (long) stats.getBlockSize() * stats.getAvailableBlocks();
	}

	/**
	 * Returns an empty map when nothing is saved or the saved text cannot be restored.
	 */
	private LinksHeshMap getLinks() {

		LinksHeshMap links = new LinksHeshMap();

		try {
			links.restore(bf.getFromSettings(SAVED_LINKS, ""));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return links;
	}

	/**
	 * Returns an empty array when the setting is missing or is not valid JSON.
	 */
	private JSONArray getSizes() {

		JSONArray sizes = new JSONArray();

		try {
			sizes = new JSONArray(bf.getFromSettings(SAVED_SIZES, ""));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sizes;
	}

	/**
	 * Expects cachePath/manifest.list to hold a JSON object with a "list" of relative paths and a
	 * "ver" number. Each path is resolved under cachePath; .rconf files are imported as recipes
	 * and all other files are copied to the same relative path under the app root. Any exception
	 * ends the loop, leaving later entries unimported and unzipedCounter unchanged.
	 */
	private void importCache() {

		if (inProgress) {

			String _tag = "Импорт изображений: ";

			setSmallState(_tag);
			if(unzipedCounter > 0){
				setDataForSmallProgress(unzipedCounter);
			}

			String fromFile = bf.getStringFromFile(cachePath + "/manifest.list");

			try {
				JSONObject mainfest = new JSONObject(fromFile);

				JSONArray list = mainfest.getJSONArray("list");

				setDataForSmallProgress(list.length());

				currentVer = mainfest.getInt("ver");

				for (int i = 0; i < list.length(); i++) {

					// The denominator is the archive entry count from unZip, not list.length().
					setSmallState(_tag+ i + "/" + unzipedCounter);
					if(isHided){
						incrementNotification(_tag+ i + "/" + unzipedCounter);
					}
					incrementSmallProgres(i);

					String path = list.getString(i);

					Debug.i(TAG, "PATH: " + path);

					// A path is used only if it resolves inside both the cache directory and the
					// app root. For example, "/../x" would leave cachePath and is skipped.
					if (!isInsideDir(cachePath, cachePath + path)
							|| !isInsideDir(bf.getAppRootDir(), bf.getAppRootDir() + path)) {
						Debug.w(TAG, "SKIP PATH: " + path);
						continue;
					}

					// Matches ".rconf" anywhere in the path, not only as the extension.
					if (path.contains(".rconf")) {
						applyCacheConf(cachePath + path);
					} else {
						bf.copyFile(cachePath + path, bf.getAppRootDir() + path, false);
					}
				}

				unzipedCounter = 0;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Pops the head of the queue. Example: queue [A,B] with incr_pos 0 returns A's link, sets the
	 * counter label to "1", leaves [B] saved and sets incr_pos to 1. If the head cannot be read it
	 * returns "" but still advances incr_pos.
	 */
	private String incrementCache() {

		String cachLink = "";

		try {
			CacheItem item = links.get(0);
			cachLink = item.link;

			incrementMainProgres(incr_pos);

			removeFromDownloads(item.catId);

			links.remove(item.catId);
			saveLinks();

		} catch (Exception e) {
			e.printStackTrace();
		}

		incr_pos ++;

		return cachLink;
	}

	private void saveLinks() {
		bf.putToSettings(SAVED_LINKS, links.getJSON());
	}

	/**
	 * Extraction runs on its own thread so the call that delivered the finished download returns
	 * at once.
	 */
	private void unpackCache(final String archive) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				currentState = STATE_UNZIP;
				setSmallState("Расспаковка");
				Debug.i(TAG, "Begin unzip: " + archive);
				unZip(archive, cachePath);

			}
		}).start();
	}

	/**
	 * Refreshing free memory here is what gives getCache a current availableMemory to compare
	 * against.
	 */
	public void updateIndicators() {

		updateToLoadIndicator();
		updateMemoryIndicator();
		updateCatCountIndicator();
		updateAvailableMemoryIndicator();

		setDataForMainProgress(links.length());
	}

	/**
	 * Only the first selection of an id counts toward totalMemory, because put reports whether the
	 * item was added. categories must be set first; otherwise the lookup fails, is caught, and
	 * nothing changes.
	 */
	public void addToDownload(int id) {

		try {

			CacheItem item = categories.getById(id);

			if (toDownload.put(item)) {

				totalMemory += item.size;

				updateIndicators();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same as addToDownload but leaves the indicators as they are, for adding many ids before one
	 * refresh.
	 */
	public void addToDownloads(int id) {

		try {

			CacheItem item = categories.getById(id);

			if (toDownload.put(item)) {

				totalMemory += item.size;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only id and version are set; update fills the link later from the server reply, matched by
	 * position.
	 */
	public void addToUpdate(int id, int ver) {

		try {
			Debug.i(TAG, "Add to update :" + id);
			Debug.i(TAG, "Add to update V:" + ver);
			CacheItem item = new CacheItem();
			item.catId = id;
			item.version = ver;
			toUpdate.put(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A stored queue shorter than 5 characters counts as none.
	 */
	public boolean checkLinks() {

		boolean linksReady = false;

		if (bf.containsInSettings(SAVED_LINKS)) {

			String links = bf.getFromSettings(SAVED_LINKS, "");

			if (links.equals(null) || links.length() < 5) {
				Debug.w(TAG, "RESTORED: " + links);
				linksReady = false;
			} else {
				Debug.w(TAG, "RESTORED: " + links);
				linksReady = true;
			}

		}

		return linksReady;
	}

	/**
	 * Asks the server for one download link per queued category and then starts the download
	 * chain. Free users with more than 5 categories are stopped here.
	 */
	public void getCacheFilesPath() {
		
		if(!bf.isCacheEnabled()  && links.length() > 5){
			setState("Ошибка! Превышен лимит свободной версии!");
			// getCache hid the list; it comes back, so fewer can be picked.
			inProgress = false;
			toggleList();
			return;
		}

		if (pController == null) {
			pController = new PremiumController(context, bf);
		}

		long time = 0;
		Purchase purchase = null;

		// Purchase data comes from the cache purchase if its flag is set, otherwise from the full
		// premium purchase; with neither, no purchase fields are sent.
		if (bf.getFromSettings(PremiumSettings.SKU_ENABLE_CACHE, false)) {
			try {

				time = bf.getFromSettings(PremiumSettings.SKU_ENABLE_CACHE + "_valid", 0L);

				purchase = pController.getPurchase(PremiumSettings.SKU_ENABLE_CACHE);

			} catch (Exception e) {
				e.printStackTrace();
				bf.say("Ошибка проверки сертификата покупки. Повторите попытку позже!");
			}
		} else if (bf.getFromSettings(PremiumSettings.SKU_FULL_PREMIUM, false)) {
			time = bf.getFromSettings(PremiumSettings.SKU_FULL_PREMIUM + "_valid", 0L);
			purchase = pController.getPurchase(PremiumSettings.SKU_FULL_PREMIUM);
		} else {
			// Fixed value sent as lv_date when no purchase flag is set: 1000 * 90 = 90000.
			time = 1000 * 90;
		}

		String url = "http://www.cookery.example/get/api_v2/api.php?action=giveMeCache&lv_date=" + time+bf.getAppVersionInParam();
		RequestParams params = new RequestParams();

		if (purchase != null) {
			params.put("original", purchase.getOriginalJson());
			params.put("signature", purchase.getSignature());
			params.put("SKU", purchase.getSku());
		}

		params.put("links", links.getLinksJSON());

		Debug.i(TAG, "DOwnload cach links " + links.toString());

		Debug.i(TAG, "page===>" + url);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(Throwable e) {

				Debug.e(TAG, "downLoad: " + e.toString());
				e.printStackTrace();

				setState("Ошибка! Сервер сейчас не доступен, повторите попытку позже");

			};

			@Override
			public void onSuccess(String response) {

				try {

					Debug.i(TAG, "downLoad =>" + response);

					if (SRC.parseResponse(response)) {

						JSONArray array = new JSONArray(response);

						for (int i = 0; i < array.length(); i++) {

							// The i-th returned link goes to the i-th queued item, so the reply
							// must follow the queue's order. A reply longer than the queue makes
							// get(i) throw, which lands in the catch below.
							toDownload.get(i).link = array.getString(i);
						}

						links = toDownload;

						initVaribles();

						saveLinks();

						initLoadingCache();
					} else {
						inProgress = false;
						// A rejected reply ends the run and re-applies judge's settings check.
						judge();
						setState("Ошибка при инициалищации загрузки!");
					}

				} catch (Exception e) {
					e.printStackTrace();
					setState("Ошибка при инициалищации загрузки!");
				}

			};
		});
	}

	/**
	 * Starts a download of the selected categories. availableMemory must be strictly greater than
	 * totalMemory, and it stays 0 until updateAvailableMemoryIndicator has run. Example: 50 MB
	 * selected with 40 MB free shows the refusal and turns the amount red.
	 */
	public void getCache() {

		if (availableMemory > totalMemory) {
			colorizeMemoryIndicator(1);

			links = toDownload;

			if (links.length() > 0) {

				initVaribles();

				// The queue is saved before any network call, so it can be restored with
				// restoreLinks if the run is interrupted.
				saveLinks();

				toggleList();

				setDataForMainProgress(links.length());

				getCacheFilesPath();
			} else {
				bf.say("Не выбрано ниодной категории");
			}

		} else {
			bf.say("На устройстве недостаточно свободного места");

			colorizeMemoryIndicator(0);

		}

	}

	public int getToUpdatesLength() {
		return toUpdate.length();
	}

	public void hideSmallProgressBar() {

		bf.getUI().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (_smallIndicators != null) {
					_smallIndicators.setVisibility(View.GONE);
				}

			}
		});
	}

	public boolean inProgress() {

		return inProgress;
	}

	/**
	 * Marks a run as active without a queue; the next successful extraction then goes straight to
	 * cleanUp.
	 */
	public void fakeInProgress() {

		isFake = true;

		inProgress = true;
	}

	/**
	 * Adds 1 to the overall bar and shows pos + 1, so the first item (pos 0) reads "1".
	 */
	public void incrementMainProgres(final int pos) {

		bf.getUI().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (_toLoadAllProgerssBar != null) {
					_toLoadAllProgerssBar.incrementProgressBy(1);
				}

				if (_toLoadCurrentCatIndicator != null) {
					_toLoadCurrentCatIndicator.setText(""+(pos+1));
				}

			}
		});

	}

	/**
	 * Adds pos to the bar rather than setting it.
	 */
	public void incrementSmallProgres(final int pos) {

		bf.getUI().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (_smallPregressBar != null) {
					_smallPregressBar.incrementProgressBy(pos);
				}

			}
		});

	}

	public void init() {

		updateIndicators();
	}

	/**
	 * Each completed archive calls this again through postUnzip, which chains the queue one item
	 * at a time. An empty queue ends the run here.
	 */
	public void initLoadingCache() {

		bf.getUI().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (links.length() > 0) {

					String path = incrementCache();

					downloadCacheFile("http://www.cookery.example" + path, downloadPath);

				} else {
					inProgress = false;
					hideSmallProgressBar();
				}
			}
		});

	}

	public boolean isLimited() {

		return isLimited;
	}

	/**
	 * Only categories marked through addToUpdate or setForUpdate are removed.
	 */
	public void removeCache() {
 
		if (toUpdate.length() > 0) {

			bf.say("Удаление...");

			asyncRemoveCache();

		} else {
			bf.say("Нечего удалять, Вы - невнимательный человек!");
		}
	}

	public void removeFromDownload(int id) {

		Debug.i(TAG, "ID TO REMOVE " + id);

		try {
			if (toDownload.remove(id)) {

				totalMemory -= categories.getById(id).size;

				updateIndicators();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void removeFromDownloads(int id) {

		Debug.i(TAG, "ID TO REMOVES " + id);

		try {
			if (toDownload.remove(id)) {

				totalMemory -= categories.getById(id).size;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void removeFromToUpdate(int id) {

		toUpdate.remove(id);
	}

	public void restoreLinks() {

		links = getLinks();
	}

	/**
	 * In the download phase the handler is paused directly. In the unzip phase the extraction loop
	 * waits while onPause stays true.
	 */
	public void pause() {

		onPause = true;
		
		if(currentState == STATE_DOWNLOAD_FILE && cBinaryHandler !=null){
			
			cBinaryHandler.pause();
		}
		
		setState("Приостановлено");

		if (isListned && listener != null) {
			listener.onPause();
		}
	}

	/**
	 * Clears the saved queue and counters first, then stops the download and tells the listener.
	 * reset then toggles the list back into view.
	 */
	public void cancel() {

		links = new LinksHeshMap();

		saveLinks();

		incr_pos = 0;
		availableMemory = 0;
		totalMemory = 0;

		inProgress = false;

		if(cBinaryHandler != null){
			cBinaryHandler.cancel();
		}
		
		if (isListned && listener != null) {

			listener.onCancel();
		}

		reset();
	}

	/**
	 * init refreshes the indicators against the new empty queue, and clearDownloadHistory saves
	 * that empty queue again.
	 */
	private void reset() {

		links = new LinksHeshMap();

		onPause = false;
		inProgress = false;

		incr_pos = 0;

		isFake = false;

		init();

		toggleList();
		
		clearDownloadHistory();
	}

	public void clearDownloadHistory() {
		saveLinks();
	}

	/**
	 * A pause during clean-up is resumed by running cleanUp again. An unzip in progress picks up
	 * by itself once it sees onPause false.
	 */
	public void resume() {

		onPause = false;

		if(currentState == STATE_DOWNLOAD_FILE){
			if(cBinaryHandler != null){
				cBinaryHandler.resume();
			}
		}else if(currentState == STATE_CLEAN_UP){
			cleanUp();
		}
		
		if (isListned && listener != null) {
			listener.onContinue();
		}
	}

	public void setAvailableMemoryIndicator(TextView indicator) {

		_availableMemoryIndicator = indicator;
	}

	public void setCatCountIndicator(TextView indicator) {

		_catCountIndicator = indicator;
	}

	/**
	 * Each entry needs cat_id (parsed from a string), name and file_size in bytes. A malformed
	 * entry is skipped on its own without dropping the others.
	 */
	public void setCategoriesData(JSONArray categoryArray) {

		categories = new LinksHeshMap();

		for (int i = 0; i < categoryArray.length(); i++) {

			try {

				JSONObject category = categoryArray.getJSONObject(i);

				CacheItem item = new CacheItem();

				item.catId = bf.String2int(category.getString(_ID));
				item.name = category.getString(NAME);
				item.size = category.getInt(SIZE);

				categories.put(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Also resets the current-item label to "1", since a new run starts from the first item.
	 */
	public void setDataForMainProgress(final int max) {

		bf.getUI().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (_toLoadAllProgerssBar != null) {
					_toLoadAllProgerssBar.setMax(max);
				}

				if (_toLoadCurrentCatIndicator != null) {
					_toLoadCurrentCatIndicator.setText("1");
				}
				
				if (_toLoadCatsCountIndicator != null) {
					_toLoadCatsCountIndicator.setText("" + max);
				}

			}
		});

	}

	public void setDataForSmallProgress(final int max) {

		bf.getUI().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (_smallPregressBar != null) {
					_smallPregressBar.setMax(max);
					_smallPregressBar.invalidate();
				}

			}
		});

	}

	/**
	 * Same effect as addToUpdate: queues id and version with no link yet.
	 */
	public void setForUpdate(int id, int ver) {

		Debug.i(TAG, "Set for update links " + id + " with ver "+ver);
		CacheItem item = new CacheItem();
		try {
			item.catId = id;
			item.version = ver;
			toUpdate.put(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setIndicators(LinearLayout indicator) {

		_indicators = indicator;
	}

	/**
	 * Only isListned is checked here, not listener itself.
	 */
	public void setLimited(boolean isLimited) {

		Debug.i(TAG,"SET LIMIT "+isLimited);
		
		this.isLimited = isLimited;

		if (isListned) {

			listener.onLimitChange(isLimited);
		}

	}

	public void setMemoryIndicator(TextView indicator) {

		_memoryIndicator = indicator;
	}

	public void setOnChageStateListener(CacheStateListener listener) {

		isListned = true;

		this.listener = listener;
	}

	public void setRootList(CustomViewPager pager) {

		_list = pager;
	}

	public void setSmallIndicators(LinearLayout indicator) {

		_smallIndicators = indicator;
	}

	/**
	 * The null check runs on the calling thread before the text is posted to the UI thread.
	 */
	public void setState(final String state) {
		

				if (_stateIndicator!=null) {
					
					bf.getUI().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							_stateIndicator.setText(state);
						}
					});
				}

	}

	public void setSmallState(final String state) {

				if (_smallProgressStateIndicator!=null) {
					
					bf.getUI().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							_smallProgressStateIndicator.setText(state);
						}
					});
				}

	}

	public void setStateIndicator(TextView indicator) {

		_stateIndicator = indicator;
	}

	public void setSmallProgressBar(ProgressBar indicator) {

		_smallPregressBar = indicator;
	}

	public void setToLoadAllProgerssBar(ProgressBar bar) {

		_toLoadAllProgerssBar = bar;
	}

	public void setToLoadCatsCountIndicator(TextView indicator) {

		_toLoadCatsCountIndicator = indicator;
	}

	public void setToLoadCurrentCatIndicator(TextView indicator) {

		_toLoadCurrentCatIndicator = indicator;
	}

	public void setSmallProgressStateIndicator(TextView indicator) {

		_smallProgressStateIndicator = indicator;
	}

	public void setToLoadIndicator(TextView indicator) {

		_toLoadIndicator = indicator;
	}

	public void showSmallProgressBar() {

		bf.getUI().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (_smallIndicators != null) {
					_smallIndicators.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/**
	 * Swaps visibility between the category list and the progress indicators, so every call flips
	 * the screen. Each pair of calls (start and finish or cancel) must stay balanced.
	 */
	public void toggleList() {

		if (_list != null) {
			if (_list.getVisibility() == View.VISIBLE) {
				if (_indicators != null) {
					_list.setVisibility(View.GONE);
					_indicators.setVisibility(View.VISIBLE);
				} else {
					_list.setVisibility(View.GONE);
					Debug.e(TAG, "LIST NULL!");
				}

			} else {
				if (_indicators != null) {
					_list.setVisibility(View.VISIBLE);
					_indicators.setVisibility(View.GONE);
				} else {
					_list.setVisibility(View.VISIBLE);
					Debug.e(TAG, "INDICATORS NULL!");
				}
			}

		} else {
			Debug.e(TAG, "LIST NULL!");
		}

	}

	/**
	 * Sends the categories in toUpdate with their versions and queues whatever links come back.
	 * Unlike getCache, it does no free-space check.
	 */
	public void update() {

		if( (!bf.isCacheEnabled()  && toUpdate.length() > 5)){
			bf.say("Купи PRO и будешь BRO!");
			return;
		}
	
		if (pController == null) {
			pController = new PremiumController(context, bf);
		}

		Purchase purchase = null;
		long time;

		if (bf.isCacheEnabled()) {
			time = bf.getFromSettings(PremiumSettings.SKU_ENABLE_CACHE + "_valid", 0L);
			purchase = pController.getPurchase(PremiumSettings.SKU_ENABLE_CACHE);
		} else if (bf.isCacheEnabled() && bf.containsInSettings(PremiumSettings.SKU_FULL_PREMIUM)) {
			time = bf.getFromSettings(PremiumSettings.SKU_FULL_PREMIUM + "_valid", 0L);
			purchase = pController.getPurchase(PremiumSettings.SKU_FULL_PREMIUM);
		} else {
			// Fixed lv_date sent when no purchase applies: 1000 * 90 + 1000 = 91000.
			time = 1000 * 90 + 1000;
		}

		RequestParams params = new RequestParams();

		if (purchase != null) {
			params.put("original", purchase.getOriginalJson());
			params.put("signature", purchase.getSignature());
			params.put("SKU", purchase.getSku());
		}

		params.put("links", toUpdate.getLinksJSON());
		params.put("versions", toUpdate.getVersionsJSON());
		Debug.i(TAG, "links: " + toUpdate.toString());
		
		
		String url = "http://www.cookery.example/get/api_v2/api.php?action=updateMyCache&lv_date=" +time+bf.getAppVersionInParam();
		Debug.i(TAG, "checkForUpdate===> " + url);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {

				Debug.e(TAG, "downLoad: " + error.toString());
				error.printStackTrace();

				setState("Ошибка при проверке лицензии");

			};

			@Override
			public void onSuccess(String response) {

				try {

					Debug.i(TAG, "update =>" + response);

					JSONArray cLinks = new JSONArray(response);

					if (cLinks.length() > 0) {

						incr_pos = 0;

						for (int i = 0; i < cLinks.length(); i++) {

							// Links are matched to toUpdate items by position, as in
							// getCacheFilesPath.
							toUpdate.get(i).link = cLinks.getString(i);
						}

						links = toUpdate;

						initVaribles();

						saveLinks();

						toggleList();

						setDataForMainProgress(links.length());

						initLoadingCache();
					} else {
						bf.say("Обновлений нет!");
					}

				} catch (Exception e) {
					e.printStackTrace();
					setState("Ошибка при обновлении");
				}

			};
		});

	}

	/**
	 * Refreshing the text also refreshes availableMemory, which getCache depends on.
	 */
	public void updateAvailableMemoryIndicator() {

		availableMemory = getFreeMemory();

		if (_availableMemoryIndicator != null) {
			_availableMemoryIndicator.setText(bite2mb(availableMemory) + " MB");
		}
	}

	public void updateCatCountIndicator() {

		if (_catCountIndicator != null) {
			_catCountIndicator.setText("" + links.length());
		} else {
			Debug.w(TAG, "_catCountIndicator is NULL!");
		}

	}

	/**
	 * Shows the selected size plus a 10 MB margin, and shows 0 when the result is 10 MB or less.
	 * Example: nothing selected gives 10 → "0 MB"; 5 MB selected gives "15 MB".
	 */
	public void updateMemoryIndicator() {

		if (_memoryIndicator != null) {

			int i = 0;

			if (bite2mb(totalMemory + 10 * 1024 * 1024) > 10) {
				i = bite2mb(totalMemory + 10 * 1024 * 1024);
			}

			_memoryIndicator.setText(i + " MB");

		}

	}

	/**
	 * A negative total from the add and remove bookkeeping is shown as 0.
	 */
	public void updateToLoadIndicator() {

		if (_toLoadIndicator != null) {

			int size = bite2mb(totalMemory);

			if (size < 0) {
				size = 0;
			}

			_toLoadIndicator.setText(size + " MB");

		}

	}

	/**
	 * Extracts the entries in order and counts them for the progress text. Cancelling (inProgress
	 * false) closes the stream and reports failure. Any exception also reports failure, and only a
	 * full pass reports success, so postUnzip runs exactly once per call.
	 */
	public void unZip(String _zipFile, String _targetLocation) {

		dirChecker(_targetLocation);

		currentState = STATE_UNZIP;
		int counter = 0;

		try  {
			FileInputStream fin = new FileInputStream(_zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = zin.getNextEntry();
			String text = "Извлечение файлов: ";
			while (ze != null) {

				// while paused the loop waits on the current entry; without progress the extraction stops
				if (onPause || !inProgress) {
					Debug.i(TAG, "pause: " + onPause + " progress: " + inProgress);
					if (!inProgress) {
						zin.close();
						postUnzip(false, _zipFile);
						return;
					}
					continue;
				}

				if (ze != null) {

					
					setSmallState(text + counter);
					if(isHided){
						incrementNotification(text + counter);
					}

					if (ze.isDirectory()) {
						dirChecker(ze.getName());
					} else if (!isInsideDir(_targetLocation, _targetLocation + ze.getName())) {

						Debug.w(TAG, "SKIP ENTRY: " + ze.getName());
						zin.closeEntry();

					} else {

						Debug.i(TAG, "UNZIP TO: " + _targetLocation + ze.getName());

						// Creates the entry's parent folders first, since the archive need not
						// list directories before their files.
						dirChecker(getPath(_targetLocation + ze.getName()));
						byte[] buffer = new byte[16 * 1024];
						FileOutputStream fout = new FileOutputStream(_targetLocation + ze.getName());
						int read;
						while ((read = zin.read(buffer)) != -1) {

							fout.write(buffer, 0, read);

						}

						zin.closeEntry();
						fout.close();

					}

					// Advances only after the current entry is fully written or skipped, so a
					// pause that begins mid-loop resumes on the same entry.
					ze = zin.getNextEntry();
				}
				counter++;
				unzipedCounter = counter;
			}

			zin.close();

		} catch (Exception e) {
			e.printStackTrace();
			postUnzip(false, _zipFile);
			return;
		}

		postUnzip(true, _zipFile);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
	 * stops "/r/cache2" from counting as inside "/r/cache".
	 */
	private boolean isInsideDir(String dir, String path) throws IOException {

		String base = new File(dir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();

		return target.equals(base) || target.startsWith(base + File.separator);
	}

	/**
	 * mkdirs also creates any missing parent folders.
	 */
	private void dirChecker(String dir) {

		File f = new File(dir);
		if (!f.isDirectory()) {
			Debug.i(TAG, "CREATE PATH: " + dir);
			f.mkdirs();
		}
	}

	/**
	 * Ends a run. The directory is deleted on a background thread while the remaining steps
	 * (restoring the list, clearing the saved queue, finishing the notification, calling
	 * listener.isFinish and clearing inProgress) go on at once on the calling thread.
	 */
	private void cleanUp() {

		currentState = STATE_CLEAN_UP;

		showSmallProgressBar();

		setSmallState("Удаление мусора...");

		if(isHided){
			incrementNotification("Удаление мусора...");
		}
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				File downloadDir = new File(cachePath);

				if (downloadDir.isDirectory()) {
					deleteDirectory(downloadDir);
				} else {
					downloadDir.delete();
				}
			}
		}).start();

		hideSmallProgressBar();

		bf.getUI().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				toggleList();
			}
		});

		clearDownloadHistory();
		
		if(isHided){
			finishNotification();
		}
		
		links = new LinksHeshMap();
		saveLinks();

		if (isListned && listener != null) {

			bf.getUI().runOnUiThread(new Runnable() {
				public void run() {
					listener.isFinish();
				}
			});

		}
		
		inProgress = false;
		
		Debug.i(TAG, "NO LISTENER FOUNDED");
	}

	/**
	 * A new handler is made for each file. currentState is set before the request so that a pause
	 * during the transfer reaches this handler.
	 */
	private void downloadCacheFile(String url, String place) {

		Debug.i(TAG, "DOWNLOAD CACHE FILE =>>>" + url+ " TO ===> "+place);
		
		cBinaryHandler = getBinaryHandler(place + CACHE_NAME);
		
		currentState = STATE_DOWNLOAD_FILE;

		client.get(url, cBinaryHandler);
	}

	/**
	 * Keeps everything up to the last "/": "a/b/c.png" → "a/b/", "/x/y" → "/x/", and a name with
	 * no "/" gives "".
	 */
	private String getPath(String file) {

		String[] parts = file.split("/");
		String path = "";

		for (int i = 0; i < parts.length - 1; i++) {
			path += parts[i] + "/";
		}

		return path;
	}

	/**
	 * On success the archive is deleted and its contents imported. On failure the archive is left
	 * where the next download will overwrite it. Either way the queue moves on unless it is
	 * paused, and an empty queue in an active run ends in cleanUp.
	 */
	private void postUnzip(boolean state, String archive) {

		if (state) {
			File cacheFile = new File(archive);

			Debug.i(TAG, "UNZIPED");

			cacheFile.delete();

			importCache();

			if (links.length() == 0 || isFake) {
				cleanUp();
			}

			// With an empty queue this call clears inProgress and hides the small bar rather than
			// downloading.
			initLoadingCache();

			hideSmallProgressBar();

		} else {

			setSmallState("Ошибка распаковки! Возможно файл поврежден!");

			if (links.length() > 0) {
				if(!onPause){
					initLoadingCache();
				}
			} else if (inProgress) {
				cleanUp();
			}

		}
	}

	/**
	 * place is the archive path on disk; it is passed to the handler's constructor, read back for
	 * extraction on success, and passed to postUnzip on failure.
	 */
	private CustomBinaryHttpResponseHandler getBinaryHandler(final String place){
		
		CustomBinaryHttpResponseHandler h =  new CustomBinaryHttpResponseHandler(Settings.allowedContentTypes, place) {

			@Override
			public void onProgress(int bytesWritten, int totalSize) {

				super.onProgress(bytesWritten, totalSize);

				// The bar maximum is reset to the total byte count on every progress callback.
				setDataForSmallProgress(totalSize);

				setSmallState(bite2kb(bytesWritten) + "kb/" + bite2kb(totalSize) + "kb");

				if(isHided){
					incrementNotification(bite2kb(bytesWritten) + "kb/" + bite2kb(totalSize) + "kb");
				}
				
				incrementSmallProgres(bytesWritten / 5000);
				showSmallProgressBar();

			}

			@Override
			public void onStart() {
				showSmallProgressBar();
			}
			
			// Empty override, so this handler sends no retry messages.
			@Override
			public void sendRetryMessage() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				Debug.i(TAG, "FINISH");
				unpackCache(place);
			}

			@Override
			public void onFailure(int code, Header[] headers, byte[] binaryData, Throwable error) {

				for (int i = 0; i < headers.length; i++) {
					Debug.e(TAG, headers[i].toString());
				}

				error.printStackTrace();
				
				// A failed download goes through the same path as a failed extraction, so the
				// queue still moves on to the next item.
				postUnzip(false, place);
			}

		};
		
		return h;
	}
	
	/**
	 * Deletes depth-first and returns whether the top directory itself was removed. A file that
	 * fails to delete makes that final delete fail.
	 */
	private boolean deleteDirectory(File path) {

		if (path.exists()) {
			try {

				File[] files = path.listFiles();

				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return (path.delete());
	}

	/**
	 * If the settings flag is set, every cached recipe is removed from the adapter. The flag is
	 * cleared only when that removal succeeds, so a failed attempt repeats the next time a
	 * controller is built.
	 */
	private void judge() {

		Debug.i(TAG, "kill.com.alpha.legkogotovit.enable.cache: "
				+ bf.getFromSettings("kill.com.alpha.legkogotovit.enable.cache", false));

		if (bf.getFromSettings("kill.com.alpha.legkogotovit.enable.cache", false)) {

			boolean state = rAdapter.removeAllItemFromCach();

			if (state) {
				bf.putToSettings("kill.com.alpha.legkogotovit.enable.cache", false);
			}

			Debug.w(TAG, "Implemented Judgment: " + state);
		}

	}

	/**
	 * Builds the notification only on the first call; tapping it opens CacheActivity.
	 */
	public void hide(NotificationManager notyManager){
		
		if(!isHided){

			nManager = notyManager;
			
			Intent intent = new Intent(context, CacheActivity.class);
		    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

			isHided = true;
			
			mBuilder= new NotificationCompat.Builder(context);
			mBuilder.setContentTitle("Загрузка...");
			mBuilder.setSmallIcon(R.drawable.ico_launcher);
			mBuilder.setContentIntent(pIntent);
		}
		
		isHided = true;
	}
	
	/**
	 * Works only after hide has set mBuilder and nManager. Progress is items popped over items
	 * popped plus items still queued, e.g. 2 of 5 when 3 remain.
	 */
	private void incrementNotification(String text){
		
		mBuilder.setProgress(links.length() + incr_pos, incr_pos, false);
		mBuilder.setContentText(text);
		nManager.notify(0, mBuilder.build());
		
	}

	/**
	 * Posts the finished state and then cancels notification 0 straight away.
	 */
	private void finishNotification(){
		
		if(mBuilder != null){
			mBuilder.setContentTitle("Загрузка завершена");
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setAutoCancel(true);
			mBuilder.setProgress(100, 100, false);
			
			nManager.notify(0, mBuilder.build());
			
			nManager.cancel(0);
		}
		
	}
	
	/**
	 * Connects only the widgets inside the template. The memory, to-load, free-space and
	 * category-count indicators come from their setters.
	 */
	private void bindTemplate() {

		setIndicators((LinearLayout) template.findViewById(R.id.loadIndicators));
		setToLoadCurrentCatIndicator((TextView) template.findViewById(R.id.toLoadCurentCatIdicator));
		setToLoadCatsCountIndicator((TextView) template.findViewById(R.id.toLoadCatsCountIndicator));
		setToLoadAllProgerssBar((ProgressBar) template.findViewById(R.id.toLoadAllProgerssBar));
		setStateIndicator((TextView) template.findViewById(R.id.currentStateIndicator));

		setSmallIndicators((LinearLayout) template.findViewById(R.id.toLoadSmallIndicators));
		setSmallProgressStateIndicator((TextView) template.findViewById(R.id.smallIndicatorState));
		setSmallProgressBar((ProgressBar) template.findViewById(R.id.smallProgressBar));

		Button cancel = (Button) template.findViewById(R.id.toLoadCancel);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * The template is inflated once and reused, so it is removed from any earlier parent first;
	 * Android throws if a view that already has a parent is added to another.
	 */
	public View getTemplate() {

		ViewGroup parent = (ViewGroup) template.getParent();

		if (parent != null) {
			parent.removeView(template);
		}

		return template;
	}
}
