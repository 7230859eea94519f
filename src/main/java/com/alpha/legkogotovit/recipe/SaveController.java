/*
 * Saves a parsed recipe for offline use by recording local image paths on the recipe and
 * downloading its large and thumbnail images to disk. pleasSave starts a run, and incrementator
 * and transport then form a loop: each finished or failed download advances currentPosition and
 * asks for the next one. finalizeTask ends the run by clearing the shared URL and path arrays, the
 * counter and the busy flag, and by closing the progress dialog. If the recipe's category has no
 * stored image, getDishImages first fetches that category's image URLs and adds them to the same
 * queue. Database writes run as Runnables posted to a Handler created in the constructor.
 */
package com.alpha.legkogotovit.recipe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.category.DishesAdapter;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.images.loader.ImagesPathBuilder;
import com.alpha.legkogotovit.items.CategoryItem;
import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.ProgressDialogAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveController {

	private BaseFuncExtended bf;
	private Context context;
	private Activity activity;
	private String TAG = "SaveController";

	private AsyncHttpClient client;
	/**
	 * Index of the next download. imagesUrl and imagesPath are both read at this index, so the two
	 * arrays must keep the same length and pairing.
	 */
	private int currentPosition = 0;
	private ProgressDialog pd;
	private String[] imagesPath = {};
	private String[] imagesUrl = {};
	private ProgressDialogAdapter PDA;
	/**
	 * Blocks a second pleasSave call until finalizeTask clears it.
	 */
	private boolean inProcess = false;

	private ParsedRecipe recipe;

	/**
	 * When true, finalizeTask restarts the current activity without animation after the downloads
	 * end.
	 */
	private boolean isCache = false;

	private Handler handler;
	private DishesAdapter dishes;
	private String dishImg;
	private String dishThumb;

	public SaveController(Activity a, Context c, BaseFuncExtended bFunc) {
		this.context = c;
		this.activity = a;
		this.bf = bFunc;
		this.client = new InternetConnection().getInstance();

		this.handler = new Handler();

		if (this.dishes == null) {
			this.dishes = new DishesAdapter(context);
		}

		Debug.i(TAG, "Ready");
	}

	public void pleasSave(ParsedRecipe thisRecipe) {
		Debug.e(TAG, "Saving in progress!!");

		try {
			if (!this.inProcess) {
				Debug.i(TAG, "Begin saving...");
				inProcess = true;
				this.recipe = thisRecipe;

				// For recipe id 15 this gives root/i/recipes/15/391_0/, and the next line gives
				// root/i/recipes/15/60_60/.
				String recipeBigImgPath = this.bf.getAppRootDir()
						+ "/i/recipes/" + thisRecipe.getRecipeId()
						+ "/391_0/";
				String recipeSmallImgPath = this.bf.getAppRootDir()
						+ "/i/recipes/" + thisRecipe.getRecipeId()
						+ "/60_60/";

				imagesUrl = bf.margeArraysString(new String[] {
						thisRecipe.getBigImg(),
						thisRecipe.getThumb()
					}, imagesUrl
				);
				
				imagesPath = bf.margeArraysString(new String[] {
					recipeBigImgPath, recipeSmallImgPath	
				}, imagesPath);

				// The saved-images value is the full large-image file path and the full thumbnail
				// file path joined by "**", using the same names that incrementator later writes.
				this.recipe.setSavedImages(recipeBigImgPath + getImgName(thisRecipe.getBigImg()) + "**" + recipeSmallImgPath + getImgName(thisRecipe.getThumb()));

				// The progress dialog is shown here only when no category download is needed;
				// otherwise getDishImages shows it once it knows the full queue length.
				if (this.dishes.checkDish(thisRecipe.getCatId())) {
					Debug.i(TAG, "Category is found");
					String dishImagePath = ImagesPathBuilder.getImgPath(this.dishes.getDish(thisRecipe.getCatId()).getImgSmall(), true, thisRecipe.getCatId(), bf.getAppRootDir(), false, false);
					Debug.w("!!!!!", dishImagePath);
					
					if (!bf.checkBitmapInStorage(dishImagePath)) {
						Debug.i(TAG, "Images for category not found");
						this.getDishImages();
					} else {
						this.showProgress("Сохранение...",
								"Загрузка данных...", this.imagesUrl.length);
						
						this.incrementator();
					}
				} else {
					this.showProgress("Сохранение...", "Загрузка данных...",
							this.imagesUrl.length);
					
					this.incrementator();
				}
				// save recipe
				this.handler.post(this.saveRecipe);
			} else {
				this.bf.say("Идет загрузка, подождите");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the id as a string in a JSON object, so 7 becomes {"categories":"7"}.
	 */
	private String queryDataBuilder(int id) {
		JSONObject data = new JSONObject();

		try {
			data.put("categories", id + "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data.toString();
	}

	/**
	 * Each call creates a new dialog and adapter and replaces the stored references, with the
	 * adapter's maximum set to count.
	 */
	private void showProgress(String title, String message, int count) {
		this.pd = new ProgressDialog(this.context);
		this.PDA = new ProgressDialogAdapter(this.context);

		this.PDA.setMax(count);
		this.PDA.setTitle(title);
		this.PDA.setMessage(message);

		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		pd.setContentView(PDA.getView());
	}

	/**
	 * A relative path gets the host prefix before the request. Both callbacks raise
	 * currentPosition before calling incrementator, so each image is tried once and a failure
	 * skips it. A null path ends the whole run.
	 */
	private void transport(String path, final String filename) {
		if (path != null) {
			path = "http://www.cookbook.example" + path;
			
			Debug.i(TAG, "TRYSAVE===>" + path);
			
			this.client.get(path, new BinaryHttpResponseHandler(
					Settings.allowedContentTypes) {

				@Override
				public void onFailure(Throwable error) {
					Debug.e("MainInitResponse", error.toString());
					error.printStackTrace();
					bf.say(activity.getString(R.string.e_get_image));
					
					currentPosition++;

					incrementator();
				}

				@Override
				public void onSuccess(byte[] fileData) {
					try {
						currentPosition++;
						// decodeByteArray returns null when the bytes are not a decodable image;
						// that image is then skipped.
						Bitmap bitmap = BitmapFactory.decodeByteArray(fileData,
								0, fileData.length);
						FileOutputStream os = new FileOutputStream(filename);

						if (bitmap != null) {
							bitmap.compress(getFormat(filename), 100, os);

							if (PDA != null && pd.isShowing()) {
								PDA.setProgress(currentPosition);
							}

							Debug.i("SaveImage=>>", filename);

							// Both branches continue the loop. Once the position reaches the queue
							// length, incrementator calls finalizeTask.
							if (currentPosition >= imagesPath.length) {
								bf.say("Готово");

								incrementator();
							} else {
								incrementator();
							}

							bitmap.recycle();
						} else {
							incrementator();
						}
					} catch (Exception e) {
						e.printStackTrace();
						
						bf.say("Ошибка получения данных. Попробуйте еще раз");
						// Skips the image that could not be written, as onFailure does.
						incrementator();
					}
				}
			});
		} else {
			Debug.e(TAG, "Transport error");
			this.bf.say("Ошибка получения данных. Попробуйте еще раз");
			this.finalizeTask();
		}
	}

	/**
	 * Only a lowercase ".png" suffix selects PNG. "a.PNG", "a.webp" or a name with no dot all give
	 * JPEG.
	 */
	private Bitmap.CompressFormat getFormat(String path) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int pos = path.lastIndexOf(".");

		if (pos != -1) {
			if (path.substring(pos).equals(".png")) {
				format = Bitmap.CompressFormat.PNG;
			} else {
				format = Bitmap.CompressFormat.JPEG;
			}
		}

		return format;
	}

	/**
	 * Each call either finalizes when the queue is used up or starts exactly one download. The
	 * next call comes from that download's callback, so files are fetched one after another.
	 */
	private void incrementator() {
		this.inProcess = true;

		if (this.currentPosition >= this.imagesPath.length) {
			Debug.w(TAG, "Incrementator is stop! Tasks end");
			this.finalizeTask();
		} else {
			String url = this.imagesUrl[this.currentPosition];
			String path = this.imagesPath[this.currentPosition];
			String imgName = getImgName(url);
			Debug.i(TAG, url + " | img name: " + imgName + " | saving path: "
					+ path);
			try {
				File file = new File(path);
				// Creates the target directory and any missing parents before the file is opened
				// in transport.
				file.mkdirs();

				String fileName = path + imgName;

				this.transport(this.imagesUrl[this.currentPosition], fileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the last path segment with any query cut off, so "/img/r/abc.jpg?v=2" gives
	 * "abc.jpg". A null url gives "".
	 */
	private String getImgName(String url) {
		String result = "";
		
		if (url != null && !url.equals(0)) {
			String[] imgPart = url.split("/");
			result = imgPart[imgPart.length - 1]
					.split(Pattern.quote("?"))[0];
		}
		
		return result;
	}

	/**
	 * Expects a JSON array whose first object has bigImg and thumb fields. If the request or the
	 * parsing fails, it still calls incrementator, so the recipe images download anyway without a
	 * progress dialog.
	 */
	private void getDishImages() {
		final String URL_DISH_IMAGES = "http://www.cookbook.example/get/api_v2/api.php?action=getDishImg&pid="
				+ this.recipe.getCatId();

		Debug.i(TAG, "getDishImages===>" + URL_DISH_IMAGES);

		this.client.get(URL_DISH_IMAGES, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				error.printStackTrace();

				incrementator();
			}

			@Override
			public void onSuccess(String response) {
				try {
					Debug.i(TAG, "getDishImages===>" + response);

					JSONObject json = new JSONArray(response).getJSONObject(0);

					// Get images
					dishImg = getImgName(json.getString("bigImg"));
					// Only the file names are kept for the category row; the full URLs go into the
					// download queue.
					dishThumb = getImgName(json.getString("thumb"));
					// Prepare array
					String[] images = { json.getString("bigImg"),
							json.getString("thumb")};

					imagesUrl = bf.margeArraysString(images, imagesUrl);
					// Preparing path
					String[] path = {
							bf.getAppRootDir() + "/i/dishes/"
									+ recipe.getCatId() + "/391_0/",
							bf.getAppRootDir() + "/i/dishes/"
									+ recipe.getCatId()
									+ "/60_60/"};

					// The category directories follow the recipe layout under /i/dishes/<catId>/.
					imagesPath = bf.margeArraysString(path, imagesPath);

					showProgress("Сохранение...",
							"Идет загрузка изображений...", imagesUrl.length);

					// The category row update is posted before the first category image is
					// requested.
					handler.post(saveDish);
					incrementator();
				} catch (Exception e) {
					e.printStackTrace();

					incrementator();
				}
			}
		});
	}

	/**
	 * Resetting the arrays and counter lets the next pleasSave start a fresh queue from index 0.
	 */
	private void finalizeTask() {
		this.imagesPath = new String[] {};
		this.imagesUrl = new String[] {};
		this.currentPosition = 0;

		this.inProcess = false;

		if (this.pd != null && this.pd.isShowing()) {
			this.pd.dismiss();
		}

		if (isCache) {
			Intent intent = this.activity.getIntent();
			
			// The transition override on both sides of finish and start, together with the
			// no-animation flag, makes the restart happen without a visible transition.
			this.activity.overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			this.activity.finish();
			this.activity.overridePendingTransition(0, 0);
			this.activity.startActivity(intent);
		}
	}

	
	/*
	 * --------------------------- HANDLER TASKS -----------------------------
	 */
	Runnable saveDish = new Runnable() {
		public void run() {
			try {
				Debug.w(TAG, "SAVE dish data " + dishImg + " " + dishThumb);

				// Rewrites the adapter's first item with the new image names and keeps its id,
				// parent id, title and position.
				CategoryItem item = dishes.getItem(0);
				
				dishes.updateItem(item.getId(),
						item.getPID(),
						item.getTitle(),
						dishImg,
						dishThumb,
						item.getPosition() + "");

			} catch (Exception e) {
				e.printStackTrace();
				Debug.e("SavingRecipe", e.getMessage());
			}
		}
	};

	Runnable saveRecipe = new Runnable() {
		public void run() {
			try {
				Debug.w(TAG, "SAVE recipe data");
				long result = 0;
				// Opens the recipe adapter, inserts the recipe, logs the returned row result and
				// closes the adapter. Any exception is logged and otherwise ignored.
				RecipeAdapter rAdapter = new RecipeAdapter(context, -1);

				result = rAdapter.addItem(recipe);

				Debug.w("SAVING RESULT ", result + "");

				rAdapter.close();
			} catch (Exception e) {
				e.printStackTrace();
				Debug.e("SavingRecipe", e.getMessage());
			}
		}
	};
}
