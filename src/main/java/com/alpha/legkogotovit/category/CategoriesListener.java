/*
 * Receives the category title after parseCatgory has parsed new data.
 */
package com.alpha.legkogotovit.category;

public interface CategoriesListener {
	void CategoriesAdapterOnContentChange(String title);
}
