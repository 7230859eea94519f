/*
 * Inflates the dialog_progress layout once, in the constructor, and keeps handles to its bar and
 * counters. Callers set a title, message, maximum and current count, then place the returned view
 * in a dialog.
 */
package com.alpha.legkogotovit.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alpha.legkogotovit.R;

public  class ProgressDialogAdapter {
	TextView progressMessage, progressView, delim, countView ;
	ProgressBar PB;
	LayoutInflater inflater;
	View vi;
	int count = 0, progress = 0;
	Context context;
	
	public ProgressDialogAdapter(Context context){
		this.context = context;
		init();
	}
	private void init(){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi = inflater.inflate(R.layout.dialog_progress, null);
		
		PB =(ProgressBar) vi.findViewById(R.id.LoadingProgress);
		progressView = (TextView)vi.findViewById(R.id.progressCounter);
		delim = (TextView)vi.findViewById(R.id.progressDelim);
		countView = (TextView)vi.findViewById(R.id.progressCount);
		progressMessage = (TextView)vi.findViewById(R.id.progressMessage);
	}
	
	public void setTitle(String title){
		TextView titleView =(TextView) vi.findViewById(R.id.progress_title);
		titleView.setText(title);
	}
	public void setMessage(String message){
		TextView messageView =(TextView) vi.findViewById(R.id.progressMessage);
		messageView.setText(message);
	}
	/**
	 * The raw count is scaled to a percentage with integer math, e.g. pg 3 of max 8 gives 300/8 =
	 * 37. setMax must run first with a nonzero value, or the division throws ArithmeticException.
	 */
	public void setProgress(int pg){
		progress = pg*100/count;
		PB.setProgress(progress);
		progressView.setText(pg+"");
	}	
	public void setMax(int max){
		count = max;
		countView.setText(max+"");
	}
	public View getView(){
		return vi;
	}
}
