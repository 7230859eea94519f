/*
 * Single-method callback interface; OnSortChange takes no arguments, returns nothing.
 */
package com.alpha.legkogotovit.category;

public interface OnSortChanged {
	void OnSortChange();
}
