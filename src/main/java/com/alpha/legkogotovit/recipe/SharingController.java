/*
 * Shares one recipe to three networks. For VK, getVKAuth opens a dialog with a WebView: a saved
 * user id posts at once, otherwise the login page loads. VkontakteWebViewClient passes each page
 * URL to parseUrl, which takes the token and user id from the redirect, saves the account and
 * posts. For Facebook, getFacebookAuth restores the token and expiry from settings and, if the
 * session is not valid, logs in through a dialog whose listener saves the credentials and posts.
 * Google+ sharing just starts a share intent.
 */
package com.alpha.legkogotovit.recipe;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.account.Account;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.tools.Debug;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gms.plus.PlusShare;
import com.perm.kate.api.Api;
import com.perm.kate.api.Auth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SharingController {
	private Api api;
	private BaseFuncExtended bf;
	private ParsedRecipe recipe;
	private Dialog dialog;
	private final String TAG = "SharingController";
	private Account account;
	private UiLifecycleHelper uiHelper;
	private Facebook facebook;
	
	    /**
	     * Permissions requested at Facebook login.
	     */
	    private static final String[] PERMISSIONS = { 
	        "publish_actions", "publish_stream"};

	    /**
	     * KEY is a compile-time constant, so TOKEN resolves to "facebook-credentials.access_token"
	     * even though KEY is declared after it.
	     */
	    private static final String TOKEN = SharingController.KEY + ".access_token";
	    private static final String EXPIRES = "expires_in";
	    private static final String KEY = "facebook-credentials";
	
	/**
	 * The account is restored here so authVK can tell whether a VK login is already saved.
	 */
	public SharingController(BaseFuncExtended baseFunc , ParsedRecipe r)
	{
		bf = baseFunc;
		recipe = r;
		
		account = new Account(bf);
		account.restore();
		
		uiHelper = new UiLifecycleHelper(bf.getUI(), new Session.StatusCallback() {		    
		    @Override
		    public void call(Session session, SessionState state, Exception exception) {
		        Session.setActiveSession(session);		        
		    }
		});
	}
	
	/**
	 * A saved user id skips the login page. Otherwise cache and cookies are cleared so any earlier
	 * session is not reused, and the page loads with JavaScript on.
	 */
	private void authVK(WebView view)
	{		
		try
		{
			if(account.user_id > 0L){ publishVK();}else
			{
			    view.getSettings().setJavaScriptEnabled(true);
			    view.clearCache(true);
		        view.setWebViewClient(new VkontakteWebViewClient());
		        
		        CookieSyncManager.createInstance(bf.getUI());
		        CookieManager cookieManager = CookieManager.getInstance();
		        cookieManager.removeAllCookie();
		        
			    String url = Auth.getUrl( "YOUR_VK_APP_ID", Auth.getSettings());
			    
			    view.loadUrl(url);
			    view.setVisibility(View.VISIBLE);
			    view.invalidate(); 
			}
		}catch(Exception ex){ ex.printStackTrace(); }
	}
	
	/**
	 * The only place dialog is set, and publishVK dismisses it, so VK sharing has to start here.
	 */
	public void getVKAuth()
	{		
		dialog = bf.dialogConstructor(R.layout.activity_sharing_webview, "\u0410\u0432\u0442\u043e\u0440\u0438\u0437\u0438\u0440\u0443\u0439\u0442\u0435\u0441\u044c"); 
		dialog.show();
		authVK((WebView)dialog.findViewById(R.id.sharingView));
	}
	
	/**
	 * A new Facebook object is built on each call and filled from settings before its session is
	 * checked.
	 */
	public void getFacebookAuth()
	{
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");		
		restoreCredentials(facebook);
		if(!facebook.isSessionValid())
		{
			loginAndPostToWall();
		}else
		{
			postToFBWall();
		}
    	
	}
	
	/**
	 * The content link is the site URL plus "r" and the recipe id, e.g. id 42 ends in "/r42"; the
	 * activity is started with request code 0.
	 */
	public void getGPlusAuth()
	{
		Intent shareIntent = new PlusShare.Builder(bf.getUI())
		    .setText("\u042d\u0442\u043e \u0431\u043b\u044e\u0434\u043e \u043c\u043d\u0435 \u043e\u0447\u0435\u043d\u044c \u043f\u043e\u043d\u0440\u0430\u0432\u0438\u043b\u043e\u0441\u044c!")
		    .setType( "text/plain")
		    .setContentUrl(Uri.parse("http://www.cookbook.example/r" + recipe.getRecipeId()))
		    .getIntent();
		 
		 bf.getUI().startActivityForResult(shareIntent, 0);
	}

    /**
     * Called for every page start. Only a URL starting with the redirect is acted on, and one
     * containing "error=" is just logged. parseRedirectUrl gives the token at index 0 and the user
     * id at index 1, and a bad id is caught by the outer catch.
     */
    private void parseUrl(String url) {
        try {
            if(url == null) {
                Debug.e(TAG, "ERROR! URL IS NULL");
                return;
            }
            
            // the redirect url carries the access token, so only its prefix is logged
            Debug.i(TAG, "url=" + (url.startsWith(Auth.redirect_url) ? Auth.redirect_url : url));
            if(url.startsWith(Auth.redirect_url)) {
                if(!url.contains("error=")) {
                    String[] auth = Auth.parseRedirectUrl(url);
                    account.access_token = auth[0];
                    account.user_id = Long.parseLong(auth[1]);
                    
                    account.save();
                    
                    publishVK();
                } else {
                	Debug.e(TAG, "URL CONTEIN ERROR " + url);
                }
            }else{ Debug.e(TAG, "URL IS " + url); }
           
        }catch(Exception ex){ ex.printStackTrace();}
    }

	/**
	 * A null token returns silently. The dialog closes after the post call, but the success
	 * message shows only for an id above 0; if the call throws, the dialog stays open.
	 */
	private void publishVK()
	{		
		if(account.access_token!=null)
		{
			try
			{
				
				api = new Api(account.access_token, "YOUR_VK_APP_ID");
				api.setAccessToken(account.access_token);
				
				List<String> attachments = new ArrayList<String>();
			    attachments.add("http://www.cookbook.example/r" + recipe.getRecipeId());
				long id = api.createWallPost(account.user_id, "\u042d\u0442\u043e \u0431\u043b\u044e\u0434\u043e \u043c\u043d\u0435 \u043e\u0447\u0435\u043d\u044c \u043f\u043e\u043d\u0440\u0430\u0432\u0438\u043b\u043e\u0441\u044c!", 
						attachments , "", false, false, false, "", "" ,0L, 0L, "", "");
			
				dialog.dismiss();
				
				if(id > 0){ bf.say("\u0420\u0435\u0446\u0435\u043f\u0442 \u0431\u044b\u043b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u043e\u0432\u0430\u043d!");	}
				
			}catch(Exception ex) { ex.printStackTrace(); }
		}
	}	

    /**
     * Always returns true; the token and expiry go under the TOKEN and EXPIRES keys.
     */
    private boolean saveCredentials(Facebook facebook) {
        bf.putToSettings(TOKEN, facebook.getAccessToken());
        bf.putToSettings(EXPIRES, facebook.getAccessExpires());
		return true;
    }

    /**
     * With nothing stored, the token reads as null and the expiry as 0.
     */
    private boolean restoreCredentials(Facebook facebook) {        
        facebook.setAccessToken(bf.getFromSettings(TOKEN, null));
        facebook.setAccessExpires(bf.getFromSettings(EXPIRES, 0L));
        return facebook.isSessionValid();
    }
    
    /**
     * Clears the stored values so the next restoreCredentials loads a null token and 0 expiry.
     */
    private void resetFBaccess()
    {
        bf.putToSettings(TOKEN, null);
        bf.putToSettings(EXPIRES, 0L);
    }
    
    /**
     * The login outcome arrives in LoginDialogListener.
     */
    public void loginAndPostToWall() {       
        // -1 forces the dialog-based login
        facebook.authorize( bf.getUI(), PERMISSIONS,
                -1, new LoginDialogListener());
    }


	/**
	 * The Handler binds to the calling thread's looper, so the post runs later on that thread. A
	 * null, empty or "false" response shows a no-response message. An error object shows its code
	 * and message, except code 190, which clears the stored credentials and restarts
	 * getFacebookAuth so the user logs in again. Any other response counts as success.
	 */
	public void postToFBWall() {
    	Handler h = new Handler();
    	      
    		h.post(new Runnable() {			
				@Override
				public void run() {
					Bundle parameters = new Bundle();
					JSONObject privacy = new JSONObject();
					JSONObject actions = new JSONObject();
					
					try {
						parameters.putString("message","\u042d\u0442\u043e \u0431\u043b\u044e\u0434\u043e \u043c\u043d\u0435 \u043e\u0447\u0435\u043d\u044c \u043f\u043e\u043d\u0440\u0430\u0432\u0438\u043b\u043e\u0441\u044c!");

						parameters.putString("name", recipe.getTitle());

				        parameters.putString("caption", recipe.getRecipe());
				        parameters.putString("description", recipe.getIngredients());
				        parameters.putString("link", "http://www.cookbook.example/r" + recipe.getRecipeId());
				       
				        // The picture URL is the site host followed by the path from getBigImg().
				        parameters.putString("picture", "http://www.cookbook.example" + recipe.getBigImg());
						
				        privacy.put("value", "EVERYONE");
						actions.put("name", "\u041b\u0435\u0433\u043a\u043e \u0433\u043e\u0442\u043e\u0432\u0438\u0442\u044c on Android");
						actions.put("link","https://play.google.com/store/apps/details?id=com.alpha.legkogotovit");
						
						
						// The privacy and actions objects are sent as JSON strings in the
						// parameters.
						parameters.putString("privacy", privacy.toString());
						parameters.putString("actions", actions.toString());
						
						facebook.request("me");
						
						String response = facebook.request("me/feed", parameters, "POST");
						Debug.d("Tests", "got response: " + response);
						
						if(response!= null && !response.equals("") && !response.equals("false"))
						{
							JSONObject r = new JSONObject(response);
							
							if(r.has("error"))
							{
								JSONObject error = r.getJSONObject("error");
								
								if(error.getInt("code") == 190)
								{
									resetFBaccess();
									getFacebookAuth();
								}else
								{
									bf.say( "\u041e\u0448\u0438\u0431\u043a\u0430! \u041a\u043e\u0434: " + error.getInt("code") + 
											" \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0435: " + error.getString("message"));
								}
							}else{
								bf.say("\u0420\u0435\u0446\u0435\u043f\u0442 \u0431\u044b\u043b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u043e\u0432\u0430\u043d!");
							}
						}else
						{bf.say("\u0421\u0430\u0439\u0442 \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442");}
					} catch (Exception e) {
						bf.say("\u041e\u0448\u0438\u0431\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0443");
						e.printStackTrace();
					} 
					
					}
			
				});
    	
    } 
	
    /**
     * On success the credentials are saved before posting; the post happens only when a recipe was
     * given.
     */
    class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {   
        	saveCredentials(facebook);        	
        	
        	if( recipe != null){
        		postToFBWall(); 
        	}
        }
        
        public void onFacebookError(FacebookError e) {
            bf.say("Authentication with Facebook failed!");
        }
        
        public void onError(DialogError e) {
            bf.say("Authentication with Facebook failed!");
        }
        
        public void onCancel() {
            bf.say("Authentication with Facebook cancelled!");
        }        
    }
    
	/**
	 * Every page start goes to parseUrl, which is how the redirect carrying the token is caught.
	 */
	class VkontakteWebViewClient extends WebViewClient {
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            parseUrl(url);
        }

    }

	
}
