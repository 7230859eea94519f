/*
 * Lists premium items in a grid and passes purchases to PremiumController. onCreate shows a
 * loading dialog and calls init, which builds a title-only menu and then either fetches the item
 * list from the server or, when offline, loads stored market data through Utils. Each path ends in
 * createList, which builds the adapter and hides the dialog. A successful download is saved to
 * settings before it is shown, and activity results go to the controller first.
 */
package com.alpha.legkogotovit.premium.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.menu.MainMenu;
import com.alpha.legkogotovit.menu.MainMenuOnClickListener;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.studio2x2.premium.PremiumController;

public class PremiumMarketActivity extends Activity implements MainMenuOnClickListener {

	/**
	 * JSON keys of each item object in the market list, read by PremiumMarketAdapter.
	 */
	public static final String MARKET_COLUMN_NAME = "name";
	public static final String MARKET_COLUMN_PRICE = "price";
	public static final String MARKET_COLUMN_PRICE_TYPE = "price_type";
	public static final String MARKET_COLUMN_CODE = "code";
	public static final String MARKET_COLUMN_DSC = "dsc";
	private String TAG = "PremiumMarketActivity";
	private AsyncHttpClient client = new InternetConnection().getInstance();
	private BaseFuncExtended bf;
	private View contentV;
	private MainMenu mMenu;
	private LayoutInflater inflater;
	private PremiumMarketAdapter pAdapter;
	private PremiumController PC;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(getApplicationContext());
		contentV = inflater.inflate(R.layout.activity_premium_market, null);
		setContentView(contentV);
		bf = new BaseFuncExtended(this);
		// Created before init so the adapter, onDestroy and onActivityResult all share this
		// controller.
		PC = new PremiumController(getApplicationContext(), bf);
		bf.showLoadingDialog("Обновление списка...");
		init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void init(){
		buildMainMenu();
		
		if(bf.isOnline())
			refreshPremiumMarket();
		else {
			String data = Utils.loadPremiumMarket(bf);
			createList(data);
		}
		
		// The notice appears at once, before the asynchronous request returns.
		bf.say("Внимание! Активация оплаченой услуги происходит в течении 15 минут после покупки!");
	}
	
	/**
	 * Requests the SKU list with the app version added as query parameters; the handler runs
	 * later, so createList is reached only from its callbacks.
	 */
	public void refreshPremiumMarket(){
		client.get("http://www.api-host.example/get/api_v2/api.php" +
				 "?action=getSKUList" + bf.getAppVersionInParam(),
				 new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(Throwable error, String content) {
					// Request failed: fall back to the cached market data
					Debug.e(TAG, "refreshPremiumMarket:"+error.toString());
					error.printStackTrace();
					bf.hideLoadingDialog();
					bf.say("");
					String data = Utils.loadPremiumMarket(bf);
					createList(data);
				}
				@Override
				public void onSuccess(String content) {
						Debug.i(TAG, "refreshPremiumMarket =>"+content);
						// Only a non-null body is stored under pref_market_data, but createList
						// receives the body either way.
						if(content != null)
							bf.putToSettings(R.string.pref_market_data, ""+content);
						createList(content);
				}});
	}
	
	private void getSKUDrawable(String name, ImageView image){
	}
	
	public void createList(String response){
        GridView lv = (GridView) findViewById(R.id.premium_items_place);
        // The adapter is built only once; a later call with new data keeps the first list and just
        // hides the loading dialog.
        if(pAdapter == null){
            pAdapter = new PremiumMarketAdapter(response, bf, PC, lv);
            lv.setAdapter(pAdapter);
        }
        bf.hideLoadingDialog();
    }
	
	@Override
	public void onDestroy(){
		PC.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Pass on the activity result to the helper for handling
	    if (!PC.handlResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	        Debug.i(TAG, "onActivityResult handled by IABUtil.");
	    }
	}
	
	/* Menu */
	public void onMainMenuOpen(MainMenu menu, String flag) {
		
	}

	public void onMainMenuClose(MainMenu menu, String flag) {
		
	}

	public void onClickShowMenu(MainMenu menu, String flag) {
		
	}

	public void onClickItem(int id, MainMenu menu, String flag) {
	}
	@Override
	public void MainMenuOnMainMenuOpen(MainMenu menu, String flag) {	
	}
	@Override
	public void MainMenuOnMainMenuClose(MainMenu menu, String flag) {	
	}
	@Override
	public void MainMenuOnClickShowMenu(MainMenu menu, String flag) {		
	}
	@Override
	public void MainMenuOnPreClickItem(int id, MainMenu menu, String flag) {	
		// Gives haptic feedback on press; item clicks themselves do nothing on this screen.
		bf.hapticVibrate();
	}
	
	@Override
	public void MainMenuOnClickItem(int id, MainMenu menu, String flag) {
	}
	
	/**
	 * The menu serves only as a title bar: touches and the menu button are disabled, and back goes
	 * through MainMenuOnClickBack.
	 */
	private void buildMainMenu() {
		mMenu = new MainMenu(PremiumMarketActivity.this);
		mMenu.setFlag("offlineRecipe");
		mMenu.setAdapter(bf.getMenu(5, "cacheActivity"));
		mMenu.setParentView(contentV);
		mMenu.setOnClickListener(this);
		mMenu.init();
		mMenu.buildTitle(PremiumMarketActivity.this, R.string.title_activity_premium_market_title);
		mMenu.setIsTouched(false);
		mMenu.setEnabled(false);
		mMenu.hideMenuButton();
	}

	@Override
	public void MainMenuOnClickBack(MainMenu menu, String flag) {
		onBackPressed();
	}
	/* Menu */
}
