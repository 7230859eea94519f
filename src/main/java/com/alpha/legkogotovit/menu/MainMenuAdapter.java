/*
 * Supplies menu rows to a ListView from a MenuItemsManager and keeps a list of disabled item ids.
 * getView builds a row view for each position: an item or a category layout, with the view id that
 * MainMenu reads as the item id, greyed out when its id is disabled. isEnabled tells the list
 * which positions accept taps. Without a manager the adapter reports zero rows.
 */
package com.alpha.legkogotovit.menu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.items.MenuItem;
import com.alpha.legkogotovit.tools.Debug;

import java.util.ArrayList;
import java.util.List;

// Adapter for MainMenu
public class MainMenuAdapter extends BaseAdapter {

	private String TAG = "MainMenuAdapter"; 		// Class name

	private BaseFuncExtended bf;			// BaseFunctionalExtended

	/**
	 * Holds item ids rather than positions; disableItem keeps it free of duplicates.
	 */
	private List<Integer> disabledItems; 	// Disabled items

	private MenuItemsManager mManager;



	// Constructors
	public MainMenuAdapter(Activity activity) {
		bf = new BaseFuncExtended(activity);
		disabledItems = new ArrayList<Integer>();
	}

	public MainMenuAdapter(Activity activity, MenuItemsManager itemsManager){
		bf = new BaseFuncExtended(activity);
		disabledItems = new ArrayList<Integer>();
		this.mManager = itemsManager;
	}


	public void disableItem(int id) {

		// searchIntInList gives -1 when the id is absent, so disabling the same id twice adds it
		// only once.
		int index = bf.searchIntInList(disabledItems,id);

		if (index == -1){disabledItems.add(id);}
	}


	public void enableItem(int id) {
		int index = bf.searchIntInList(disabledItems,id);

		// index is an int, so List.remove(int) drops the entry at that position, not the value.
		if (index != -1){disabledItems.remove(index);}
	}


	@Override
	public int getCount() {
		// With no manager the count is 0, which also stops MainMenu.toggleMainMenu from opening
		// the menu.
		return (mManager !=null)?mManager.getCount():0;
	}


	@Override
	public MenuItem getItem(int index) {
		MenuItem item = null;
		if (mManager != null){
			item = mManager.getItem(index);
		}
		else {
			Debug.e(TAG, "mManager is null!");
		}
		return item;
	}


	@Override
	public long getItemId(int index) {
		// A null item (a gap or no manager) has no id of its own and reports -1, as category rows do.
		MenuItem item = getItem(index);
		return (item != null)? item.getId() : -1;
	}


	@Override
	public View getView(int index, View vi, ViewGroup parrent) {

		View v = null;
		final MenuItem me = getItem(index);

		if (me != null && me.getName() != null){

			// isCategory() == 0 marks an ordinary item. Any other value is a header row, which is
			// disabled and gets id -1, so a tap reports -1 instead of an item id.
			if (me.isCategory() == 0){
				v =  bf.getTemplate(R.layout.menu_item);
				v.setId(me.getId());
			}
			else {
				v =  bf.getTemplate(R.layout.menu_category_item);
				v.setEnabled(false);
				v.setClickable(false);
				v.setFocusable(false);
				v.setPressed(false);
				v.setId(-1);
			}

			TextView text = (TextView)v.findViewById(R.id.menuItemName);
			ImageView image = (ImageView)v.findViewById(R.id.menuItemIcon);

			if (text != null){text.setText(me.getName());}
			if (image != null && me.getImg() != null){image.setImageDrawable(me.getImg());}


			// A disabled row gets an empty click listener that takes the tap, its text and icon
			// are tinted with the disable colour, and its background is set to black. Other rows
			// get the icon filter from the invisible colour.
			if (disabledItems.size() > 0 && isDisabled(me.getId())){
				if (me != null){
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
					TextView t = (TextView)v.findViewById(R.id.menuItemName);
					if (t != null){t.setTextColor(bf.getColor(R.color.disablecolor));}

					ImageView i = (ImageView)v.findViewById(R.id.menuItemIcon);
					if (i != null){i.setColorFilter(bf.getColor(R.color.disablecolor));}

					v.setBackgroundColor(bf.getColor(R.color.black));
				}
			}
			else {
				ImageView i = (ImageView)v.findViewById(R.id.menuItemIcon);
				if (i != null){i.setColorFilter(bf.getColor(R.color.invisible));}
			}
		}
		else {
			// Just an empty View to avoid exeptions
			v =  bf.getTemplate(R.layout.empty_view);
		}

		return v;
	}

	// If you want do disable and enable items
	public boolean isDisabled(int id) {

		if (bf.searchIntInList(disabledItems,id) == -1){
			return false;
		}
		else {
			return true;
		}
	}


	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for each position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// The ListView asks by position: header rows, empty slots and disabled items take no taps.
		MenuItem me = getItem(position);
		if (me != null && me.isCategory() == 0 && !isDisabled(me.getId())){
			return true;
		}
		else {
			return false;
		}
	}


	public void setItems(MenuItem[] items) {
		// Requires a manager, whose array is replaced by the given items.
		mManager.setItems(items);
	}

	// Just destroy object
	public void onDestroy() {
		if (disabledItems != null){
			disabledItems.clear();
		}
		if (bf != null){
			bf.destroy();
		}
	}

}
