/*
 * Turns a JSON array of premium items into grid cells showing name, description and price, and
 * each cell starts a purchase through PremiumController. The constructor parses the JSON and sets
 * the grid's column count from the display width. getView reads the fields by the key constants of
 * PremiumMarketActivity.
 */
package com.alpha.legkogotovit.premium.market;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.tools.Debug;
import com.studio2x2.premium.PremiumController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremiumMarketAdapter extends BaseAdapter {

	private JSONArray items;
	private BaseFuncExtended bf;
	private GridView rootList;
	private int elWidth = 300;
	private final int minElWidth = 300;	
	private PremiumController PC;

	
	public PremiumMarketAdapter(String json, BaseFuncExtended bf, PremiumController PC, GridView list){
        try {
			items = new JSONArray(json);
		} catch (JSONException e) {	
			e.printStackTrace();
		}
        rootList = list;
        this.bf = bf;
        this.PC = PC;
        
        // column count and element width for the current display
        final int arr[] = bf.elementWidthCalculator(bf.getDisplayParams("width"), minElWidth, bf.getDisplayDPI());
        elWidth = arr[1];
        list.setNumColumns(arr[0]);
    }
	
	@Override
	public int getCount() {
		Debug.e("PARSING", "COUNT:"+items.length());
		return items.length();
	}

	@Override
	public JSONObject getItem(int pos) {
		JSONObject item = null;
		try {
			item = items.getJSONObject(pos);
		} catch (Exception e) {	
			e.printStackTrace();
		}
		return item;
	}

	@Override
	public long getItemId(int pos) {
		long id = 0;
		try {
			// The "id" field is read only for the log; the id the adapter returns for a row is its
			// position.
			id = getItem(pos).getInt("id");
		} catch (Exception e) {	
			e.printStackTrace();
		}
		Debug.e("PARSING", "ID: "+id);
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		Debug.i("PARSING", "POS:"+pos);
		
		final JSONObject item = getItem(pos);
		// A new template is inflated on every call, since convertView is not reused.
		View res = bf.getTemplate(R.layout.template_sku_item);
		
		if(item != null && res!=null){
			try {
				TextView name = (TextView) res.findViewById(R.id.sku_item_name);
				TextView dsc = (TextView) res.findViewById(R.id.sku_item_dsc);
				TextView price = (TextView) res.findViewById(R.id.sku_item_price);
				TextView buy = (TextView) res.findViewById(R.id.sku_buy_button);
				
				// The price is the number followed by a dollar sign, so 1.99 shows as 1.99$.
				price.setText(item.getDouble(PremiumMarketActivity.MARKET_COLUMN_PRICE) + "$");
				name.setText(""	+ item.getString(PremiumMarketActivity.MARKET_COLUMN_NAME));
				dsc.setText(""	+ item.getString(PremiumMarketActivity.MARKET_COLUMN_DSC));
				// Tapping the cell or its buy button starts the same purchase with the item's
				// code.
				res.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						try {
							PC.buy(item.getString(PremiumMarketActivity.MARKET_COLUMN_CODE));	
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				buy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							PC.buy(item.getString(PremiumMarketActivity.MARKET_COLUMN_CODE));	
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				// The view id becomes the row position, so the third cell gets id 2.
				res.setId(Integer.parseInt(""	+ getItemId(pos)));	
			} catch (Exception e) {		
				e.printStackTrace();
			}
		} else Debug.e("PARSING", "ERROR! ITEM IS NULL AT "+pos);
		
		Debug.i("PARSING", "RETURN VIEW "+pos);
		return res;
	}

	private void setPrice(TextView price, double symbs, String currency){
	}
}
