/*
 * Holds shared constants for the application; interface fields are implicitly public, static and
 * final. They cover server endpoint URLs, update file locations, folder names, intent and state
 * keys, list and eco-mode codes, UI defaults, sound asset paths, database settings and user-facing
 * messages in Russian. Most action endpoints are built by appending an action name to _ActionURL,
 * so each ends where the caller appends its own query values.
 */
package com.alpha.legkogotovit.settings;

import com.alpha.legkogotovit.R;

/**
 * Settings class for all application
 */
public interface Settings {
	// Analytics codes
	static final String _VKCode = "VK_APP_ID";
	static final String _FBCode = "FB_APP_ID";
	static final String _GACode = "GA_TRACKING_ID";
	
	/**
	 * Ends with "action=", so appending a name gives, e.g., ".../api.php?action=getComments&pid=",
	 * and the caller appends the recipe id. Entries that end in "&" expect further key=value
	 * pairs.
	 */
	static final String _ActionURL = "http://www.recipes.example/get/api_v2/api.php?action=";
	static final String _addCommentAsSpam = _ActionURL+"commentSpamControl&pid=";
	static final String _getRecipeComments = _ActionURL+"getComments&pid=";
	static final String _getRecipeCommentsAnswer = _ActionURL+"getAnswer";
	static final String _sendRecipeComment = _ActionURL+"addComment";
	static final String _widgetNewRecipePath = _ActionURL+"getWidgetsData&type=newrecipe";
	static final String _widgetRanodmRecipePath = _ActionURL+"getWidgetsData&type=random";
	/**
	 * These two are written out in full with "api.php/?action=" instead of being built from
	 * _ActionURL, so changing _ActionURL does not change them.
	 */
	static final String _mainCategory = "http://www.recipes.example/get/api_v2/api.php/?action=Main";
	static final String _cacheList = "http://www.recipes.example/get/api_v2/api.php/?action=getCacheList";
	static final String _getCache = _ActionURL+"getDishImgs";
	static final String _getDishIco = _ActionURL+"getDishImg&pid=";
	static final String _getRooms = _ActionURL+"loadFeedbackRooms";
	static final String _addRoom = _ActionURL+"addRoom&";
	static final String _getRoomsMessages = _ActionURL+"loadRoomsMessages&";
	static final String _addRoomMessage = _ActionURL+"addRoomMessage&";
	static final String _refreshRoomsMessages = _ActionURL+"refreshRoomMessages&";
	static final String _delRoom = _ActionURL+"delRoom&";
	
	/**
	 * _baseURL and _URL are separate literals. The update files under "/downloads/app/" are built
	 * from _baseURL, and each debug variant sits beside its release file.
	 */
	static final String _baseURL = "http://www.recipes.example";
	static final String _URL = "http://www.recipes.example/get/api_v2/api.php";
	static final String _diffAppPathDebug = _baseURL+"/downloads/app/app_diff_debug.txt";
	static final String _versionAppPathDebug = _baseURL+"/downloads/app/app_version_debug.txt";
	static final String _diffAppPath = _baseURL+"/downloads/app/app_diff.txt";
	static final String _versionAppPath = _baseURL+"/downloads/app/app_version.txt";	
	static final String _updateAppPath = _baseURL+"/downloads/app/";
	static final String _classPath = "com.alpha.legkogotovit";
	/**
	 * Concatenates to "com.alpha.legkogotovit.LegkogotovitService".
	 */
	static final String _servicePath = _classPath+".LegkogotovitService";

	// Application folders name
	static final String _oldAppFolder = "/legkogotovit";
	static final String _appDownloads = "/_tmp/";
	static final String _appSmallImg = "/60_60/";
	static final String _appLargeImg = "/391_0/";
	/**
	 * Resolves to "/Android/data/com.alpha.legkogotovit"; the image subfolders below are relative
	 * names.
	 */
	static final String _appImgFolder = "/Android/data/"+_classPath;
	static final String _appRecipeImgFolder = "/i/recipes/";
	static final String _appCatImgFolder = "/i/dishes/";
	static final String _appCache = "/cache";
	
	// Application parralels handlers
	static final String Handler_prefix = "getPage_";
	/**
	 * List layout codes: 0 for the old layout and 1 for the new one.
	 */
	static final int LIST_TYPE_OLD = 0;
	static final int LIST_TYPE_NEW = 1;
	
	// Debug data
	static final boolean _debug = false;

