/*
 * Turns a recipe delivered as JSON, or handed over as an already parsed object, into a filled-in
 * recipe screen. The expected order is setData, then buildData (which parses into a ParsedRecipe
 * and hands it to setRecipe), then setTemplate, then buildRecipe, which fills the template views
 * and then wires the comments block to the same template and recipe. The recipe, template, image
 * loader and helper object are shared across parsing, view binding, image display, the share menu
 * and the ad banner. The ad banner is added only after the preloader fade finishes, and destroyAd
 * removes it again.
 */
package com.alpha.legkogotovit.recipe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.comment.Comments;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.images.loader.DefaultImageLoader;
import com.alpha.legkogotovit.images.loader.ImagesPathBuilder;
import com.alpha.legkogotovit.ingredient.IngredientsShare;
import com.alpha.legkogotovit.items.ActionItem;
import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.GoogleTrackerHelper;
import com.alpha.legkogotovit.tools.QuickAction;
import com.alpha.legkogotovit.tools.QuickAction.OnActionItemClickListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one recipe screen at a time: the recipe and template fields are replaced on each load and
 * read by every view-binding method.
 */
public class Recipes {

	/**
	 * Type labels and intent extra keys that callers use to tell other screens which recipe to
	 * open and whether it is stored locally.
	 */
	public static String OFFLINE_TYPE = "offline";
	public static String ONLINE_TYPE = "online";

	public static String EXTRA_FLAG_RECIPE_ID = "recipe_id";
	public static String EXTRA_FLAG_RECIPE_CATEGORY_ID = "recipeCatPID";
	public static String EXTRA_FLAG_RECIPE_TYPE = "recipeType";

	/**
	 * JSON keys read by parseJSON; the isNew key also serves as the flag name passed to
	 * getRecipeFlag.
	 */
	public static String RECIPE_COLUMN_RECIPE_DATA = "data";
	public static String RECIPE_COLUMN_RECIPE_ID = "id";
	public static String RECIPE_COLUMN_RECIPE_INGREDIENTS = "ingredients";
	public static String RECIPE_COLUMN_RECIPE_PORTIONS = "portions";
	public static String RECIPE_COLUMN_RECIPE_TIME = "time";
	public static String RECIPE_COLUMN_RECIPE_COMPLEXITY = "complexity";
	public static String RECIPE_COLUMN_RECIPE_COMMENTS_COUNT = "comments_cnt";
	public static String RECIPE_COLUMN_RECIPE_IS_NEW = "isNew";
	public static String RECIPE_COLUMN_RECIPE_VIEWS = "views";
	public static String RECIPE_COLUMN_RECIPE_IMG_LARGE = "img_big";
	public static String RECIPE_COLUMN_RECIPE_IMG_SMALL = "img";
	public static String RECIPE_COLUMN_RECIPE_HANDLER = "handler";
	public static String RECIPE_COLUMN_RECIPE_PID = "dish_type";
	public static String RECIPE_COLUMN_RECIPE_TITLE = "title";
	public static String RECIPE_COLUMN_RECIPES_COUNT = "count";
	public static String RECIPE_COLUMN_ID_OF_ALL_RECIPES = "allRecipes";
	public static String RECIPE_COLUMN_SELF = "notThis";
	public static String RECIPE_COLUMN_TITLE = "level";

	/**
	 * Top-level JSON keys: content holds the recipe record and conf holds list metadata; each is
	 * read as an array whose first element is used.
	 */
	public static String RECIPE_JSON_COLUMN_CONTENT = "content";
	public static String RECIPE_JSON_COLUMN_DATA = "conf";
	public static String RECIPE_JSON_COLUMN_COMMENTS = "comments";

	/**
	 * The view flag name is passed to getRecipeFlag when the views badge is built.
	 */
	public static String RECIPE_FLAG_FRAGMENT_VIEW = "recipeView";
	public static String RECIPE_FLAG_ONLINE_RECIPE = "onlineRecipe";
	public static String RECIPE_FLAG_OFFLINE_RECIPE = "offlineRecipe";

	public static String RECIPE_COMMETS_FLAG_SPAM = "spam";

	private View rootView;
	private View template;
	private GoogleTrackerHelper GTH;
	private DefaultImageLoader dImageLoader;
	/**
	 * Null until setRecipe runs; parseView, setImg and the share menu all read it, so buildRecipe
	 * must not run before a recipe is set.
	 */
	private ParsedRecipe recipe;
	private AdView mAdView;
	private String jsonData;
	/**
	 * Text size in the units TextView.setTextSize expects, picked from the settings table on every
	 * parseView call.
	 */
	private float fontSize;

