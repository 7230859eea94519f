/*
 * Public-field record of a recipe saved to favorites, holding its category, text fields, image and
 * complexity.
 */
package com.alpha.legkogotovit.items;

public class FavoriteRecipeItem {
	public int      id   = 0;
	public int      favoriteId   = 0;
	public static final int FAVORITE_RECIPE_TYPE_SAVED = 0;
	public static final int FAVORITE_RECIPE_TYPE_ONLINE = 1;
	/**
	 * Holds FAVORITE_RECIPE_TYPE_SAVED (0) or FAVORITE_RECIPE_TYPE_ONLINE (1), and stays saved
	 * unless set otherwise.
	 */
	public int      recipeType = FAVORITE_RECIPE_TYPE_SAVED;
	public int      catId   = 0;
    public String   title        = "";
    public String   description  = "";
    public String   ingredients  = "";
    /**
     * CategoryItem's favorite constructor splits this value on "**" into large and small image
     * paths.
     */
    public String   img          = "";
    public String   time         = "";
    public String   portions     = "";
    public int		complexity   = 0;
}
