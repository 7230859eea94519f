/*
 * Holds one menu entry: an id, an image, a display name, a position and an int category flag, all
 * set by the constructor and changeable through setters. toString returns the name alone.
 */
package com.alpha.legkogotovit.items;

import android.graphics.drawable.Drawable;

public class MenuItem {
	private int id;
	private Drawable img;
	private String name;
	/**
	 * Both defaults of 0 are always overwritten, because the only constructor assigns pos and
	 * isCategory.
	 */
	private int pos = 0;
	private int isCategory = 0;

	@Override
	public String toString() {
		return name;
	}

	public MenuItem(int position ,String name, Drawable img,int isCategory,int id) {
		super();
		this.id = id;
		this.name = name;
		this.img = img;
		this.isCategory = isCategory;
		this.pos = position;
	}
	public int getId() {
		return id;
	}
	public Drawable getImg() {
		return img;
	}
	public String getName() {
		return name;
	}
	public int isCategory(){
		return this.isCategory;
	}
	public void setId(int id) {
		this.id = id;
	}

	public void setImg(Drawable img) {
		this.img = img;
	}

	public void setIsCategory(int isCategory){
		this.isCategory = isCategory;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPosition(int position) {
		pos = position;
	}

	public int getPosition() {
		return pos;
	}
}
