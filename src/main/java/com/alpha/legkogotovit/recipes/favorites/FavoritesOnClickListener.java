/*
 * Callback FavoritesController invokes with the clicked row view outside add mode.
 */
package com.alpha.legkogotovit.recipes.favorites;

import android.view.View;

public interface FavoritesOnClickListener {
	void onFavoriteItemClick(View v);
}
