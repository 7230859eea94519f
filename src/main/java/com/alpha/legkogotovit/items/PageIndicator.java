/*
 * Describes one page marker: a position, a title, an image resource id and an enabled flag. The
 * constructor logs each creation through Debug with the title, state and position. Setters change
 * fields afterwards without logging.
 */
package com.alpha.legkogotovit.items;

import com.alpha.legkogotovit.tools.Debug;

public class PageIndicator {
	private int imgRes;
	private String title;
	private int pos;
	/**
	 * The default of true is always replaced by the constructor's state argument.
	 */
	private boolean enabled = true; 
	
	
	public PageIndicator(int position,String pageTitle, int imgResource,boolean state) {
		this.title = pageTitle;
		this.pos = position;
		this.imgRes = imgResource;
		this.enabled = state;
		Debug.i("PageIndicator", "Create idicator "+pageTitle+ " width state "+state+" on place "+position);
	}

	public int getImageResourse() {
		return imgRes;
	}

	public int getPosition() {
		return pos;
	}
	
	public String getTitle(){
		return title;
	}
	public void setImageResourse(int imageRes) {
		this.imgRes = imageRes;
	}

	public void setPosition(int position) {
		this.pos = position;
	}
	
	public void setTitle(String pageTitle){
		this.title = pageTitle;
	}
	public void setStateEnabled(boolean state){
		this.enabled = state;
	}
	public boolean isEnabled(){
		return this.enabled;
	}
}