	private Context context;

	private String TAG = "Recipes";

	private AsyncHttpClient client;

	private RecipeAdapter rAdapter;
	private SearchEngine search;

	private Comments comments;

	private BaseFuncExtended bf;

	/**
	 * Builds the helpers once; the application context outlives the activity, so it is the one
	 * passed to the adapter, comments and share menu.
	 */
	public Recipes(DefaultImageLoader dImageLoader, View rootView, BaseFuncExtended bFunc) {

		bf = bFunc;

		GTH = new GoogleTrackerHelper(bf.getUI());

		client = new InternetConnection().getInstance();

		context = bf.getUI().getApplicationContext();

		this.rootView = rootView;

		this.dImageLoader = dImageLoader;

		search = new SearchEngine(bFunc);

		rAdapter = new RecipeAdapter(context);

		// recipe is still unset at this point, which is why buildRecipe passes the recipe again
		// through setRecipeData before init.
		comments = new Comments(context, recipe, bFunc);

	}

	// Stores the raw recipe JSON for buildData()
	public void setData(String data) {
		jsonData = data;
	}

	/**
	 * When a template was already set, its preloader is faded back in first so the old content is
	 * covered while the new recipe is bound to the new template.
	 */
	public void setTemplate(View template) {
		if (this.template != null) {
			showPreloader();
		}
		// Replacing a template
		this.template = template;
	}

	/**
	 * parseView must run first because it clears the commentsList container that the comments
	 * block then fills; comments are reloaded, pointed at the current template and recipe, and
	 * only then initialised.
	 */
	public void buildRecipe() {

		parseView();

		// Build comments
		if (comments != null) {
			comments.reload();
		}

		comments.setTemplate(template);
		comments.setRecipeData(recipe);
		comments.init();

	}

	/**
	 * Each call logs an analytics event labelled offline or online and adds the recipe's JSON form
	 * to search history, so calling it twice for one recipe records it twice.
	 */
	public void setRecipe(ParsedRecipe recipe) {
		this.recipe = recipe;

		GTH.action("Recipe", "Open recipe", recipe.checkIsOffline() ? "offline" : "online", 0);

		search.addRecipeToHistory(recipe.toJSON());
	}

	public void buildData() {
		// Preparing data
		parseJSON();
	}

