/*
 * Holds one message: its id, an int read flag, the author name, the post text and a date kept as a
 * plain string. Values come in through the constructor and setters, and toString returns the
 * author name.
 */
package com.alpha.legkogotovit.items;

public class Message {
	private int id;
	private int isRead;
	private String name;
	private String post;
	private String tdate;

	@Override
	public String toString() {
		return name;
	}
	
	public Message(int id, int isRead, String name, String post, String date) {
		super();
		this.id = id;
		this.isRead = isRead;
		this.name = name;
		this.post = post;
		// The constructor's date argument is stored in tdate, which getDate reads back.
		this.tdate = date;
	}

	
	
	public int getId() {
		return id;
	}

	public int getIsRead() {
		return isRead;
	}
	public String getPost(){
		return post;
	}

	/**
	 * getAuthorName and toString both return the same name field.
	 */
	public String getAuthorName() {
		return name;
	}
	public String getDate(){
		return tdate;
	}
	public void setId(int id) {
		this.id = id;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
	public void setPost(String post){
		this.post = post;
	}

	public void setAuthorName(String name) {
		this.name = name;
	}
	public void setDate(String date){
		this.tdate = date;
	}
	
}
