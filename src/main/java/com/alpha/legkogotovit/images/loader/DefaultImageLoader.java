/*
 * Routes image references of several forms to Universal Image Loader and sets each ImageView's
 * scale type by outcome. checkUri turns a trimmed string into an http, file or drawable URI and
 * picks one of two loading listeners; the one for local files also reports failed loads to an
 * ImagesDisappearanceDetector when it is enabled. Empty or bare references skip loading and show
 * the no_img placeholder. The loader singleton is configured in the constructor with disk-only
 * caching, and getScrollListener exposes a listener that pauses loading while a list scrolls or
 * flings.
 */
package com.alpha.legkogotovit.images.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncCore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public class DefaultImageLoader {

	private Context context;
	private BaseFuncCore bf;
	private String TAG = "DefaultImageLoader";
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageLoadingListener imageListener;
	private ImageLoadingListener offlineImageListener;
	private PauseOnScrollListener listener;
	private boolean pauseOnScroll = true;
	private boolean pauseOnFling = true;
	private ImagesDisappearanceDetector ImgDisDetector;
	
	public DefaultImageLoader(Context c) {
		this.context = c;
		this.bf = new BaseFuncCore(this.context);
			
		this.ImgDisDetector = new ImagesDisappearanceDetector(this.context);
		
		// UIL
		this.options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.no_img)
			.showImageOnFail(R.drawable.no_img)
			.resetViewBeforeLoading(false)
			.cacheInMemory(false).cacheOnDisk(true) // DISK
			.delayBeforeLoading(150)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();
		
		// The options built above become the defaults: bitmaps decode as RGB_565 at two bytes per
		// pixel and are subsampled by powers of two, nothing is held in the memory cache, only on
		// disk, and each load waits 150 ms before starting.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.context)
			.defaultDisplayImageOptions(this.options)
			.build();
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(config);
        
        // Both flags are true, so once this is attached to a list, loading pauses during both
        // scroll and fling.
        this.listener = new PauseOnScrollListener(this.imageLoader, this.pauseOnScroll, this.pauseOnFling);
        this.imageListener = new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) { }
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
			public void onLoadingCancelled(String imageUri, View view) { }
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if(view != null)
					onSuccess((ImageView)view);		
			}
		};   
		
		// Used only for file URIs, so only local images feed the disappearance detector.
		this.offlineImageListener = new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) { }
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) { 
				if(ImgDisDetector.isEnabled())
					ImgDisDetector.onImageMiss();
			}
			public void onLoadingCancelled(String imageUri, View view) { }
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							
				if(view != null)
					onSuccess((ImageView)view);
			}
		};
       
	}
	
	public void displayImage(String url, ImageView view) {
		checkUri(url.trim(), view);
	}
	public void displayImageWithResize(String url, ImageView view, int w, int h) {
		checkUri(url.trim(), view);
	}
	public void displayImageSimple(String url, ImageView view) {
		checkUri(url.trim(), view);
	}
	
	private void getImageByUrl(String url, ImageView imageView) {	
		// A reference that resolves to the bare site address, or one of one character or less,
		// gets the placeholder without any request.
		if(url.equals("http://www.cookbook.example") || url.length() <= 1){
			onFail(imageView);
		} else {
			imageLoader.displayImage(url, imageView, this.imageListener);
		}	
	}

	private void getImageFile(String url, ImageView imageView) {
		imageLoader.displayImage(url, imageView, this.offlineImageListener);
	}
	
	private void getImageResourse(String url, ImageView imageView) {
		imageLoader.displayImage(url, imageView, this.imageListener);
	}
	public void checkUri(String url, ImageView view){	
		if(url.length() > 0) {
			if(url.startsWith("http://") || url.startsWith("https://")){
				getImageByUrl(url, view);
			} else {
				if(url.startsWith("file://")) {
					getImageFile(url, view);
				} else {
					if(url.startsWith("drawable://")) {
						getImageResourse(url, view);
					} else {		
						if(Character.isDigit(url.charAt(0))){
							getImageFile("file://"+this.bf.getAppRootDir()+"/i/recipes/"+url, view);
						} else {				
							if(url.contains("/mnt/") || url.contains("/storage/") || url.startsWith("/data/data/")){
								getImageFile("file://"+url, view);
							} else {			
								if(url.startsWith("Android/")){
									getImageFile("file://"+this.bf.getAppRootDir()+"/"+url, view);
								} else {			
									getImageByUrl("http://www.cookbook.example" + url, view);
								}
							}
						} // OFFLINE
					} // DRAWABLE
				} // FILE
			} // HTTP
		} else {
			onFail(view);
		}
	}

	public void onDestroy(){}

	private void onFail(ImageView view){
		Log.e("LOADER", "FAIL");
		// A load still running for this view, such as a recycled row's previous image, is dropped.
		imageLoader.cancelDisplayTask(view);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setImageResource(R.drawable.no_img);
	}
	/**
	 * Loaded photos fill the view cropped, while onFail switches back to FIT_CENTER so the
	 * placeholder is shown whole.
	 */
	private void onSuccess(ImageView view){
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Callers must attach this to their list for the pause behavior to apply.
	 */
	public AbsListView.OnScrollListener getScrollListener(){	
		return this.listener;
	}	 
}
