/*
 * Pairs a favorite's numeric id with its name; both fields are public and default to 0 and "".
 */
package com.alpha.legkogotovit.items;

public class FavoriteItem {
	public int      id   = 0;
    public String   name = "";
}
