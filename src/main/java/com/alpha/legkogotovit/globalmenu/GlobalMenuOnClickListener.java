/*
 * Callback contract that receives the id and item of a tapped menu entry.
 */
package com.alpha.legkogotovit.globalmenu;

import com.alpha.legkogotovit.items.GlobalMenuItem;

public interface GlobalMenuOnClickListener {
	
	public void GlobalMenuOnClickItem(int id, GlobalMenuItem item);
}
