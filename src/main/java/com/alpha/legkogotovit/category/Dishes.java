/*
 * Holds one dish record: id, parent id, title, image and icon paths, position, bind id and an
 * enabled flag, filled by the full constructor or by setters.
 */
package com.alpha.legkogotovit.category;

public class Dishes {
	private long id;
	private int pid;
	
	private String title;
	private String img;
	private String ico_img;
	private String position;
	private String data_bind_id;
	private int enabled;
	
	public Dishes(long id, int pid, String title, String img, String ico_img, String position, String data_bind_id, int enabled) {
		this.id = id;
		this.pid = pid;
		this.title= title;
		this.img = img;
		this.ico_img = ico_img;
		this.position = position;
		this.data_bind_id = data_bind_id;
		this.enabled = enabled;
	}
	
	/**
	 * This form leaves the ids and enabled at 0 and the other strings null.
	 */
	public Dishes(String mTitle) {
		this.title = mTitle;
	}
	
	public String getDataBindId() {
		return data_bind_id;
	}
	
	public int getEnabled() {
		return enabled;
	}
	
	public String getIcoImg() {
		return ico_img;
	}
	
	public long getId() {
		return id;
	}
	
	public String getImg() {
		return img;
	}
	
	public int getPID() {
		return this.pid;
	}
	
	public String getPosition() {
		return position;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setDataBindId(String data_bind_id) {
		this.data_bind_id = data_bind_id;
	}
	
	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}
	
	public void setIcoImg(String ico_img) {
		this.ico_img = ico_img;
	}
	
	/**
	 * Takes an int, which is widened into the long id field.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	public void setImg(String img) {
		this.img = img;
	}
	
	public void setPID(int pid) {
		this.pid = pid;
	}
	
	public void setPosition(String position) {
		this.position = position;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Returns only the title, so any text built from this object shows just the title.
	 */
	@Override
	public String toString() {
		return title;
	}
}