	/**
	 * A fresh ParsedRecipe is always passed to setRecipe, even when jsonData is null or parsing
	 * fails, so the caller gets an empty or partly filled recipe rather than nothing. The local
	 * recipe hides the field until setRecipe stores it.
	 */
	private void parseJSON() {

		// Creating a new recipe
		ParsedRecipe recipe = new ParsedRecipe();

		if (jsonData != null) {

			try {

				if (!jsonData.equals(null) && !jsonData.equals("")) {

					if (recipe != null) {

						JSONObject json = new JSONObject(jsonData);

						// getJSONArray throws when content or conf is missing; the catch below
						// then marks the recipe as not full.
						JSONArray result = json.getJSONArray(RECIPE_JSON_COLUMN_CONTENT);

						// conf[0] carries list context: allRecipes (ids for paging), notThis (this
						// recipe's position, 0-based) and level (the title).
						JSONObject menuTitle = json.getJSONArray(RECIPE_JSON_COLUMN_DATA).getJSONObject(0);

						// All recipes
						if (menuTitle.has(RECIPE_COLUMN_ID_OF_ALL_RECIPES)) {
							recipe.setAllRecipesId(menuTitle.getJSONArray(RECIPE_COLUMN_ID_OF_ALL_RECIPES));
						}

						// Self position
						if (menuTitle.has(RECIPE_COLUMN_SELF)) {
							recipe.setRecipePosition(menuTitle.getInt(RECIPE_COLUMN_SELF));
						}

						// Title
						if (menuTitle.has(RECIPE_COLUMN_TITLE)) {
							recipe.setTitle(menuTitle.getString(RECIPE_COLUMN_TITLE));
						}

						// Only the first content element is read; any further elements are
						// ignored.
						JSONObject post = result.getJSONObject(0);

						if (post != null) {
							if (!post.equals(null) && !post.equals("")) {

								// Data
								if (post.has(RECIPE_COLUMN_RECIPE_DATA)) {
									// The recipe text arrives as HTML and is stored as a styled
									// Spanned, so resultTextView renders the markup rather than
									// showing tags.
									recipe.setRecipe(Html.fromHtml(post.getString(RECIPE_COLUMN_RECIPE_DATA)));
								} else {
									Debug.e("Parse Recipe [JSON]", "data is null");
								}

								// Id
								if (post.has(RECIPE_COLUMN_RECIPE_ID)) {
									recipe.setRecipeId(post.getInt(RECIPE_COLUMN_RECIPE_ID));
								} else {
									Debug.e("Parse Recipe [JSON]", "id is null");
								}

								// Ingredients
								if (post.has(RECIPE_COLUMN_RECIPE_INGREDIENTS)) {
									recipe.setIngredients(post.getString(RECIPE_COLUMN_RECIPE_INGREDIENTS));
								} else {
									Debug.e("Parse Recipe [JSON]", "ingredients is null");
								}

								// Portions
								if (post.has(RECIPE_COLUMN_RECIPE_PORTIONS)) {
									recipe.setPortions(post.getString(RECIPE_COLUMN_RECIPE_PORTIONS));
								} else {
									Debug.e("Parse Recipe [JSON]", "portions is null");
								}

								// Time
								if (post.has(RECIPE_COLUMN_RECIPE_TIME)) {
									recipe.setTime(post.getString(RECIPE_COLUMN_RECIPE_TIME));
								} else {
									Debug.e("Parse Recipe [JSON]", "time is null");
								}

								// Complexity
								if (post.has(RECIPE_COLUMN_RECIPE_COMPLEXITY)) {
									recipe.setComplexity(post.getInt(RECIPE_COLUMN_RECIPE_COMPLEXITY));
								} else {
									Debug.e("Parse Recipe [JSON]", "complexity is null");
								}

								// Comments count
								if (post.has(RECIPE_COLUMN_RECIPE_COMMENTS_COUNT)) {
									recipe.setCommentsCnt(post.getInt(RECIPE_COLUMN_RECIPE_COMMENTS_COUNT));
								} else {
									Debug.e("Parse Recipe [JSON]", "comments_cnt is null");
								}

								// Is this a new recipe?
								if (post.has(RECIPE_COLUMN_RECIPE_IS_NEW)) {
									recipe.setIsNew(post.getInt(RECIPE_COLUMN_RECIPE_IS_NEW));
								} else {
									Debug.e("Parse Recipe [JSON]", "isNew is null");
								}

								// Views
								if (post.has(RECIPE_COLUMN_RECIPE_VIEWS)) {
									recipe.setViews(post.getInt(RECIPE_COLUMN_RECIPE_VIEWS));
								} else {
									Debug.e("Parse Recipe [JSON]", "views is null");
								}

								// Big Img
								if (post.has(RECIPE_COLUMN_RECIPE_IMG_LARGE)) {
									recipe.setBigImg(post.getString(RECIPE_COLUMN_RECIPE_IMG_LARGE));
								} else {
									Debug.e("Parse Recipe [JSON]", "img_big is null");
								}

								// Small image
								if (post.has(RECIPE_COLUMN_RECIPE_IMG_SMALL)) {
									recipe.setThumbinial(post.getString(RECIPE_COLUMN_RECIPE_IMG_SMALL));
								} else {
									Debug.e("Parse Recipe [JSON]", "img is null");
								}

								// Handler
								if (post.has(RECIPE_COLUMN_RECIPE_HANDLER)) {
									recipe.setHandler(post.getString(RECIPE_COLUMN_RECIPE_HANDLER));
								} else {
									Debug.e("Parse Recipe [JSON]", "handler is null");
								}

								// Category ID
								if (post.has(RECIPE_COLUMN_RECIPE_PID)) {
									recipe.setCatId(post.getInt(RECIPE_COLUMN_RECIPE_PID));
								} else {
									Debug.e("Parse Recipe [JSON]", "dish_type is null");
								}

								// Recipe data is full
								recipe.setRecipeIsFull(true);

							}
						}

					}

				}
			} catch (Exception e) {
				e.printStackTrace();

				// Fields set before the exception stay on the recipe; only the full flag is
				// cleared.
				recipe.setRecipeIsFull(false);
			}
		}

		setRecipe(recipe);

	}

