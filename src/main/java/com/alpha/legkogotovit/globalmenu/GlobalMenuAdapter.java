/*
 * Holds menu items in an array indexed by each item's position and lays them out as rows of a
 * TableLayout. Callers fill it with put, optionally set a click listener, then call build with the
 * table and display width; refresh clears the table and builds again with a new width. build takes
 * the cell width and column count from BaseFuncCore, then keeps asking getRow for rows until the
 * shared iteration cursor passes the end. Category items break the flow: the row in progress is
 * padded with empty cells and the category gets a full-width row of its own, coordinated through
 * the decremented flag.
 */
package com.alpha.legkogotovit.globalmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncCore;
import com.alpha.legkogotovit.items.GlobalMenuItem;

public class GlobalMenuAdapter{
	
	private Context context;
	private LayoutInflater inflater;
	private BaseFuncCore bf;

	/**
	 * The index in the array is the item's position; slots skipped over by a larger position stay
	 * null.
	 */
	private GlobalMenuItem[] items =  new GlobalMenuItem[0];
	/**
	 * Cursor shared by iterator, decrement, isAfterLast and getRow; build relies on it starting at
	 * 0, which refresh restores.
	 */
	private int iteration = 0;
	private GlobalMenuOnClickListener listener;
	private int dWidth = 0;
	private TableLayout rootView;
	private View row;
	private TableRow tableRow;
	private LinearLayout rowContent;

	private final int minElWidth = 150;
	/**
	 * Both values are overwritten by computeTemplate on every build.
	 */
	private int elemWidth = 150;
	private int elemCountInRow = 1;
	private String TAG = "GlobalMenuAdapter";
	
	public GlobalMenuAdapter (Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.bf = new BaseFuncCore(this.context);
	}
	
	public void put(GlobalMenuItem item) {
		margeItems(item);
	}

	public void put(int pos, String title, int image, int id) {
		margeItems(new GlobalMenuItem(pos, title, image, id));
	}
	
	public void put(int pos, String title, int image, boolean hide, int id) {
		margeItems(new GlobalMenuItem(pos, title, image, hide, id));
	}
	
	public void put(int pos, String title, int image, boolean hide, boolean isCategory, int id) {
		margeItems(new GlobalMenuItem(pos, title, image, hide, isCategory, id));
	}
	
	/**
	 * Positions past the array end throw ArrayIndexOutOfBoundsException, and gap slots return
	 * null.
	 */
	public GlobalMenuItem get(int position) {
		return this.items[position];
	}

	public void hideItem(int position) {
		get(position).setVisibility(false);
	}
	
	public void showItem(int position) {
		get(position).setVisibility(true);
	}
	
	// iterate
	private int currentCell = 0;
	
	/**
	 * Returns the item at the cursor and advances it, or null once the cursor reaches the end; a
	 * null gap slot also comes back as null but still advances the cursor.
	 */
	public GlobalMenuItem iterator() {
		GlobalMenuItem item = null;
		if(iteration < this.items.length) {
			item = this.get(iteration);
			iteration++;
		}
		return item;
	}

	/**
	 * Steps the cursor back so the category just read is returned again, and sets decremented so
	 * the next getRow places it instead of deferring it again.
	 */
	public void decrement() {
		iteration--;
		decremented = true;
	}
	
	public void resetIterator() {
		iteration = 0;
	}

	// places the item at its position, growing the array as needed
	private void margeItems(GlobalMenuItem item) {
		
		// The first item always lands at index 0 whatever its position. Later items grow the array
		// to position + 1 when position is at least length + 1, and otherwise by one; old items
		// keep their indices before the new one is stored. Example: with length 3, position 5
		// gives length 6 with slots 3 and 4 null, while position 3 gives length 4.
		if(this.items.length != 0){
			GlobalMenuItem[] tmp = this.items;
			if(this.items.length + 1 <=  item.getPosition()){
				this.items = new GlobalMenuItem[item.getPosition() + 1];
			} else {
				this.items = new GlobalMenuItem[tmp.length + 1];
			}
			for(int i=0; i<tmp.length; i++){
				this.items[i]=tmp[i];
			}
			this.items[item.getPosition()] = item;
		} else {
			this.items = new GlobalMenuItem[1];
			this.items[0] = item;
		}
	}

	/**
	 * Builds a blank placeholder cell from the same layout as a normal item, with image and title
	 * hidden and the same size params, so padded rows keep their column widths.
	 */
	private View getEmptyView(){	
		View templat;

		if(this.bf.getListType() == 1)
			templat = this.inflater.inflate(R.layout.global_menu_item, this.tableRow, false);
		else
			templat = this.inflater.inflate(R.layout.global_menu_item_list, this.tableRow, false);

		templat.findViewById(R.id.globalMenuItemImage).setVisibility(View.GONE);
		templat.findViewById(R.id.globalMenuItemTitile).setVisibility(View.GONE);
		
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.MATCH_PARENT);
		// Integer division: the weight is 1 with one column and 0 with two or more.
		params.weight = 1 / elemCountInRow;
		params.rightMargin = 1;
		params.leftMargin = 1;
		params.topMargin = 1;
		params.bottomMargin = 1;
		params.width = elemWidth;
		templat.setLayoutParams(params);			
		templat.setClickable(false);
		
