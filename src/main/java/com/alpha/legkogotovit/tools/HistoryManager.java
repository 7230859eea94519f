/*
 * Keeps a back-stack of category listing JSON strings, newest last, in a JSONArray and stores it
 * as one string in settings via bf's getFromSettings and putToSettings. setFlag must run first: it
 * builds the settings key and loads the saved array, and _categories stays null until then.
 * addCategoryToHistory appends on a background thread, skipping repeats and keeping at most ten
 * entries, and getCategoryFromHistory pops the newest. Every change writes the whole array back,
 * and the add thread, the pop and onDestroy all synchronize on this manager.
 */
package com.alpha.legkogotovit.tools;

import com.alpha.legkogotovit.category.Category;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.recipe.Recipes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryManager {
    /**
     * Once the array holds this many entries, an add replaces through replaceInHistory instead of
     * growing it.
     */
    private int MAX_CATEGORY_HISTORY_LENGTH = 10;
    /**
     * Index of the entry that is dropped when a full history takes a new one.
     */
    private int MIN_LIMIT_HISTORY_LENGTH = 2;
    private String TAG = "HistoryManager";
    private String KEY = "content";
    private JSONArray _categories;
    private BaseFuncExtended bf;

    public HistoryManager(BaseFuncExtended bFunc){
        this.bf = bFunc;
        Debug.v(TAG, "Created...");
    }

    public void setFlag(int flag) {
        // Appends to the current key, so calls with 1 and then 2 give content_1_2, not content_2.
        this.KEY = KEY + "_" + flag;
        init();
        Debug.v(TAG, "Set flag " + flag);
    }

    private void init() {
        this.restoreData();
    }

    private void restoreData() {
        String history = this.bf.getFromSettings(KEY, "");
        Debug.v(TAG, "Restoring..." + history);
        // An empty saved string, the default for a missing key, starts a new empty array.
        if (history.length() > 0) {
            this.restoreCategoriesHistory(history);
        } else {
            Debug.i(TAG, "History is " + history);
            _categories = new JSONArray();
        }
    }

    private void restoreCategoriesHistory(String data) {
        try {
            Debug.v(TAG, "Restoring " + data);
            // Malformed saved text is printed and _categories keeps its previous value, which is
            // null on a first load.
            this._categories = new JSONArray(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isHistoryAvailable() {
        return (this._categories != null && this._categories.length() > 0) ? true : false;
    }

    public synchronized String getCategoryFromHistory() {
        String url = "";

        try {
            // On an empty array getString(-1) throws JSONException, which is caught below, and ""
            // is returned with nothing saved.
            url = this._categories.getString(this._categories.length() - 1);
            this._categories = shiftHistory(this._categories);
            saveCatgoriesHistory();
            Debug.e(TAG, "URL: " + url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * True when one entry or none is left, so the next pop would leave the history empty.
     */
    public boolean isLastCategory() {
        return (this._categories == null || this._categories.length() <= 1) ? true : false;
    }

    public boolean isCategoryHistoryEmpty() {
        return (this._categories == null || this._categories.length() <= 0) ? true : false;
    }

    /**
     * Runs on its own thread, so the entry may not be stored yet when this returns. The thread
     * holds this manager's lock, as the UI thread's pop and clear do, while it reads and replaces
     * the history.
     */
    public void addCategoryToHistory(final String jsonData, final String currentHandler, final String searchValue, final int currentCategoryId) {
        new Thread(new Runnable() {
            public void run() {
                synchronized (HistoryManager.this) {
                    try {
                        // Skips null or empty data and entries that isUniq reports as repeats; any
                        // parse failure below is printed and nothing is stored.
                        if (jsonData != null && !jsonData.equals("") && !jsonData.equals(null) && isUniq(jsonData)) {
                            JSONObject hist = new JSONObject(jsonData);
                            // The handler, category id and search value go into the first object
                            // of the data array, so a popped entry carries them back.
                            JSONObject conf = hist.getJSONArray(Recipes.RECIPE_JSON_COLUMN_DATA).getJSONObject(0);
                            conf.put("currentHandler", currentHandler);
                            conf.put("currentCategoryId", currentCategoryId);
                            conf.put("searchValue", searchValue);
                            String newJsonData = hist.toString();
                            // Ten or more entries take the replace path with pos 9, so the length
                            // stays at ten.
                            if (_categories != null && _categories.length() >= MAX_CATEGORY_HISTORY_LENGTH) {
                                _categories = replaceInHistory(newJsonData, _categories, MAX_CATEGORY_HISTORY_LENGTH - 1);
                            } else {
                                _categories = addToHistory(newJsonData, _categories);
                            }
                            saveCatgoriesHistory();
                        } else {
                            Debug.e(TAG, "Cant add to history " + jsonData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * A repeat has the same pid, content and categoryLevel as a stored entry; one Category object
     * is rebuilt for each stored entry, and a parse error ends the loop and counts the data as
     * unique.
     */
    private boolean isUniq(String data) {

        if (this._categories != null && this._categories.length() != 0) {
            try {
                JSONObject json = new JSONObject(data);
                JSONObject catgoryData = json.getJSONArray(Recipes.RECIPE_JSON_COLUMN_DATA).getJSONObject(0);

                Category item = new Category();
                item.build(catgoryData);

                Category current = new Category();
                for(int i = 0; i < this._categories.length(); i++){
                    JSONObject jsonCurrent = new JSONObject(this._categories.getString(i));
                    JSONObject catgoryDataCurrent = jsonCurrent.getJSONArray(Recipes.RECIPE_JSON_COLUMN_DATA).getJSONObject(0);
                    current.build(catgoryDataCurrent);

                    if(current.pid == item.pid && item.content.equals(current.content) && current.categoryLevel == item.categoryLevel){
                        Debug.w(TAG, "DATA IS NOT UNIQ " + current.pid + " == " + item.pid + " content " + this._categories.getString(i));
                        return false;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        } else {
            return true;
        }
    }

    private JSONArray addToHistory(String jsonData, JSONArray array) {
        // A null array, as left by a failed restore, is replaced by a new one.
        if(array == null) array = new JSONArray();
        array.put(jsonData);
        Debug.v(TAG, "Add " + jsonData);
        return array;
    }

    /**
     * Drops the entry at MIN_LIMIT_HISTORY_LENGTH, or the first one and pos when 2 or fewer exist,
     * then writes url at pos. E.g. 10 entries, pos 9: index 2 goes, 9 stay, and url is written
     * at index 9 after the newest of them.
     */
    private JSONArray replaceInHistory(String url, JSONArray array, int pos) {
        JSONArray tmp = array;

        try {

            array = new JSONArray();

            if(tmp.length() > MIN_LIMIT_HISTORY_LENGTH) {
                for (int i = 0; i < tmp.length(); i++) {
                    if (i != MIN_LIMIT_HISTORY_LENGTH) {
                        array.put(tmp.getString(i));
                    }
                }
            }else {
                for ( int i = 1; i < tmp.length(); i++ ) {
                    if(i != pos) {
                        array.put(tmp.getString(i));
                    }
                }
            }
            array.put(pos, url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Returns a copy without the last entry; with one entry or none the result is empty.
     */
    private JSONArray shiftHistory(JSONArray array) {
        JSONArray tmp = array;

        try {
            array = new JSONArray();

            if(tmp.length()>1) {
                for ( int i = 0; i < tmp.length() - 1; i++ ) {
                    array.put(tmp.getString(i));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }

    private void saveCatgoriesHistory(){
        Debug.w(TAG, "Save history " + this._categories.length());
        // The whole array is serialized on each save, so _categories must not be null here.
        this.bf.putToSettings(KEY, this._categories.toString());
    }

    public synchronized void onDestroy() {
        Debug.w(TAG, "On destroy");
        // Clearing and then saving means the next restore under this key also starts empty.
        this._categories = new JSONArray();
        saveCatgoriesHistory();
    }

    /**
     * Throws while _categories is still null, e.g. before setFlag.
     */
    public int length(){
        return this._categories.length();
    }
}
