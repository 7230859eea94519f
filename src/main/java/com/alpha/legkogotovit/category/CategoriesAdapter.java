/*
 * Supplies list rows for a category screen from a map of CategoryItem keyed by position 0..n-1,
 * plus a Category record holding the header fields of the current data. JSON strings reach the map
 * through parseFromString, called by parseCatgory, setItemsData and margeCatgory; parseCatgory
 * also keeps the string as history and posts the listener callback. importFromParent and search
 * instead copy rows out of the parent adapter's own data, and importFromParent rebuilds a history
 * string in the same JSON shape. getView inflates or reuses row views, picks a layout from the
 * list type and loads an image or a fallback drawable. Empty-state messages appear only after
 * setRootView has been called; until then failures are only logged.
 */
package com.alpha.legkogotovit.category;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.images.loader.DefaultImageLoader;
import com.alpha.legkogotovit.images.loader.ImagesPathBuilder;
import com.alpha.legkogotovit.items.CategoryItem;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.Debug;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesAdapter extends DishesAdapter {
	private JSONArray categoryItems;
    private JSONObject  catgoryData;
    
    /**
     * Rows shown by the list, keyed by position; every insert uses the current size as its key, so
     * keys stay 0..n-1 as long as rows are only appended.
     */
    private HashMap<Integer, CategoryItem> items = new HashMap<Integer, CategoryItem>();

    
    /**
     * Rows exported by the parent adapter in importFromParent, paged into items by importMore.
     */
    private HashMap<Integer, CategoryItem> parentItems = new HashMap<Integer, CategoryItem>();
    
    private String TAG = "CategoriesAdapter";
    
    private DefaultImageLoader iLoader;
    private CategoriesListener cListener;
    /**
     * The last JSON string that parsed fully, or the string rebuilt by importFromParent; empty
     * until either runs.
     */
    private String historyData = "";
    
    private BaseFuncExtended bf;
    
    /**
     * Container for the empty-list message; while it is null, failures are only logged.
     */
    private View rootView = null;
    
    private int imgWidth = 0;
    
    /**
     * Bound to the thread that builds the adapter; used to post listener callbacks back to it.
     */
    private Handler handler = new Handler();
    /**
     * Header state of the current data, filled by parseFromString and importFromParent.
     */
    private Category category = new Category();
    
    /**
     * Creates its own image loader from the application context; the image width stays 0.
     */
    public CategoriesAdapter(BaseFuncExtended bFunc) {
    	super(bFunc.getUI());
		iLoader = new DefaultImageLoader(bFunc.getUI().getApplicationContext());
		bf = bFunc;
	}
    
    /**
     * Uses the given loader instead of creating one.
     */
    public CategoriesAdapter(DefaultImageLoader dLoader, int width, BaseFuncExtended bFunc) {
    	super(bFunc.getUI());
    	iLoader = dLoader;
    	bf = bFunc;
    	imgWidth = width;
    }
	    
    /**
     * Replaces the rows with the parsed data; null or empty data, or any parse error, shows the
     * connection-error message instead.
     */
    public void parseCatgory(String data) {
    	items.clear();
    	
    	if(data != null && data.length() > 0) {
	    	try {
	    		if(rootView != null ) {
	    			// A message left by an earlier failure is hidden before parsing, so a
	    			// successful load shows the list.
	    			if(bf.isEmptyListShowing(rootView)) {
	    				bf.hideListEmpty(rootView, true);
	    			}
	    		}
	    		
	    		// A parsing error goes to the catch below, before the data is kept as history.
	    		parseFromString(data, false);
	    		historyData = data;
		    	if(isListened()){
		    		// The callback runs later on the handler's thread and receives the title that
		    		// was just parsed into category.
		    		handler.post(new Runnable() {
						@Override
						public void run() {
							cListener.CategoriesAdapterOnContentChange(category.title);
						}
					});
		    	}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		if(rootView != null)
	    			bf.showListEmpty(rootView, "Ошибка подключения. Повторите попытку", true);
	    		else Debug.e(TAG, "Root View IS NULL!");
	    	}
    	} else {
    		if(rootView != null)
    			bf.showListEmpty(rootView, "Ошибка подключения. Повторите попытку", true);
    		else Debug.e(TAG, "Root View IS NULL!");
    	}
    }
    
    /**
     * Works like parseCatgory but keeps no history and calls no listener; an empty string still
     * goes to the parser, and its failure shows the error message.
     */
    public void setItemsData(String data) {
    	items.clear();
    	
    	if(data != null && !data.equals(null)) {
	    	try {
	    		if(rootView != null ) {
	    			if(bf.isEmptyListShowing(rootView)) {
	    				bf.hideListEmpty(rootView, true);
	    			}
	    		}
	    		
	    		parseFromString(data, false);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		if(rootView != null)
	    			bf.showListEmpty(rootView, "Ошибка подключения. Повторите попытку", true);
	    		else Debug.e(TAG, "Root View IS NULL!");
	    	}
    	} else {
    		if(rootView != null)
    			bf.showListEmpty(rootView, "Ошибка подключения. Повторите попытку", true);
    		else Debug.e(TAG, "Root View IS NULL!");
    	}
	}

	/**
	 * Appends parsed rows after the existing ones; errors are only printed, and rows read before
	 * the error stay in the list.
	 */
	public void margeCatgory(String data) {
    	try {
			parseFromString(data, true);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
	@Override
	public int getCount() {
		// Counts this adapter's rows, not the parent's; getParentCaount gives the parent's count.
		return items.size();
	}

	public int getParentCaount() {
		return super.getCount();
	}

	@Override
	public CategoryItem getItem(final int position) {
		// Returns null for a position that has no key in the map.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		CategoryItem item = getItem(position);
		return item.getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final CategoryItem item = getItem(position);
        
        View vi;
        ViewHolder vh;
            
        // A recycled view without a tag gets an empty holder, whose null title forces a fresh
        // inflate below.
        if(convertView != null) {
        	 vi = convertView;
             ViewHolder vv = (ViewHolder)vi.getTag();
           	 vh= vv ==null? new ViewHolder() : vv;
           	 
           	// For a missing item the recycled view is returned unchanged.
           	if(item == null) {
           		return vi;
           	}
           	
           	// Reuse the recycled view only when it already shows this item's title
           	if(vh.title == null || !(vh.title.getText() + "").equals(item.getTitle()+"")) {
           		// List type 0 inflates the compact layout, any other value the full one.
           		if(bf.getListType() == 0)
           			vi = bf.getTemplate(R.layout.category_item);
           		else
           			vi = bf.getTemplate(R.layout.category_item_full);
           		
           		vh= new ViewHolder();
					vh.image = (ImageView) vi.findViewById(R.id.pictureImageView);
	                vh.title = (TextView) vi.findViewById(R.id.titleTextView);
	                vh.flagIsNew = (ImageView) vi.findViewById(R.id.isNewIcon);
	                vh.flagIsSaved = (ImageView) vi.findViewById(R.id.isSaved);
	                vi.setTag(vh);
           	} else {
				// The view is kept, so only the image scale is reset before it is rebound.
				vh.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				vh.image.invalidate();
			}
        } else {
        	
            if(bf.getListType() == 0)
       			vi = bf.getTemplate(R.layout.category_item);
       		else
       			vi = bf.getTemplate(R.layout.category_item_full);
            
            vh= new ViewHolder();
           
            vh.image = (ImageView) vi.findViewById(R.id.pictureImageView);
            vh.title = (TextView) vi.findViewById(R.id.titleTextView);
            vh.flagIsNew = (ImageView) vi.findViewById(R.id.isNewIcon);
            vh.flagIsSaved = (ImageView) vi.findViewById(R.id.isSaved);
            vi.setTag(vh);
        }
        
        // An image is loaded when the row has an image view and either images are not switched
        // off, the category is the saved type, or eco mode is off; otherwise the fallback drawable
        // is set.
        if((vh.image != null && bf.getImagesType() != Settings.ECO_MODE_IMAGES_OFF || (vh.image != null && category.categoryType == Categories.CATEGORY_TYPE_SAVED || (vh.image!=null && !bf.inEcoMode())))) {
          
        	String imgPath;
        	// A large path shorter than 5 characters falls back to the small one.
        	if(item.getImgLarge().equals(null) || item.getImgLarge().length() < 5) {
        		imgPath = item.getImgSmall();
        	} else {
        		imgPath = item.getImgLarge();
        	}
        	
        	if(category.categoryType == Categories.CATEGORY_TYPE_SAVED) {
            	// Saved rows are rebuilt as local file paths under the app root, passing the list
            	// type and whether the item's action equals the fourth handler entry.
            	imgPath = ImagesPathBuilder.getImgPath("file://"+imgPath, true, item.getId(), bf.getAppRootDir(), bf.getListType() == 1, item.getAction().equals(Settings.Handlers[3]));
            }
        	iLoader.displayImage(imgPath, vh.image);
        } else if(vh.image != null) {
        	  vh.image.setImageResource(R.drawable.no_img);
        }
        
        if(vh.title != null) vh.title.setText(item.getTitle());
        
        if(item.isNew() && vh.flagIsNew != null)
        	vh.flagIsNew.setVisibility(View.VISIBLE);
        else if(vh.flagIsNew != null)
        	vh.flagIsNew.setVisibility(View.GONE);
        
        if(item.isSaved() && vh.flagIsSaved != null)
        	vh.flagIsSaved.setVisibility(View.VISIBLE);
        else if(vh.flagIsSaved != null)
        	vh.flagIsSaved.setVisibility(View.GONE);
        
        vi.setContentDescription(item.getDescription());
        // The view id is set to the item id.
        vi.setId(item.getId());
        
        return vi;
	}
	
	private boolean isListened() {
		if(cListener != null) {
			return true;
		}else {
			return false;
		}
	}
	
	public int getCurrentPid() { 
		return category.pid;
	}
	
	/**
	 * Replaces the rows with those the parent exports for id and lvl, loading keys 0 through 20
	 * (up to 21 rows) through importMore. Level and pid are set before getDataToString, so the
	 * history string records them.
	 */
	public void importFromParent(int id, int lvl) {
		items.clear();
		parentItems = super.exportData(id, lvl);
		importMore(0,20);
		Debug.v(TAG, "Currnt level " + lvl);
		category.categoryLevel = lvl;
		category.pid = id;
		
		historyData = getDataToString();
		
		category.dataCount = super.getRecipesCountInDish(id);
	}
	
	/**
	 * Appends the next page from parentItems and refreshes the list; from counts entries of
	 * parentItems, not rows already shown.
	 */
	public void laodMoreFromParent(int from, int lenght) {
		importMore(from, lenght);
		notifyDataSetChanged();
	}
	
	/**
	 * Copies the parent's rows into a map of its own; an empty result becomes a single
	 * placeholder row at key 0.
	 */
	public void search(String value) {
		super.searchRecipe(value);
		super.buildData();
		// Copies the parent's map, so puts and clears here leave the parent's map unchanged.
		items = new HashMap<Integer, CategoryItem>(super.getItems());
		if(items.size() == 0) {
			items.clear();
			// The placeholder uses id 0 and a no-results title, so getCount is 1 after a search
			// that finds nothing.
			items.put(items.size(), new CategoryItem(0, "getPage", "Main", "Поиск не дал результатов", "drawable://2130837696", "drawable://2130837696", 0));
		} 
	}

	public int getCurrentLevel() {
		return category.categoryLevel;
	}

	public void setOnContentChangeListener(CategoriesListener cListener) {
		this.cListener = cListener;
	}
	
	public void setCategoryType(int type) {
		category.categoryType = type;
	}
	
	public String getHistoryData() {
		return historyData;
	}
	
	public int getDataCount() {
		return category.dataCount;
	}
	
	/**
	 * Matches on item id, not position, and returns the first hit in map order, or an empty string
	 * when none matches.
	 */
	public String itemToString(int id) {
		for (Map.Entry<Integer, CategoryItem> entry : items.entrySet()) {
            if(entry != null){ 
                if(entry.getValue() != null && entry.getValue().getId() == id) {
                	return entry.getValue().toString(); 
                }
            }
        }
		return "";
	}
	
	/**
	 * Same id lookup; returns null when no row has that id.
	 */
	public JSONObject itemToJson(int id) {
		for (Map.Entry<Integer, CategoryItem> entry : items.entrySet()) {
            if(entry != null){ 
                if(entry.getValue() != null && entry.getValue().getId() == id) {
                	return entry.getValue().toJSON(); 
                }
            }
		 }
		return null;
	}
	
	/**
	 * Caches row subviews in the view tag; any of them may be null when a layout lacks that id,
	 * which getView checks.
	 */
	static class ViewHolder {
        public TextView title;
        public ImageView image;
        public ImageView flagIsNew;
        public ImageView flagIsSaved;
    }

	public String getTitle() {
		return category.title;
	}

	public void reloadAdapter() {
		super.refreshConnection();
	}
	
	public void setRootView(View rView) {
		rootView = rView;
	}
	
	@Override
	public void onDestroy() {
		// Releases the image loader before the parent's cleanup.
		if(iLoader != null)iLoader.onDestroy();
		super.onDestroy();
	}
	
	public AbsListView.OnScrollListener getScrollListener() {
		return iLoader.getScrollListener();
	}
	
	public String getHandlerFromHistory() {
		// Returns the field last read from a data header by Category.build, as do the two getters
		// below.
		return category.currentHandler;
	}
	
	public String getSearchValueFromHistory() {
		return category.searchValue;
	}
	
	public int getCategoryIdFromHistory() {
		return category.currentCategoryId;
	}
	
	/**
	 * Without merge the list is cleared first. Rows are appended at keys starting from the current
	 * size, and a parse error stops the loop, keeping the rows read so far, and is passed on to the
	 * caller.
	 */
	public void parseFromString(String data, boolean isMarge) {
		if(!isMarge) {
			items.clear();
		}
		try{
			JSONObject json = new JSONObject(data);
			// The header is the first object of the data array; Category.build copies only the
			// keys it finds.
			catgoryData = json.getJSONArray(Recipes.RECIPE_JSON_COLUMN_DATA).getJSONObject(0);
			category.build(catgoryData);
			
			categoryItems = json.getJSONArray(Recipes.RECIPE_JSON_COLUMN_CONTENT);
			
			for(int i = 0; i < categoryItems.length(); i++) {
			 	CategoryItem item = new CategoryItem();
			 	item.parseFromJson(categoryItems.getJSONObject(i));
			 	// Keys continue from the current size, so merged rows follow the earlier ones:
			 	// with 10 rows kept, the next item goes to key 10.
			 	items.put(items.size(), item);
			}
		} catch(Exception e) {
			e.printStackTrace();
			// Rethrown unchecked so that parseCatgory and setItemsData reach their error-message
			// branches.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds the JSON shape that parseFromString reads: a content array of the rows and a data
	 * array holding the compressed header. Rows are written in key order 0..size-1, each looked up
	 * again by id through itemToJson.
	 */
	private String getDataToString() {
		JSONObject json = new JSONObject();
		
		JSONArray data = new JSONArray();
		JSONObject conf = category.compress();
		
		JSONArray recipes = new JSONArray();
		
		for(int i = 0; i < items.size(); i++) {
			if(items.get(i) != null) {
				JSONObject item = itemToJson(items.get(i).getId());
				
				if(item != null)
					recipes.put(item);
			}
		}
		try {
			json.put(Recipes.RECIPE_JSON_COLUMN_CONTENT, recipes);
			data.put(conf);
			json.put(Recipes.RECIPE_JSON_COLUMN_DATA, data);
		} catch (JSONException e) {
			// On a JSON error the partly filled object is still returned.
			e.printStackTrace();
		}
		
		Debug.i(TAG, "Get history " + json );
		
		return json.toString();
	}

	/**
	 * Walks parentItems in its iteration order, skipping the first from entries and appending up to
	 * count+1 more. It stops early when parentItems runs out.
	 */
	private void importMore(int from, int count) {
		try {
			Iterator<Map.Entry<Integer, CategoryItem>> iterator = parentItems.entrySet().iterator();
			
			// Example: with from 20 and count 20, i from 0 to 19 is skipped and i from 20 to 40 is
			// appended, giving 21 rows.
			for(int i = 0; i <= from+count && iterator.hasNext(); i++) {
				if(i >= from) {
					Map.Entry<Integer, CategoryItem> item = iterator.next();
					items.put(items.size(), item.getValue());
				} else {
					iterator.next();
				}
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSavedData(HashMap<Integer, CategoryItem> items) {
		// The given map becomes the adapter's own map rather than a copy, so later changes to
		// either are shared; its keys must run 0..n-1 because getItem looks rows up by position.
		this.items = items;
		notifyDataSetChanged();
	}

}
