/*
 * Inflates the loading-dialog layout in the constructor, hands the view out through getView, and
 * sets its title and message text through findViewById on that same view.
 */
package com.alpha.legkogotovit.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alpha.legkogotovit.R;

public class LoadingDialogAdapter {
	Context context;
	LayoutInflater inflater;

	View vi;

	public LoadingDialogAdapter(Context context) {
		this.context = context;
		init();
	}

	public View getView() {
		return vi;
	}

	/**
	 * Calling init again replaces the held view, so a view already returned by getView stops
	 * receiving later setTitle or setMessage changes.
	 */
	public void init() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi = inflater.inflate(R.layout.template_loading_dialog, null);
	}

	public void setMessage(String mess) {
		TextView tv = (TextView) vi.findViewById(R.id.loading_message);
		tv.setText(mess);
	}
	
	public void setTitle(String mess) {
		TextView tv = (TextView) vi.findViewById(R.id.loading_title);
		tv.setText(mess);
	}
}