	/**
	 * Binds the current recipe to the template and to rootView. The counter is position plus one
	 * over count, so position 0 of 12 shows "1/12". A null template only logs an error and binds
	 * nothing.
	 */
	private void parseView() {

		// Falls back to the activity's static context when the constructor left it null.
		if (context == null) {
			context = RecipesActivity.context;
		}

		if (template == null) {
			Debug.e(TAG, "parseView: VIEW is NULL");
		} else {

			// RecipesActivity.textSize is an index into the settings size table, so it must stay
			// within that array's bounds.
			fontSize = Settings.defaultTextSizes[RecipesActivity.textSize];

			LinearLayout recipeFlagsBlock = (LinearLayout) template.findViewById(R.id.recipeFlagsBlock);

			LinearLayout timeBlock = (LinearLayout) template.findViewById(R.id.timeBlock);

			RelativeLayout titleBackground = (RelativeLayout) rootView.findViewById(R.id.titleBackground);

			LinearLayout commentsList = (LinearLayout) template.findViewById(R.id.commentsList);

			// Emptied here so Comments.init, called right after parseView, does not append to the
			// previous recipe's comments.
			commentsList.removeAllViews();

			// Big title
			TextView titleTextView = (TextView) titleBackground.findViewById(R.id.title_text);

			// Recipe Text content
			TextView resultTextView = (TextView) template.findViewById(R.id.resultTextView);

			// Cooking time
			TextView cook_time_int = (TextView) timeBlock.findViewById(R.id.cook_time_int);

			// Portions
			TextView portions_int = (TextView) timeBlock.findViewById(R.id.portions_int);

			// Remove ads button
			TextView removeMyAd = (TextView) template.findViewById(R.id.removeMyAd);

			// Complexity
			RatingBar complexityBar = (RatingBar) timeBlock.findViewById(R.id.complexityBar);
			RatingBar recipeRatingIndicator = (RatingBar) timeBlock.findViewById(R.id.recipeRatingIndicator);

			// Position counter
			TextView textViewCounter = ((TextView) ((RelativeLayout) rootView.findViewById(R.id.bottomIndicators))
					.findViewById(R.id.textViewCounter));

			// Ingredients
			TextView recipeBody = (TextView) template.findViewById(R.id.tv);

			titleTextView.setTextSize(fontSize);

			resultTextView.setTextSize(fontSize);

			cook_time_int.setTextSize(fontSize);

			portions_int.setTextSize(fontSize);

			recipeBody.setTextSize(fontSize);

			titleTextView.setText(recipe.getTitle());

			// Setting recipe
			resultTextView.setText(recipe.getRecipe());

			// Ingredients
			recipeBody.setText(recipe.getParsedIngredients());

			portions_int.setText(recipe.getPortions());
			cook_time_int.setText(recipe.getTime());
			complexityBar.setRating(recipe.getComplexity());

			// Rating
			if (recipe.getRating() > 0) {
				// A 0.1 step lets a fractional rating such as 4.3 show as a partly filled star; a
				// rating of 0 or less shows a full 5.
				recipeRatingIndicator.setStepSize(0.1f);
				recipeRatingIndicator.setRating(recipe.getRating());
				Debug.i(TAG, "Parsing recipe: Set rating " + recipe.getRating());
			} else {
				recipeRatingIndicator.setRating(5);
			}

			// Set recipe count
			textViewCounter.setText((recipe.getRecipePosition() + 1) + "/" + recipe.getCount());

			if (recipeFlagsBlock != null) {

				// Is it a new recipe?
				if (recipe.getIsNew()) {
					recipeFlagsBlock.addView(bf
							.getRecipeFlag(RECIPE_COLUMN_RECIPE_IS_NEW));
				}

				// Saved flag and save button state
				if (rAdapter != null) {
					// The save button stays active when the adapter does not have this id or the
					// recipe is already offline; only an online recipe already in the adapter gets
					// the saved flag and a disabled button.
					if (!rAdapter.checkRecipe(recipe.getRecipeId()) || recipe.checkIsOffline()) {

						ImageView buttonSaveRecipe = (ImageView) rootView.findViewById(R.id.button_save_recipe);

						if (buttonSaveRecipe != null) {
							buttonSaveRecipe.setAlpha(255);
							buttonSaveRecipe.setClickable(true);
						}

					} else {

						// Put flag
						recipeFlagsBlock.addView(bf
								.getRecipeFlag("saved"));

						// Disable the save button
						ImageView buttonSaveRecipe = (ImageView) rootView.findViewById(R.id.button_save_recipe);
						if (buttonSaveRecipe != null) {
							// Alpha 100 out of 255 dims the button to show it cannot be pressed.
							buttonSaveRecipe.setAlpha(100);
							buttonSaveRecipe.setClickable(false);
						}
					}
				}

				// The views badge appears only for a positive integer count, and its text is the
				// string form of views.
				if (recipe.getIntViews() > 0) {

					View flag = bf
							.getRecipeFlag(RECIPE_FLAG_FRAGMENT_VIEW);
					((TextView) flag.findViewById(R.id.recipeViews)).setText(recipe.getViews());

					recipeFlagsBlock.addView(flag);
				}
			}

			// Images type 2 means no images
			if (bf.getImagesType() != Settings.ECO_MODE_IMAGES_OFF) {
				// Any image mode other than off loads a picture; off hides the image view so it
				// takes no space.
				setImg();
			} else {
				((ImageView) template.findViewById(R.id.pictureImageView)).setVisibility(View.GONE);
			}

			Animation disappear = AnimationUtils.loadAnimation(context, R.anim.disappear_slow);
			// Fill-after keeps the preloader in its faded-out end state instead of snapping back
			// when the animation ends.
			disappear.setFillAfter(true);

			RelativeLayout preloader = (RelativeLayout) template.findViewById(R.id.preloading);

			disappear.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// Run Ad Mob if user does not have "no ads" enabled

					if (!bf.isAdsDisabled()) {

						// The banner is created only after the fade ends; any exception while
						// building or loading it is printed and the screen carries on without an
						// ad.
						try {
							mAdView = new AdView(context);
							mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
							mAdView.setAdSize(AdSize.BANNER);
							mAdView.setFocusable(false);
							LinearLayout layout = (LinearLayout) template.findViewById(R.id.adMob);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							// Index 0 puts the banner first in the adMob layout, which destroyAd
							// relies on when removing it.
							layout.addView(mAdView, 0, params);

							// Load ads
							mAdView.loadAd(new AdRequest.Builder().build());
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			});

			preloader.startAnimation(disappear);

			// If "immune to ads" is purchased by the user, do not show ads and
			// banner
			if (bf.isAdsDisabled()) {
				// Users who turned ads off also lose the button that offers to remove them.
				removeMyAd.setVisibility(View.GONE);
			}

			// Shows a loading dialog and then opens the app market page.
			removeMyAd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					bf.showLoadingDialog("Загрузка...");
					bf.openMarket();
				}
			});

			// Share ingredients
			shareIngradients();

		}
	}

	private void setImg() {

		ImageView imageView = ((ImageView) template.findViewById(R.id.pictureImageView));

		if (!recipe.checkIsOffline()) {

			String imagePath;

			// Both branches require normal images, so this picks the big image when images are
			// normal and the list type is new or old; every other combination uses the thumbnail.
			if ((bf.getListType() == Settings.LIST_TYPE_NEW && bf.getImagesType() == Settings.ECO_MODE_IMAGES_NORMAL)
					|| (bf.getListType() == Settings.LIST_TYPE_OLD && bf.getImagesType() == Settings.ECO_MODE_IMAGES_NORMAL)) {
				imagePath = recipe.getBigImg();
			} else {
				imagePath = recipe.getThumb();
			}

			Debug.i(TAG, "Thumb===>" + imagePath);

			dImageLoader.displayImageWithResize(imagePath, imageView, bf.getDisplayParams("width"), 300);
		} else {

			String imagePath = ImagesPathBuilder.getImgPath(recipe.getBigImg(), true, recipe.getRecipeId(),
					bf.getAppRootDir(), true, true);

			dImageLoader.displayImageWithResize("file://" + imagePath, imageView, bf.getDisplayParams("width"), 300);

		}

		// A tap opens the big image even when the inline view showed the thumbnail.
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				bf.hapticVibrate();

				showFullImage(recipe.getBigImg());
			}
		});
	}

	/**
	 * Online paths are relative and get the site host prepended; offline paths become the local
	 * file that setImg shows.
	 */
	private void showFullImage(String imageURl) {

		// Non-cancelable, so back or an outside touch cannot dismiss it; only the close button
		// does.
		final Dialog dialog = bf.popupImg();
		dialog.setCancelable(false);

		ImageView imageView = (ImageView) dialog.findViewById(R.id.image_full_image);
		Button buttonCloseImage = (Button) dialog.findViewById(R.id.button_close_full_image);

		buttonCloseImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Cancelling the shared client's requests for this context stops a full image that
				// is still downloading once the dialog is closed.
				client.cancelRequests(context, true);
			}
		});

		// The dialog is shown before loading starts, so the image view is already visible when the
		// loader fills it.
		dialog.show();

		if (!recipe.checkIsOffline()) {

			String url = "http://www.cookbook.example" + imageURl;

			Debug.d(TAG, "Opening image " + url);

			dImageLoader.displayImage(url, imageView);
		} else {
			Debug.d(TAG, "Opening image " + imageURl);
			dImageLoader.displayImage("file://" + ImagesPathBuilder.getImgPath(imageURl, true, recipe.getRecipeId(),
					bf.getAppRootDir(), true, true), imageView);
		}
	}

	/**
	 * The menu is built once here and reused for every tap; it is anchored to the share label
	 * rather than to the tapped block.
	 */
	public void shareIngradients() {

		final QuickAction qAction = getShareMenu();

		RelativeLayout share = (RelativeLayout) template.findViewById(R.id.shareIngradients);

		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (bf != null) {
					bf.hapticVibrate();
				}

				qAction.show(template.findViewById(R.id.shareIngradientsText));
			}
		});

	}

	/**
	 * Position 0 opens IngredientsShare with the raw ingredients string as an extra; 1, 2 and 3
	 * share the recipe to VK, Facebook and Google+.
	 */
	public QuickAction getShareMenu() {

		ActionItem itemShare = new ActionItem(0, "Переслать ингредиенты", bf
				.getDrawable(R.drawable.button_shoping_list));

		// Items are added in id order, so the position received in the click listener matches the
		// ids 0 to 3 used below.
		QuickAction qAmenu = new QuickAction(context);

		qAmenu.addActionItem(itemShare);
		qAmenu.addActionItem(new ActionItem(1, "ВКонтакте", bf.getDrawable(R.drawable.button_share_vk)));
		qAmenu.addActionItem(new ActionItem(2, "Facebook", bf.getDrawable(R.drawable.button_share_fb)));
		qAmenu.addActionItem(new ActionItem(3, "Google+", bf.getDrawable(R.drawable.button_share_gplus)));

		final BaseFuncExtended bFunc = bf;

		qAmenu.setOnActionItemClickListener(new OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {

				if (bFunc != null) {
					bFunc.hapticVibrate();
				}

				// Share ingradients
				if (pos == 0) {
					// The raw ingredients string, not the parsed display text, is passed under the
					// ingredients key.
					Intent intent = new Intent(context, IngredientsShare.class);
					intent.putExtra(RECIPE_COLUMN_RECIPE_INGREDIENTS, recipe.getIngredients());
					bFunc.getUI().startActivity(intent);
					bFunc.getUI().overridePendingTransition(R.anim.rail, R.anim.un_rail);
				}

				// Vk share recipe
				else if (pos == 1) {

					// A new controller is made for each tap and starts that network's sign-in with
					// the recipe held here.
					SharingController sController = new SharingController(bFunc, recipe);

					sController.getVKAuth();

				}

				// Facebook
				else if (pos == 2) {

					SharingController sController = new SharingController(bFunc, recipe);

					sController.getFacebookAuth();
				}

				// Google plus
				else if (pos == 3) {
					SharingController sController = new SharingController(bFunc, recipe);

					sController.getGPlusAuth();
				}
			}
		});

		return qAmenu;

	}

	/**
	 * Undoes the parseView fade by playing the reverse animation; fill-after keeps the preloader
	 * visible afterwards.
	 */
	public void showPreloader() {
		// Bring the preloader back
		Animation disappear = AnimationUtils.loadAnimation(context, R.anim.undisappear);
		disappear.setFillAfter(true);
		RelativeLayout preloader = (RelativeLayout) template.findViewById(R.id.preloading);

		if (preloader != null) {
			preloader.startAnimation(disappear);
		} else {
			Debug.e(TAG, "PRELOADER NOT FOUND!");
		}
	}

	/**
	 * Does nothing when no banner was ever created, for example when ads are disabled or the fade
	 * never finished.
	 */
	public void destroyAd() {

		if (mAdView != null) {
			mAdView.destroy();

			// The ad view was inserted at index 0
			LinearLayout layout = (LinearLayout) template.findViewById(R.id.adMob);
			// The view at index 0 is removed only while the layout holds more than one child, so a
			// layout with a single child keeps it.
			if (layout != null && layout.getChildCount() > 1) {
				layout.removeViewAt(0);
			}
		}

	}

	/**
	 * Lets the adapter release its own resources when the screen is destroyed.
	 */
	public void onDestroy() {
		if (rAdapter != null) {
			rAdapter.onDestroy();
		}
	}

}
