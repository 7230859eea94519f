package com.alpha.legkogotovit.menu;

/**
 * Callbacks from MainMenu. Each gets the menu and its flag, and fires only after
 * setOnClickListener.
 */
public interface MainMenuOnClickListener {

	/**
	 * Fired when the title image or title text is clicked.
	 */
	void MainMenuOnClickBack(MainMenu mainMenu, String FLAG);

	// Event for Items
	void MainMenuOnClickItem(int id, MainMenu mainMenu, String FLAG);

	// Event for Main menu button
	void MainMenuOnClickShowMenu(MainMenu mainMenu, String FLAG);

	// Event for Main menu
	void MainMenuOnMainMenuClose(MainMenu mainMenu, String FLAG);

	// Event for Main menu
	void MainMenuOnMainMenuOpen(MainMenu mainMenu, String FLAG);

	// Event for Items
	void MainMenuOnPreClickItem(int id, MainMenu mainMenu, String FLAG);

}
