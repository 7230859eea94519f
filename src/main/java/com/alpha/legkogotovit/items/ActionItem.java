/*
 * Value object that QuickAction.addActionItem reads when it builds a popup row; title and icon can
 * change after construction, the id cannot.
 */
package com.alpha.legkogotovit.items;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: an id, a title and an optional icon.
 */
public class ActionItem {

	/**
	 * Stays -1 with the no-argument constructor, since no setter exists for it.
	 */
	private int actionId = -1;
	private String title;
	private Drawable icon;

	public ActionItem() {
	}

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public ActionItem(int actionId, String title, Drawable icon) {
		this(actionId, title);
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public int getActionId() {
		return actionId;
	}
}
