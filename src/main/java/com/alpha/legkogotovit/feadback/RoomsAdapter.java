/*
 * Feeds a ListView with feedback rooms kept in four parallel arrays indexed by position: id,
 * themes, mCount and uCount. getView builds a Room for each position through getItem and fills a
 * new room_item layout with the theme and both counts. It also stores the room id as the view id
 * and the message count as the content description, so a click handler can read both from the row.
 * delRoom removes one room by id from all four arrays together, which keeps them aligned.
 */
package com.alpha.legkogotovit.feadback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.items.Room;

public class RoomsAdapter extends BaseAdapter {
	private Context context;
	int[] id;
	String[] themes;
	int[] mCount;
	int[] uCount;
	
	

	public RoomsAdapter(Context currentContetxt, String[] Themes, int[] Id, int[] MCount, int[] UCount) {
		this.context = currentContetxt;
		this.id=Id;
		this.themes = Themes;
		this.mCount = MCount;
		this.uCount = UCount;
	}
	
	
	
	@Override
	public long getItemId(int position) {
		Room room = getItem(position);
		return room != null ? room.getId() : id[position];
	}

	@Override
	public View getView(int position, View oldView, ViewGroup parent) {
		LayoutInflater pInflater = (LayoutInflater) context.getSystemService(android.app.Activity.LAYOUT_INFLATER_SERVICE);
		View v = pInflater.inflate(R.layout.room_item, null);
		Room room = getItem(position);
		if(room != null && room.getTheme() != null) {
			TextView name;
			TextView mCnt;
			TextView uCnt;
			
			name = (TextView) v.findViewById(R.id.room_theme);
			mCnt = (TextView) v.findViewById(R.id.messages_cnt);
			uCnt = (TextView) v.findViewById(R.id.unread_cnt);
			if (name!=null) {
				name.setText(room.getTheme());
			}
			if (mCnt!=null) {
				mCnt.setText("Сообщений: " + room.getMessagesCount());
			}
			if (uCnt!=null){
				uCnt.setText("Непрочитанных: " + room.getUnreadCount());
			}
			v.setId(room.getId());
			// The message count is stored as text in the row's content description, where code
			// that only has the view can read it back.
			v.setContentDescription(""+room.getMessagesCount());
		}else{
			v = pInflater.inflate(R.layout.empty_view, null);
		}
		return v;
	}

	@Override
	public int getCount() {
		// The count depends only on themes, so the other three arrays must be at least this long.
		return themes!=null? themes.length: 0;
	}

	@Override
	public Room getItem(int position) {
		return (themes.length>=position && themes[position] != null? new Room(id[position], mCount[position], uCount[position], themes[position]) : null);
	}
	
	public void delRoom(int roomId){
		// Only the first position with this id is removed, and an unknown id leaves the arrays
		// unchanged. Nothing is redrawn here; the list changes on screen only after
		// notifyDataSetChanged.
		int pos = searchIntInArra(id, roomId);
		if(pos!=-1){
			id = deleteInt(pos, this.id);
			mCount = deleteInt(pos, this.mCount);
			uCount = deleteInt(pos, this.uCount);
			themes = deleteString(pos, this.themes);
		}
	}

	public void onDestroy() {
		if (this.context != null) {
			this.context = null;
		}
	}
	/**
	 * A linear scan that returns the first index holding searchValue, or -1 if there is none.
	 */
	public int searchIntInArra(int[] array, int searchValue){
		int res = -1;
		for (int i = 0; i < array.length; i++)
		{
			if (array[i] == searchValue){
				res = i;
				break;
			}
		}
		return res;
	}
	/**
	 * Builds a copy one element shorter that skips position; for example, deleting position 1 from
	 * {4,7,9} gives {4,9}. position must be a valid index and the array must not be empty.
	 */
	public int[] deleteInt(int position, int[] array)
	{
	    int[] tempArray = new int[array.length - 1];
	    
	    for (int i = 0, k = 0; i < array.length; i++)
	    {
	        if (i == position)
	            continue;
	 
	        tempArray[k++] = array[i];
	    }
	    return tempArray;
	}
	/**
	 * Works the same way as deleteInt, applied to the themes array.
	 */
	public String[] deleteString(int position, String[] array)
	{
	    String[] tempArray = new String[array.length - 1];
	    
	    for (int i = 0, k = 0; i < array.length; i++)
	    {
	        if (i == position)
	            continue;
	 
	        tempArray[k++] = array[i];
	    }
	    return tempArray;
	}
}
