/*
 * Lists ingredients as rows, each with a name and an editable quantity field. Row data comes from
 * parallel arrays indexed by position (id, name, quantity, dim), and getItem builds an Ingredients
 * object for a position when asked. Typed text is stored by ingredient id, not by position: ids
 * below holderText.length use holderText, larger ids use reservHolderText, and holderTextbackup
 * supplies a fallback for empty entries. getView reads these arrays for the hint and writes them
 * as the user types, and exportList reads the same arrays to build one "name: value" string.
 */
package com.alpha.legkogotovit.ingredient;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;

public class IngredientsShareAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Parallel arrays: entry i of id, name, quantity and dim describe the row at position i, and a
	 * null name turns that row into a placeholder.
	 */
	int[] id;
	String[] name;
	String[] quantity;
	String[] dim;
	/**
	 * Text per ingredient id, used for ids smaller than its length; its length decides which of
	 * the two text arrays an id uses.
	 */
	final String[] holderText;
	/**
	 * Fallback text per id, read when the holderText entry is empty (or null, in exportList) and
	 * the id is within this array's length.
	 */
	String[] holderTextbackup;
	/**
	 * Text for ids at or above holderText.length; every constructor makes it 40 entries long.
	 */
	final String[] reservHolderText;

	BaseFuncExtended bf;

	/**
	 * With an empty holderText, every id is kept in reservHolderText. The row arrays stay null, so
	 * getCount returns 0 until updateIngredients is called.
	 */
	public IngredientsShareAdapter(Activity activity, BaseFuncExtended bFunc){
		this.context = activity.getApplicationContext();
		bf = bFunc;
		holderText = new String[0];
		holderTextbackup = new String[40];
		reservHolderText = new String[40];
	}
	/**
	 * Keeps the caller's hints array itself, so text typed into rows is written straight into that
	 * array.
	 */
	public IngredientsShareAdapter(Activity activity, String[] hints, String[] hintsBackup,BaseFuncExtended bFunc){
		this.context = activity.getApplicationContext();
		this.bf = bFunc;
		this.holderText = hints;
		this.holderTextbackup = hintsBackup;
		reservHolderText = new String[40];
	}
	/**
	 * A 20-entry holderText means ids 0 to 19 use holderText and ids 20 to 39 use
	 * reservHolderText.
	 */
	public IngredientsShareAdapter(Activity activity, int[] id,String[] name,String[] quantity,String[] dim, BaseFuncExtended bFunc){
		this.context = activity.getApplicationContext();
		this.bf = bFunc;
		this.id = id;
		this.name = name;
		this.quantity = quantity;
		this.dim = dim;
		this.holderText = new String[20];
		this.holderTextbackup = new String[20];
		reservHolderText = new String[40];
	}
	
	/**
	 * Only the row arrays change. The text arrays are keyed by id, so a value typed for an
	 * ingredient is still there when the same id appears again.
	 */
	public void updateIngredients(int[] id, String[] name, String[] quantity, String[] dim){
		this.id = id;
		this.name = name;
		this.quantity = quantity;
		this.dim = dim;
	}
	
    public long getItemId(int position) {
    	Ingredients ingredient = getItem(position);
    	// Falls back to the raw id array when the position has no named ingredient.
    	return ingredient != null ? ingredient.getId() : id[position];
    }
    
    class ViewHolder {
 	   EditText caption;
    }
    
	/**
	 * Inflates a fresh row and attaches new listeners on every call instead of reusing vi, so a
	 * field's text survives only in the shared text arrays.
	 */
	public View getView(final int position, View vi, ViewGroup parrent) {
		final ViewHolder holder = new ViewHolder();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Ingredients item = getItem(position);
		
		if(item!=null && item.getName()!=null){	
	        vi = inflater.inflate(R.layout.ingredients_list_editor, null);

	        holder.caption 	  = (EditText)vi.findViewById(R.id.editQuantity);
	
	        TextView eName    = (TextView)vi.findViewById(R.id.eName);
	        
	        if(eName!=null){
	        	eName.setText(item.getName());
	        	eName.setTextColor(context.getResources().getColor(R.color.black));
	        }
	        
            String hold;
            // Example with a 20-entry holderText: for id 5 whose holderText entry is "", the hint
            // is holderTextbackup[5]; for id 25, the hint is reservHolderText[25].
            if(id[position]<holderText.length){
            	//[id[position]]==["" есть пустое поле, но уже было что то введено
            	if(("".equals(holderText[id[position]]) && holderTextbackup.length>id[position])){                            	
            		hold = holderTextbackup[id[position]];
            	} else {
            		hold = holderText[id[position]];
            	}
            } else {
            	// The first time such an id is shown, a fixed default hint is stored here, so
            	// later rebuilds of the row reuse the same entry.
            	if(reservHolderText[id[position]]==null){
            		reservHolderText[id[position]] = "\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e";
            	}
            	hold = reservHolderText[id[position]];
            }
            
            
            holder.caption.setHint(hold);
            
            holder.caption.setOnKeyListener(new View.OnKeyListener() {
            	
    	        @Override
    	        public boolean onKey(View v, int keyCode, KeyEvent event) {
    	            boolean handled = false;
    	            // Consumes Enter key-down so its default handling does not run; every other
    	            // key is left to the field.
    	            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
    	            	holder.caption.setNextFocusDownId(holder.caption.getNextFocusDownId());
    	            	
    	                handled = true; 
    	            }
    	            return handled;
    	        }
    	    });
            
            // The field takes the row position as its id, while the row view gets the ingredient
            // id further down.
            holder.caption.setId(position);
            
            holder.caption.setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false lets the field go on handling the touch normally once focus
					// is taken.
					v.requestFocusFromTouch();
					return false;
				}
			});
            
            
            holder.caption.addTextChangedListener(new TextWatcher() {
    			@Override
    			public void onTextChanged(CharSequence s, int start, int before, int count) {}
    			@Override
    			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    			@Override
    			public void afterTextChanged(Editable s) {
    				// Each edit is saved under the ingredient id, in the same array getView read
    				// the hint from; exportList later collects it from there.
    				if(id[position]<holderText.length){
    					holderText[id[position]] = ""+s.toString();
    				} else {
    					reservHolderText[id[position]] = ""+s.toString();
    				}
    			}
    	    });
            
            vi.setId(item.getId());
		} else {
			// Positions with no ingredient or no name get a placeholder row.
			vi = inflater.inflate(R.layout.empty_view, null);
		}

        return vi;
	}   
	
	public String exportList(boolean horizontal){
		String result = "";
		// The separator is "; " whichever way horizontal is set.
		String sp = horizontal?"; ":"; ";
		int len = getCount();
		for(int x=0;x<len;x++){
			Ingredients ing = getItem(x);
			if(ing!=null){
				
				String ans = "";
				
				// Splits ids between holderText and reservHolderText the same way getView does.
				if(id[x]<holderText.length){
					ans = holderText[id[x]];
				} else {
					ans = reservHolderText[id[x]];
				}
				
				// An empty or null value falls back to the backup text when the backup array
				// covers the id; a row with neither (e.g. an added one never shown) sends no value.
				if(("".equals(ans) && holderTextbackup.length>id[x]) || (ans==null && holderTextbackup.length>id[x]) ){
					ans = holderTextbackup[id[x]];
				} 
				// Keeps the trim below from failing when a row has neither text nor backup.
				if(ans==null) ans = "";
				result += ing.getName().trim()+": "+ans.toString().trim()+sp;
			}
		}
		
		// Example: "Salt: 5 g; Sugar: 1 tsp; " is trimmed so it ends in ";", and the regex then
		// removes that, giving "Salt: 5 g; Sugar: 1 tsp".
		result = result.trim();
		result = result.replaceAll(";$", "");
		
		return result;
	}
	
	   
	public int getCount() {
		if(name!=null){
			// The row count comes from name alone, so the other arrays must be at least as long.
			return name.length;
		} else {
			return 0;
		}
	}
	
	public Ingredients getItem(int position) {
		Ingredients item = null;
		// Returns null past the end of name or for a null name; otherwise it builds a new
		// Ingredients object on each call.
		if(name.length > position && name[position]!=null){			
			item = new Ingredients(id[position],name[position],quantity[position],dim[position]);		
		}
		return item;
	}
	

	/**
	 * getView reads context, so rows can be built only before this call.
	 */
	public void onDestroy(){
		if(bf!=null){
			bf.destroy();
		}
		if(context!=null){
			context = null;
		}
	}

}
