/*
 * Holds a room's id, message count, unread count and theme, with toString returning the theme.
 */
package com.alpha.legkogotovit.items;

public class Room {
	private int id;
	private int uCount;
	private int mCount;
	private String theme;

	@Override
	public String toString() {
		return theme;
	}
	/**
	 * Parameter order is id, message count, unread count, theme; swapping the two ints still
	 * compiles.
	 */
	public Room(int id, int mCount,int uCount,  String theme) {
		super();
		this.id = id;
		this.mCount = mCount;
		this.uCount = uCount;
		this.theme = theme;
	}
	
	public int getId() {
		return id;
	}

	public int getMessagesCount() {
		return mCount;
	}
	public int getUnreadCount(){
		return uCount;
	}

	public String getTheme() {
		return theme;
	}
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Sets the message count even though the name has no set prefix.
	 */
	public void MessagesCount(int mCount) {
		this.mCount = mCount;
	}
	
	public void setUnreadCount(int uCount){
		this.uCount = uCount;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}
	
}
