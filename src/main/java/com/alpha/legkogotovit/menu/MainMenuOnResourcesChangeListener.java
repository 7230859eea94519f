package com.alpha.legkogotovit.menu;

import com.alpha.legkogotovit.items.MenuItem;

/**
 * MainMenu implements this and applies the items on a new thread.
 */
public interface MainMenuOnResourcesChangeListener {

	// Just a sign that we should change some resource
	void MainMenuChangeAdapter(MenuItem[] newResource);

}
