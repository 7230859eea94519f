/*
 * Holds an array of comment items and builds one row view per position for a list that is filled
 * in pages. Callers append pages with setItemList, clear them with reload, read the size with
 * getCount, build rows with getView and find a row index by comment id with getCommentPosition.
 * Every method works on the same comments array, which starts empty rather than null.
 */
package com.alpha.legkogotovit.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.items.CommentItem;

/**
 *	Adapter class for comments list
 */

public class CommentsAdapter
{
	private Context context;
	private CommentItem[] comments = new CommentItem[0];
	
	private final String TAG = "CommentsAdapter";
	
	public CommentsAdapter(Context c, CommentItem[] items) {
		context = c;
		comments = items;
	}
	
	public int getCount() {
		return comments.length;
	}
	
	/**
	 * Inflates a new row on every call and never reuses views. Because the parent is null, the
	 * layout root's own layout_ attributes are not applied. Content descriptions carry markers
	 * that can be read back from the row: "answer" on the root, the answered comment as text on
	 * the answer line, and "spam" or an empty string on the spam icon.
	 */
	public View getView(int position) 
	{
		View vi = null;
		LayoutInflater inflater = LayoutInflater.from(context);
		CommentItem item = getItem(position);

		vi = inflater.inflate(R.layout.comment_item, null);
		
		RelativeLayout commentHeader = (RelativeLayout)vi.findViewById(R.id.commentHeader);
		LinearLayout spamHolder = (LinearLayout)vi.findViewById(R.id.isspam);
		
		TextView name = (TextView)vi.findViewById(R.id.userName);
		TextView text = (TextView)vi.findViewById(R.id.commentText);
		TextView date = (TextView)vi.findViewById(R.id.commentDate);
		TextView isAnswer = (TextView)vi.findViewById(R.id.isAnswers);
		RatingBar ratingIndicator = (RatingBar)vi.findViewById(R.id.commentRatingIndicator);
		ImageView isSpum = (ImageView)vi.findViewById(R.id.commentIsSpam);

		if(item.isAnswer()) {
			vi.setContentDescription("answer");
			isAnswer.setContentDescription(item.getIsAnswer() + "");
			
			isAnswer.setText("В ответ "+item.getAnswerName()+" (показать)");
			
			isAnswer.setVisibility(View.VISIBLE);
		} else {
			isAnswer.setVisibility(View.GONE);
		}
		

		if(item.getRating()>0) {
			ratingIndicator.setRating(item.getRating());
			ratingIndicator.setVisibility(View.VISIBLE);
		}
		
		if (name != null)
			name.setText(item.getName());
		
		if (text != null)
			text.setText(item.getText());
		
		if (date != null)
			date.setText(item.getDate());

		// The row id is the comment id cast to int, so only the low 32 bits are kept.
		vi.setId((int)getItemId(position));

		
		// A spam comment shows only the spam holder. The header, the text and the answer line are
		// all hidden, even when the answer branch above made that line visible.
		if(item.getIsSpam() && text != null) {
			commentHeader.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
			isAnswer.setVisibility(View.GONE);
			isSpum.setContentDescription("spam");
			spamHolder.setVisibility(View.VISIBLE);
		} else {
			isSpum.setContentDescription("");
		}

		return (vi);
	}
	
	public long getItemId(int position) {
		return comments[position].getId();
	}

	public CommentItem getItem(int i) 
	{
		return comments[i];
	}
	
	public CommentItem[] margeArrays(CommentItem[] array1, CommentItem[] array2)
	{
		CommentItem[] array1and2 = new CommentItem[array1.length + array2.length];

		System.arraycopy(array1, 0, array1and2, 0, array1.length);
		System.arraycopy(array2, 0, array1and2, array1.length, array2.length);

		return array1and2;
	}
	
	/**
	 * Appends rather than replaces. With 3 items held and 2 passed in, the array grows to 5 and
	 * the new items sit at positions 3 and 4. Call reload first to replace the list.
	 */
	public void setItemList(CommentItem[] newList) 
	{
		comments = margeArrays(comments, newList);
	}
	
	public void reload()
	{
		comments = new CommentItem[0];
	}
	
	/**
	 * A linear scan that returns the first index whose id equals searchValue. It returns -1 when
	 * no id matches or the array is empty.
	 */
	public int searchIntInArra(CommentItem[] arr, int searchValue) {
		int i = -1;
		for(i=0;i<arr.length;i++) {
			if(arr[i].getId()==searchValue) {
				return i;
			}
		}
		return -1;
	}

	public int getCommentPosition(int id) {
		return searchIntInArra(comments, id);
	}

}