	// Application constants
	static final String[] menuListTitles = {"Первые блюда", "Основные блюда", "Салаты", "Закуски", "Соусы и запрвки", "Выпечка и десерты", "Домашние заготовки", "Напитки"};
	static final String[] Handlers = {"Main", "lvl1", "lvl2", "getRecipe", "search"};
	static final String CON_IS_LAST = "islast";
	static final String CON_CURRENT_PID = "currentPID";
	static final String CON_CURRENT_ITEM = "CurrentItem";
	static final String CON_CURRENT_HANDLER = "currentHandler";
	static final String CON_OFFLINE_CATEGORY_ID = "offlineCategoryId";
	static final String CON_INIT_PID = "initPID";
	/**
	 * CON_HISTORY_CATEGORIES and CON_CONTENT both hold "content", so a value stored under one is
	 * read back under the other.
	 */
	static final String CON_HISTORY_CATEGORIES = "content";
	static final String CON_CONTENT = "content";
	static final String SEARCHING_TYPE = "searchingType";
	static final String[] menuListImgs = {};
	/**
	 * Entries are whole header values with their charset parameter, e.g. "text/html;
	 * charset=UTF-8", not bare media types.
	 */
	static final String[] allowedContentTypes = {"image/png", "image/jpeg", "application/zip", "image/gif", "text/html; charset=ISO-8859-1", "text/html; charset=UTF-8", "text/plain; charset=UTF-8"};
	/**
	 * Four text sizes, from 14 up to 21.
	 */
	static final float[] defaultTextSizes = {14,16,18,21};
	static final String defaultUserName = "guest";
	static final String defaultAnimation = "default";
	static final String ___full = "full";
	static final String ___key = "instaled";
	/**
	 * Image modes are the codes 0 to 2, while the eco-mode types are the strings "always" and
	 * "edge".
	 */
	static final int ECO_MODE_IMAGES_SMALL = 0;
	static final int ECO_MODE_IMAGES_NORMAL = 1;
	static final int ECO_MODE_IMAGES_OFF = 2;
	static final String ECO_MODE_TYPE_ALWAYS = "always";
	static final String ECO_MODE_TYPE_EDGE = "edge";
	/**
	 * These three sound paths are relative and sit under "sounds/".
	 */
	static final String _prepareTimer = "sounds/sound_000.mp3";
	static final String _endTimer = "sounds/sound_001.mp3";
	static final String _defaultAlarmSound = "sounds/alarm_001.mp3";
	
	static final String DB_NAME = "legkogotovit.sqlite3";
	static final int DB_VESION = 6;
	
	/**
	 * These hold resource ids from R, not colour values; they must be resolved through the
	 * resources before use.
	 */
	static final int defaultEnabledTextColor = R.color.white;
	static final int defaultEnabledIconColor = R.color.invisible;
	static final int defaultDisableColor = R.color.disablecolor;
	static final int defaultAnimationDuration = 300;
	static final int defaultBackgroundAlpha = 80;	
	static final int defaultUIDelay = 200;
	static final int defaultItemsCountInList = 10;
	static final int defaultImgHeight = 250;
	static final int scalePopupImg = 150;
	static final int _defaultAlarmDeley = 30;
	/**
	 * A long with the same number, 300000, that _defaultWidgetAutoUpdateInterval holds as an int.
	 */
	static final long _defaultTimerAditionalTimer = 300000L;
	static final long defaultVibroMiliseconds = 30L;
	static final int _defaultItemsLimit = 5;
	static final int _defaultNameLimit = 2;
	static final int _defaultConnectionTimeout = 20000;
	static final int _defaultWidgetAutoUpdateInterval = 300000;
	static final int _defaultNoImage = R.drawable.no_img;
	static final int _defaultPreloadImage = R.drawable.preload_bw;
	static final boolean _pauseOnScroll = true;
	static final boolean _pauseOnFling = true;
	static final int _timersRepeatLimit = 9;	
	
	/**
	 * Messages shown to the user; their text is in Russian, like the other strings in this class.
	 */
	static final String defaultLoadingAbort = "Загрузка прервана...";
	static final String defaultLoadingError = "Идет загрузка, подождите";
	static final String defaultNetworkError = "Интернет соединение отсутствует. Доступны только сохраненные рецепты";
	static final String defaultNetworkNotFoundError = "Сеть недоступна! Приложение работает в оффлайн режиме";
	static final String defaultGetDataError = "Ошибка получения данных. Попробуйте еще раз";
	static final String defaultLoadingMessage = "Загрузка...";
	static final String defaultEndOfRecipeListError = "Это последний рецепт в разделе";
	static final String defaultBeginOfRecipeListError = "Это первый рецепт в разделе";
	static final String defaultConnectionError = "Ошибка подключения. Повторите попытку";
	static final String defaultSearchingLengthError = "Поисковый запрос слишком короткий";
	static final String defaultEmptySearchRequestError = "Поисковый запрос не может быть пустым";
	static final String defaultEmptySavedList = "У вас еще нет сохраненных рецептов";
	/**
	 * Charset name used for text encoding; it is also one of the charsets in allowedContentTypes.
	 */
	static final String _defaultCharset = "UTF-8";
}
