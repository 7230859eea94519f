/*
 * Feeds a ListView with chat messages kept in five parallel arrays indexed by row position: id,
 * post, tdate, name and isRead. getView builds a Message for each row through getItem, fills a new
 * message_item layout and tints unread rows. addData puts newer messages at the front of every
 * array and addHistory adds older ones at the end. While rows are drawn, lastId is taken from
 * id[0], and the activity reads it back to ask the server for newer messages.
 */
package com.alpha.legkogotovit.feadback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.items.Message;

public class MessagesAdapter extends BaseAdapter {
	private Context context;
	/**
	 * All five arrays must stay the same length, because every method indexes them by the same
	 * position while getCount looks only at name.
	 */
	int[] id;
	String[] post;
	String[] tdate;
	String[] name;
	int[] isRead;
	/**
	 * Stays 0 until getView has drawn at least one row that has an author.
	 */
	int lastId=0;
	

	public MessagesAdapter(Context currentContetxt, String[] Post, int[] Id, int[] IsRead, String[] Tdate, String[] Name) {
		this.context = currentContetxt;
		this.id=Id;
		this.post = Post;
		this.tdate = Tdate;
		this.name = Name;
		this.isRead = IsRead;
	}
	
	@Override
	public long getItemId(int position) {
		Message item = getItem(position);
		// Falls back to the raw id when the row has no author name, so every position still yields
		// an id.
		return item != null ? item.getId() : id[position];
	}

	@Override
	public View getView(int position, View oldView, ViewGroup parent) {
		LayoutInflater pInflater = (LayoutInflater) context.getSystemService(android.app.Activity.LAYOUT_INFLATER_SERVICE);
		View v = pInflater.inflate(R.layout.message_item, null);
		Message item = getItem(position);
		if(item != null && item.getAuthorName() != null) {
			TextView messageAuthorName;
			TextView messageTdate;
			TextView messagePost;
			
			messageAuthorName = (TextView) v.findViewById(R.id.authorName);
			messageTdate = (TextView) v.findViewById(R.id.messageDate);
			messagePost = (TextView) v.findViewById(R.id.messageText);
			if (messageAuthorName!=null) {
				messageAuthorName.setText(item.getAuthorName());
			}
			if (messageTdate!=null) {
				messageTdate.setText(item.getDate());
			}
			if (messagePost!=null){
				messagePost.setText(item.getPost());
			}
			// The Message was built before isRead[position] is set to 1, so a row is tinted only
			// on the draw where it was still unread; later redraws of that position show it as
			// read.
			if(item.getIsRead()==0) {
				LinearLayout container = (LinearLayout) v.findViewById(R.id.message_item);
				container.setBackgroundColor(context.getResources().getColor(R.color.softyellow));
				isRead[position]=1;
			}
			v.setId(item.getId());
			if(id.length>0) {
				// id[0] is the front of the list, where addData puts freshly fetched messages, so
				// this is the marker that refreshRoom sends.
				lastId = id[0];
			}
		}else{
			// A row without an author shows the empty_view layout instead.
			v = pInflater.inflate(R.layout.empty_view, null);
		}
		return v;
	}

	@Override
	public int getCount() {
		return name!=null? name.length: 0;
	}

	@Override
	public Message getItem(int position) {
		return (name.length>=position && name[position] != null? new Message(id[position], isRead[position], name[position], post[position], tdate[position]) : null);
	}

	
	public void onDestroy() {
		if (this.context != null) {
			this.context = null;
		}
	}

	public int getLastId() {
		return lastId;
	}
	
	/**
	 * New arrays go first, so with 2 current and 3 new messages every array becomes the 3 new
	 * entries followed by the 2 old ones.
	 */
	public void addData(String[] Post, int[] Id, int[] IsRead, String[] Tdate, String[] Name) {
		this.id = margeArraysInt(Id, this.id);
		this.post = margeArraysString(Post, this.post);
		this.tdate = margeArraysString(Tdate, this.tdate);
		this.name = margeArraysString(Name, this.name);
		this.isRead = margeArraysInt(IsRead, this.isRead);
	}
	
	public void addHistory(String[] Post, int[] Id, int[] IsRead, String[] Tdate, String[] Name) {
		this.id = margeArraysInt(this.id, Id);
		this.post = margeArraysString(this.post, Post);
		this.tdate = margeArraysString(this.tdate, Tdate);
		this.name = margeArraysString(this.name, Name);
		this.isRead = margeArraysInt(this.isRead, IsRead);
	}
	
	/**
	 * Returns a new array holding array1 and then array2, and neither input is changed; arraycopy
	 * throws if either one is null.
	 */
	public int[] margeArraysInt(int[] array1, int[] array2) {
	    int[] array1and2 = new int[array1.length + array2.length];
	    System.arraycopy(array1, 0, array1and2, 0, array1.length);
	    System.arraycopy(array2, 0, array1and2, array1.length, array2.length);
	    return array1and2;
	}
	
	public String[] margeArraysString(String[] array1, String[] array2) {
	    String[] array1and2 = new String[array1.length + array2.length];
	    System.arraycopy(array1, 0, array1and2, 0, array1.length);
	    System.arraycopy(array2, 0, array1and2, array1.length, array2.length);
	    return array1and2;
	}
}
