/*
 * Inflates the recipe item layout and tags its root view with the integer "TAG" taken from the
 * fragment arguments. getFragmentView and setView expose or replace that root view. On destroy,
 * the fragment detaches drawable callbacks and empties the nested view groups before the base
 * class finishes.
 */
package com.alpha.legkogotovit.recipe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.tools.Debug;

public class RecipeFragment extends Fragment {
    private View rootView;
    private String TAG = "RecipeFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.item_recipe, container, false);//init view for recipe
        //tag passed in fragment arguments
        int tag = getArguments().getInt("TAG");
        rootView.setTag(tag);
        Debug.i(TAG, "Created fragment " + tag);
        return rootView;
    }

    /**
     * Recurses depth-first and clears each background's callback. AdapterView is skipped because
     * its removeAllViews throws UnsupportedOperationException.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public View getFragmentView() {
        return rootView;
    }

    public void setView(View view) {
        this.rootView = view;
    }

    @Override
    public void onDestroy() {
        Debug.e("DESTROY", "FRAGMENT");
        if (rootView != null)
            unbindDrawables(rootView);
        // Runs after unbindDrawables and clears the image drawable's callback when findViewById
        // still finds the ImageView under rootView.
        ImageView imageView = rootView == null ? null : (ImageView) rootView.findViewById(R.id.pictureImageView);
        if (imageView != null && imageView.getDrawable() != null) {
            imageView.getDrawable().setCallback(null);
        }
        super.onDestroy();
    }

}