		return templat;		
	}
	
	/**
	 * Category items use their own layout and keep its layout params; getRow later stretches them
	 * to the display width.
	 */
	public View getView(final GlobalMenuItem item) {
		
		View templat;

		if (item.isCategory()) {
			templat = this.inflater.inflate(R.layout.global_menu_category, this.tableRow, false);
		} else {	
			if(this.bf.getListType() == 1)
				templat = this.inflater.inflate(R.layout.global_menu_item, this.tableRow, false);
			else	
				templat = this.inflater.inflate(R.layout.global_menu_item_list, this.tableRow, false);
		}
		
		ImageView preview = (ImageView) templat.findViewById(R.id.globalMenuItemImage);
		TextView titleText = (TextView) templat.findViewById(R.id.globalMenuItemTitile);

		preview.setImageResource(item.getImageResource());
		titleText.setText(item.getTitle());
		templat.setId(item.getId());
		
		// The click handler is bound when the view is built, so a listener set after build has no
		// effect until refresh; hidden and category items never get one.
		if (isListened() && !item.isHided() && !item.isCategory()) {
			templat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.GlobalMenuOnClickItem(item.getId(), item);
				}
			});
		}

		if (!item.isCategory()) {		
			TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.MATCH_PARENT);
			params.weight = 1 / elemCountInRow;
			params.rightMargin = 1;
			params.leftMargin = 1;
			params.topMargin = 1;
			params.bottomMargin = 1;
			params.width = elemWidth;
			templat.setLayoutParams(params);
		}

		// Hidden items still get a view, added to the row as GONE, so they take up no space.
		if (item.isHided()) {
			templat.setVisibility(View.GONE);
		}
		return templat;
	}
	
	public int getCount() {
		return this.items.length;
	}
	
	public GlobalMenuItem getItem(int position) {
		return get(position);
	}
	
	public long getItemId(int position) {
		return get(position).getId();
	}
	
	/**
	 * Rows are appended to tab until isAfterLast; after each one a fresh row template is inflated
	 * so the next getRow fills a new row rather than the one just added. It ends with decremented
	 * true, so a later refresh places a leading category directly.
	 */
	public void build(TableLayout tab, int dwidth) {
		
		this.rootView = tab;
		this.dWidth = dwidth;
		
		computeTemplate();	
		/**
		 * generate rows
		 */
		while (!isAfterLast()) {			
			this.rootView.addView(getRow());
			this.row = this.inflater.inflate(R.layout.template_table_row, this.rootView, false);
			this.tableRow = (TableRow)this.row.findViewById(R.id.row);
			this.rowContent = (LinearLayout) this.row.findViewById(R.id.row_content);
		}

		TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT, this.elemCountInRow);
		this.rootView.setLayoutParams(params);		
		this.decremented = true;
	}
	
	public void setOnClickListener(GlobalMenuOnClickListener listener){
		this.listener = listener;
	}

	private void computeTemplate() {
	
		// Index 0 of the result is used as the column count and index 1 as the cell width; list
		// type 0 forces one column.
		int[] displayData = this.bf.elementWidthCalculator(this.dWidth, this.minElWidth, this.bf.getDisplayDPI());
		
		this.elemWidth = displayData[1];
		this.elemCountInRow = this.bf.getListType() != 0 ? displayData[0] : 1;	
	}
	
	private boolean decremented = true;
	/**
	 * Fills the current row with up to elemCountInRow cells read from the cursor.
	 */
	private View getRow() {
		
		if(this.row == null){
			this.row = this.inflater.inflate(R.layout.template_table_row, this.rootView, false);
			this.tableRow = (TableRow)this.row.findViewById(R.id.row);
			this.rowContent = (LinearLayout) this.row.findViewById(R.id.row_content);
		}
		
		for (this.currentCell = 0; this.currentCell < this.elemCountInRow; this.currentCell++) {
			GlobalMenuItem item = iterator();
			View child;
			if (item != null) {
				child = getView(item);
				if (item.isCategory()) {			
					// First meeting with a category: step back, pad the rest of this row with
					// empty cells and end it, so the category starts the next row. Example: with 3
					// columns and a category met at cell 1, two empty cells are added.
					if(!this.decremented){
						decrement();
						if(this.currentCell != 0){
							addFakeItems(this.elemCountInRow - this.currentCell);
						}
					} else {
						// Second meeting, now at the start of a row: the category takes the full
						// display width and the row ends after it.
						child.getLayoutParams().width = this.dWidth;
						this.decremented = false;
						this.rowContent.addView(child);
					}
					break;
				}
			} else {
				// At cell 0 a null ends the row with no cells; at later cells it is padded with
				// one empty cell and reading goes on, which also steps past gap slots.
				if (this.currentCell == 0) {
					break;
				} else {
					addFakeItems(1);
					continue;
				}
			}
			this.rowContent.addView(child);
		}
		
		return this.row;
	}

	
	private void addFakeItems(int c){
		View child;
		// Any count of 1 or less adds exactly one empty cell.
		if(c > 1){
			for(int i=0; i<c; i++){
				child = getEmptyView();
				this.rowContent.addView(child);
			}
		} else {
			child = getEmptyView();
			this.rowContent.addView(child);
		}
	}
	
	private boolean isAfterLast() {
		return (iteration >= this.getCount()) ? true : false;
	}
	
	private boolean isCategoryItem() {
		return getItem(this.iteration).isCategory();
	}
	
	private boolean isListened() {
		return listener != null;
	}


	/**
	 * Needs a prior build, since it reuses the table stored there.
	 */
	public void refresh(int dwidth) {		
		this.rootView.removeAllViews();
		resetIterator();
		
		build(this.rootView, dwidth); 
	}
}
