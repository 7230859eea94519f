/*
 * Backs the favorites ListView with a map of lists keyed by position, and turns each entry into a
 * row showing the name with edit and remove buttons. Both buttons call back into
 * FavoritesController. setData only swaps the map, so the caller must then call
 * notifyDataSetChanged.
 */
package com.alpha.legkogotovit.recipes.favorites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.items.FavoriteItem;

import java.util.HashMap;

public class FavoritesListAdapter extends BaseAdapter {
	private BaseFuncExtended bf;
	private HashMap<Integer, FavoriteItem> items;
	private FavoritesController fController;

	public FavoritesListAdapter(BaseFuncExtended bFunc, FavoritesController fCont) {
		items = new HashMap<Integer, FavoriteItem>();
		fController = fCont;
		bf = bFunc;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Looks up by key. This relies on keys running 0 to count - 1, as FavoritesAdapter builds
	 * them.
	 */
	@Override
	public FavoriteItem getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Returns the database id rather than the position.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FavoriteItem item = getItem(position);
		View vi = convertView;

		if (vi == null) {
			vi = bf.getTemplate(R.layout.template_favorite_item);
		}

		// The holder is cached in the view's tag, so the child lookups run only once per inflated
		// view.
		ViewHolder vh = (ViewHolder) vi.getTag();

		if (vh == null) {
			vh = new ViewHolder();
			vh.title = (TextView) vi.findViewById(R.id.favoriteName);
			vh.buttonEdit = (ImageView) vi.findViewById(R.id.buttonEditFavorite);
			vh.buttonRemove = (ImageView) vi.findViewById(R.id.buttonRemoveFavorite);
			vi.setTag(vh);
		}
		
		vh.title.setText(item.name);
		
		// Listeners are rebound on every call because a recycled view may now show a different
		// item.
		vh.buttonRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is removed only if the user confirms. The negative button just closes
				// the dialog.
				AlertDialog.Builder waitSubmit = new AlertDialog.Builder(bf.getUI())	
					.setTitle("Удалить запись?")
					.setMessage("Вы действительно хотите удалить эту категорию?")
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				    	@Override
						public void onClick(DialogInterface dialog, int which) {
				    		fController.removeFavorite(item);
				    	}
				    });
				waitSubmit.show();
			}
		});
		
		vh.buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fController.editFavoriteItem(item);
			}
		});
		
		// FavoritesController reads this id when a row is clicked to choose the list that receives
		// a recipe.
		vi.setId(item.id);
		return vi;
	}

	public void setData(HashMap<Integer, FavoriteItem> hashMap) {
		items = hashMap;
	}
	
	static class ViewHolder {
		public TextView title;
		public ImageView buttonRemove;
		public ImageView buttonEdit;
	}
}
