/*
 * Finds saved recipes and dish categories whose image files are missing from storage and downloads
 * them again. onImageMiss may show a one-time prompt; accepting it starts and binds
 * LegkogotovitService, whose connection callback opens a progress dialog. Showing that dialog
 * starts a background scan that collects the affected ids, posts them to the server and receives a
 * JSON map of image links. A Handler-driven chain (incrementator → transport → incrementator) then
 * downloads one image at a time, writes it under the app root and updates the database rows.
 * Dismissing the dialog hands progress over to a notification owned by the bound service.
 */
package com.alpha.legkogotovit.images.loader;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.alpha.legkogotovit.LegkogotovitService;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.category.DishesAdapter;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncCore;
import com.alpha.legkogotovit.recipe.RecipeAdapter;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.ProgressDialogAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagesDisappearanceDetector {


    private AsyncHttpClient client;
    private Context context;
    private DishesAdapter dAdapter;
    private RecipeAdapter rAdapter;
    private BaseFuncCore bf;
    private ProgressDialog pDialog;
    private ProgressDialogAdapter progressDialog;
    /**
     * Ids gathered by scanMemory; each recipe is added at most once, but a dish row adds its id
     * again if scanMemory runs a second time on the same instance.
     */
    private List<Integer> rercipesId = new ArrayList<>(), categoriesId = new ArrayList<>();
    /**
     * Persisted under the TAG key, so once the prompt has appeared it is not offered again by any
     * later instance.
     */
    private boolean isShowed = false;
    private boolean isEnabled = true, isHided = false;
    private JSONObject imagesLinks;

    private String TAG = "ImagesDisappearanceDetector";
    /**
     * Created with the constructing thread's Looper, so every posted step of the download chain
     * runs on that thread, one at a time.
     */
    private Handler handler = new Handler();
    /**
     * incrPos is the index of the current "item_N" entry; smallIncrPos picks link 0 or 1 inside
     * that entry's "img" array.
     */
    private int incrPos = 0, smallIncrPos = 0;
    /**
     * Holds the large recipe image path between the two steps of one item, so the small step can
     * write both paths to the row together.
     */
    private String recipeBigImg = "";
    private Intent serviceIntent;
    private boolean bound = false;
    private LegkogotovitService lService;
    private ServiceConnection mConnection;

    private NotificationManager nManager;
    private NotificationCompat.Builder mBuilder;

    public ImagesDisappearanceDetector(Context context){
        this.context = context;
        this.bf = new BaseFuncCore(context);
        serviceIntent = new Intent(context.getApplicationContext(), LegkogotovitService.class);
        // The detector is on by default and can be switched off through the preference key.
        isEnabled = bf.getFromSettings(bf.getString(R.string.pref_images_detector), true);
        isShowed = bf.getFromSettings(TAG, false);
    }

    /**
     * Shows the prompt only when the detector is enabled and the prompt has not been shown before.
     */
    public void onImageMiss(){
        if(!isShowed)
            if(isEnabled)
                alarm();
    }

    /**
     * Reached only from onServiceConnected, so lService is already set when hideProcess later
     * reads it.
     */
    private void build(){
        if(isEnabled) {
            this.pDialog = new ProgressDialog(context);
            this.progressDialog = new ProgressDialogAdapter(context);
            this.rAdapter = new RecipeAdapter(context);
            this.dAdapter = new DishesAdapter(context);

            // The scan starts only once the dialog is on screen, so the user sees progress before
            // any disk or network work begins.
            pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    scanMemory();
                }
            });

            // Any dismissal, whether by the user, on error or at the end of the chain, moves
            // progress reporting to the notification.
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    hideProcess();
                }
            });

            progressDialog.setTitle("Загрузка изображений");
            progressDialog.setMessage("Идет сбор данных");
            pDialog.setIndeterminate(true);
            pDialog.show();
            // The custom view is set after show(), and the title and message set on the adapter
            // above appear through this view.
            pDialog.setContentView(progressDialog.getView());
        }

    }

    /**
     * Runs off the UI thread because it walks whole tables and checks files; catchImages is then
     * called from this same worker thread.
     */
    private void scanMemory(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                //-----------------------Recipes List
                Cursor c = rAdapter.getAllEntries();
                if(c.moveToFirst()){
                    while (!c.isAfterLast()){
                        String imgURLs = c.getString(RecipeAdapter.RECIPE_IMG_COLUMN);
                        // The column holds several paths joined by "**", for example
                        // "big.jpg**small.jpg" gives two entries.
                        String[] images = imgURLs.split(Pattern.quote("**"));
                        for (int i = 0; i < images.length; i++) {
                            // A bare file name is made absolute under the recipes folder; a value
                            // that already contains "recipes" is kept as it is.
                            if(!images[i].contains("recipes")){
                                images[i] = bf.getAppRootDir()+"/i/recipes/"+images[i];
                                Debug.w(TAG, "New Image path : "+images[i]);
                            }
                            if(!bf.checkBitmapInStorage(images[i])) {
                                rercipesId.add(c.getInt(RecipeAdapter.RECIPE_ID_COLUMN));
                                Debug.i(TAG, "ADD ONE! path: " + images[i]+ " id: "+c.getInt(RecipeAdapter.RECIPE_ID_COLUMN));
                                // One missing image is enough to request the whole recipe, so the
                                // remaining paths are not checked.
                                break;
                            }
                        }
                        c.moveToNext();
                    }
                }
                c.close();
                //-----------------------Categories List
                c = dAdapter.getAllEntries();
                if(c.moveToFirst()){
                    while (!c.isAfterLast()){
                        // Concatenation turns a null column into the text "null", which avoids a
                        // NullPointerException on equals.
                        String imgIco = "" + c.getString(DishesAdapter.DISHES_ICO_IMG_COLUMN);
                        String imgBig = "" + c.getString(DishesAdapter.DISHES_IMG_COLUMN);
                        String dishDir = bf.getAppRootDir() + "/i/dishes/" + c.getInt(DishesAdapter.ID_COLUMN);
                        // Rows whose icon or big image is the placeholder "img" are skipped;
                        // otherwise a dish is queued if its icon under 60_60 or its big image
                        // under 391_0 is missing.
                        if((!imgBig.equals("img") && !imgIco.equals("img") &&  !bf.checkBitmapInStorage(dishDir + "/60_60/" + imgIco)) ||
                           (!imgIco.equals("img") && !imgBig.equals("img") && !bf.checkBitmapInStorage(dishDir + "/391_0/" + imgBig))) {
                            categoriesId.add(c.getInt(DishesAdapter.ID_COLUMN));
                            Debug.i(TAG, "ADD ONE");
                        }
                        c.moveToNext();
                    }
                }
                c.close();
                catchImages();
            }
        }).start();

    }

    /**
     * Sends the collected ids as one form field; a network failure dismisses the dialog, which
     * ends the run.
     */
    private void catchImages(){
        client = new InternetConnection().getInstance();
        String page = "http://www.cookbook.example/get/api_v2/api.php?action=restoreImages";
        RequestParams params = new RequestParams();
        String param = queryDataBuilder();
        Debug.i(TAG, "PARAM: "+param);
        params.put("requstImages", param);
        client.post(page, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable e) {
                    Debug.e(TAG, "downLoad: " + e.toString());
                    e.printStackTrace();
                    pDialog.dismiss();
                }
                @Override
                public void onSuccess(String response) {
                    try {
                        Debug.i(TAG, "downLoad =>"+response);
                        downloadImages(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        });
    }

    /**
     * Expects an object keyed "item_0", "item_1", …; its size becomes the progress maximum. A
     * parse error dismisses the dialog.
     */
    private void downloadImages(String links){
        try {
            imagesLinks = new JSONObject(links);

            // Progress widgets are updated through the handler because this method may run off
            // that thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage("Загрузка...");
                    progressDialog.setMax(imagesLinks.length());

                }
            });

            incrementator();
        }catch (Exception e){
            pDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * List.toString gives text such as "[3, 7]", or "[]" when empty, and that text is what the
     * server receives for each key.
     */
    private String queryDataBuilder(){
        JSONObject data = new JSONObject();
        try {
            data.put("recipes", "" + rercipesId.toString());
            data.put("categories", "" + categoriesId.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return data.toString();
    }

    /**
     * The flag is saved before the dialog is built, so even a cancelled or failed prompt counts as
     * shown.
     */
    private void alarm(){
        try {
            setIsShowed();
            new AlertDialog.Builder(context)
                    .setTitle("Проблемы с изображениями...")
                    .setMessage("Обнаружено отсутствие изображений подкатегорий " +
                            "или в сохраненных рецептах, приложение может попытаться " +
                            "сохранить изображения заново, продолжить?")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Загрузить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runService();

                        }
                    })
                    .show();
        }catch(Exception e){e.printStackTrace();}

    }

    private void setIsShowed(){
        isShowed = true;
        bf.putToSettings(TAG, true);
    }

    /**
     * Returns the last "/" segment, for example "/i/recipes/5/60_60/a.jpg" gives "a.jpg"; null
     * gives "".
     */
    private String getImgName(String urlString){
        String[] path;
        String imgName = "";
        if(urlString != null && !urlString.equals(0)){
            path = urlString.split("/");

            int imageNamePos = path.length-1 < 0 ? 0:path.length-1;
            if(path.length>0) {
                imgName = path[imageNamePos];
            }
            else imgName = urlString;
        }

        return imgName;
    }

    /**
     * Any URL without "/60_60/" counts as large; recipe 5, large, gives root +
     * "/i/recipes/5/391_0/".
     */
    private String getImgPath(String urlString, boolean isRecipe, int pid){

        boolean isLarge = urlString.contains("/60_60/") ? false:true;
        String storage;
        if(!isRecipe) storage = "/i/dishes/";
        else storage = "/i/recipes/";
        String s = isLarge ? "/391_0/":"/60_60/";
        return bf.getAppRootDir()+storage+pid+s;
    }

    /**
     * Each call handles one link of one item and then waits: the next step is triggered only from
     * transport's callbacks, so downloads run one after another.
     */
    private void incrementator(){
        handler.post(new Runnable() {
            @Override
            public void run() {
            try {

                if (incrPos < imagesLinks.length()){
                    // After both links of an item are done the counter is 2; it is reset here so
                    // the next item starts at link 0.
                    if (smallIncrPos > 1) smallIncrPos = 0;
                        JSONObject object = imagesLinks.getJSONObject("item_" + incrPos);
                        JSONArray _links = object.getJSONArray("img");
                        String type = object.getString("type");
                        int id = object.getInt("id");
                        if (_links.length() > 0) {
                            // Trace: incrPos 0, small 0 fetches link 0; the next call fetches link
                            // 1, moves incrPos to 1 and leaves small at 2, which resets to 0 for
                            // item_1.
                            String urlString = _links.getString(smallIncrPos);
                            String imgName = getImgName(urlString);
                            String imgSavingPath = getImgPath(urlString, !type.equals("d"), id);
                            // A dish stores the same file name as both its small and its large
                            // image.
                            if (type.equals("d")){
                                dAdapter.updateItemImgSmall(id, imgName);
                                dAdapter.updateItemImgLarge(id, imgName);
                            }
                            else {

                                // The large link is only remembered; the recipe row is written
                                // when the small link arrives, as "bigPath**smallPath".
                                if(!imgSavingPath.contains("/60_60/"))
                                    recipeBigImg = imgSavingPath + imgName;
                                else
                                rAdapter.updateItemImage(id, recipeBigImg+"**"+imgSavingPath+imgName);
                            }
                            Debug.i(TAG, (urlString + " | img name: " + imgName + " | saving path: " + imgSavingPath));

                            try {
                                new File(imgSavingPath).mkdirs();
                                String filename = imgSavingPath+imgName;
                                transport(urlString, filename);
                                // The item counter advances only after its second link, so an item
                                // with a single link throws on index 1 and is skipped by the outer
                                // catch.
                                if(smallIncrPos==1)
                                    incrPos++;
                                smallIncrPos++;
                            }
                            catch (Exception e){
                                e.printStackTrace();
                                pDialog.dismiss();
                            }

                        }else{
                            // An item with no links is skipped right away.
                            incrPos++;
                            incrementator();
                        }

                    }else {
                        // Reached once every item has been processed; the dismissal also triggers
                        // hideProcess.
                        pDialog.dismiss();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any error while reading an item, such as a missing key, skips to the next
                    // item so the chain keeps going.
                    incrPos++;
                    incrementator();
                }
            }
        });


    }

    /**
     * Server URLs are relative paths and are joined to the site host here.
     */
    private void transport(String url, String filename){
        if(url != null) {
            String page = "http://www.cookbook.example" + url;
            Debug.i(TAG, "TRYSAVE===>" + page);
            client.get(page, new BinaryHttpResponseHandler(Settings.allowedContentTypes) {
                @Override

                public void onFailure(Throwable e) {
                    Debug.e("MainInitResponse", e.toString());
                    e.printStackTrace();
                    // A failed download is not retried; smallIncrPos has already moved on, so the
                    // next call takes the next link.
                    incrementator();
                }

                @Override
                public void onSuccess(byte[] fileData) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0,
                                fileData.length);

                        FileOutputStream fileOutputStream = new FileOutputStream(filename);

                        if (bitmap != null) {
                            // The file is written with the format chosen by its extension at
                            // quality 100.
                            bitmap.compress(getFormat(filename), 100, fileOutputStream);
                            if (progressDialog != null && pDialog.isShowing())
                                progressDialog.setProgress(incrPos);
                            if (mBuilder != null)
                                incrementNotification();
                            Debug.i("SaveImage=>>", filename);
                        }
                        // A file that is no image is skipped, and the chain goes on to the next.
                        incrementator();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A decoding or writing error skips the rest of the current item.
                        incrPos++;
                        incrementator();
                    }
                }

            });
        }else {
            Debug.e(TAG, "Transport error");
            pDialog.dismiss();
        }
    }

    /**
     * Only an exact lowercase ".png" ending gives PNG; "a.PNG", "a.jpg" or a name with no dot give
     * JPEG.
     */
    private Bitmap.CompressFormat getFormat(String filename){
        int periodIndex = filename.lastIndexOf(".");
        if(periodIndex != -1)
        if(filename.substring(periodIndex).equals(".png"))
            return Bitmap.CompressFormat.PNG;
        else return Bitmap.CompressFormat.JPEG;
        else return Bitmap.CompressFormat.JPEG;
    }

    /**
     * The service is started as well as bound, so it can keep running the download after the
     * screen's binding ends; work starts only in onServiceConnected.
     */
    private void runService(){
        //--Service connection
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                Debug.i(TAG, "Connected");
                bound = true;
                LegkogotovitService.ServiceLegkogotovitBinder binder = (LegkogotovitService.ServiceLegkogotovitBinder) service;
                lService = binder.getService();
                build();
            }
            public void onServiceDisconnected(ComponentName className) {
                Debug.i(TAG, "Disconnected");
                bound = false;
            }
        };
        context.startService(serviceIntent);
        context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Runs at most once per instance; it creates the progress notification and registers this
     * detector with the service.
     */
    private void hideProcess(){
        if(!isHided) {
            Debug.i(TAG, "Process Is Hided!");
            // Tapping the notification reopens the same activity class as the context.
            Class<?> cls = context.getClass();
            Intent intent = new Intent(context, cls);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
            isHided = true;
            nManager = lService.getNotificationManager();
             mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle("Загрузка изображений");
            mBuilder.setSmallIcon(R.drawable.ico_launcher);
            mBuilder.setContentIntent(pIntent);
            lService.setImageDetector(this);
        }else Debug.e(TAG, "Progress already hided!");
    }

    /**
     * Every update reuses notification id 0, so it replaces the earlier one, for example "12/40".
     */
    private void incrementNotification(){
        mBuilder.setProgress(imagesLinks.length(), incrPos, false);
        mBuilder.setContentText(incrPos+"/"+imagesLinks.length());
        nManager.notify(0, mBuilder.build());
    }

    /**
     * Does nothing if the dialog was never dismissed, because only hideProcess creates the
     * notification builder.
     */
    private void finish(){
        if(mBuilder != null) {
            mBuilder.setContentTitle("Загрузка завершена");
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setAutoCancel(true);
            mBuilder.setProgress(100, 100, false);
            nManager.notify(0, mBuilder.build());
            // The "complete" notification is posted and cancelled straight away, so it ends with
            // no notification left in the tray.
            nManager.cancel(0);
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
