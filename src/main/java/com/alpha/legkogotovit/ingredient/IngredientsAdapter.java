/*
 * Backs a checkbox list of ingredients whose data sits in four parallel arrays indexed by row
 * position, while the chosen rows are kept as a list of positions. In bulk mode, set by the
 * constructor and setIsSelected, every row shown is forced to the shared checked state and added
 * to or removed from the selection to match. After manualSelect or addIngredient, the checkboxes
 * only reflect the stored selection. The getSelected* methods turn the stored positions back into
 * values read from the arrays. addIngredient grows the arrays and selects the new row.
 */
package com.alpha.legkogotovit.ingredient;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс реализующий адаптер для отображения ингредиентов с отметкой выбора
 *
 */
public class IngredientsAdapter extends BaseAdapter {
    /**
     * Helper that inflates layouts, resolves colors, searches the selection (returning -1 when a
     * value is absent) and merges arrays.
     */
    private BaseFuncExtended bf;
    
    /**
     * These four arrays must stay the same length, because getItem and every getSelected* method
     * read all of them at one position, while getCount uses only name.
     */
    private int[]      id;
    private String[] name;
    private String[] quantity;
    private String[] dim;
    
    /**
     * Holds row positions, not ingredient ids, in the order they were added; addToSelected keeps
     * out duplicates.
     */
    private List<Integer> selectedItems;
    /**
     * Checked state that bulk mode applies to every row.
     */
    private boolean isSelectedAll = true;
    /**
     * True while bulk mode is on; manualSelect clears it.
     */
    private boolean selectedAll = true;
    
    /**
     * Starts with no rows; getCount then reports 0.
     */
    public IngredientsAdapter(BaseFuncExtended bFunc) {
        this(new int[0], new String[0], new String[0], new String[0], bFunc);
    }
    
    public IngredientsAdapter(
            int[]     id,
            String[]  name, 
            String[]  quantity,
            String[]  dim,
            BaseFuncExtended bFunc)
    {
        this.bf        = bFunc;
        this.id        = id;
        this.name      = name;
        this.quantity  = quantity;
        this.dim       = dim;
        this.selectedItems = new ArrayList<Integer>();
        // With a value of true, the new adapter starts with every row whose name is non-null
        // selected.
        this.setIsSelected(true);
    }
    
    @Override
    public long getItemId(int position) {
        Ingredients ingredient = this.getItem(position);
        // The item is null when the name at that position is null, so the id is then read straight
        // from the array.
        return ingredient != null ? ingredient.getId() : id[position];
    }
    
    @Override
    public View getView(int position, View vi, ViewGroup parrent) {
        // A recycled view without iName, such as the empty_view placeholder, is inflated again
        // rather than reused.
        if (vi == null || vi.findViewById(R.id.iName) == null) {
            vi = bf.getTemplate(R.layout.ingredient_item);
        }
        
        Ingredients ingredient = getItem(position);
        if (ingredient != null && ingredient.getName() != null) {
            TextView title = (TextView)vi.findViewById(R.id.iName);
            if (title != null) {
                title.setText(ingredient.getName());
                title.setTextColor(bf.getColor(R.color.black));
            }
            CheckBox checked = (CheckBox)vi.findViewById(R.id.iCheckBox);
            // In bulk mode the selection already holds every row (setIsSelected); drawing a row
            // checks or unchecks it to match.
            if (selectedAll && checked != null) {
                if (isSelectedAll) {
                    this.addToSelected(position);
                    checked.setChecked(true);
                }
                else {
                    this.removeFromSelected(position);
                    checked.setChecked(false);
                }
            }
            // In manual mode a row shows as checked only if its position is in the selection.
            if (selectedAll == false && checked != null) {
                checked.setChecked(
                        bf.searchIntInList(selectedItems, position) != -1
                            ? true : false);
            }
            // Tags the row view with the ingredient's own id.
            vi.setId(ingredient.getId());
        }
        else {
            // Rows with no name are drawn as an empty placeholder.
            vi = bf.getTemplate(R.layout.empty_view);
        }
        return vi;
    }

    @Override
    public int getCount() {
        return name != null ? name.length : 0;
    }

    @Override
    public Ingredients getItem(int position) {
        Ingredients ingredient = null;
        // Returns null for a null name or a position at or past the end of name.
        if (name.length > position && name[position] != null) {
            ingredient = new Ingredients(
                    id[position],
                    name[position], 
                    quantity[position], 
                    dim[position]);
        }
        return ingredient;
    }
    
    public void onDestroy() {
        selectedItems.clear();
    }

    public void addToSelected(int position) {
        if (selectedItems.size() == 0) {
            selectedItems.add(position);
        }
        else {
            if (bf.searchIntInList(selectedItems, position) == -1) {
                selectedItems.add(position);
            }
        }
    }
    
    public void removeFromSelected(int position) {
        int i = bf.searchIntInList(selectedItems, position);
        if (i != -1) {
            selectedItems.remove(i);
        }
    }
    
    public List<Integer> getSelected() {
        return selectedItems;
    }
    
    /**
     * Results follow selection order: a selection of [2, 0] yields {id[2], id[0]}.
     */
    public int[] getSelectedId() {
        int size = selectedItems.size();
        int[] id = new int[size];
        for (int i = 0; i < size; i++) {
            id[i] = this.id[selectedItems.get(i)];
        }
        return id;
    }
    
    public String[] getSelectedName() {
        int size = selectedItems.size();
        String[] name = new String[size];
        for (int i = 0; i < size; i++) {
            name[i] = this.name[selectedItems.get(i)];
        }
        return name;
    }
    
    public String[] getSelectedQuantity() {
        int size = selectedItems.size();
        String[] quantity = new String[size];
        for (int i = 0; i < size; i++) {
            quantity[i] = this.quantity[selectedItems.get(i)];
        }
        return quantity;
    }
    
    public String[] getSelectedDim() {
        int size = selectedItems.size();
        String[] dim = new String[size];
        for (int i = 0; i < size; i++) {
            dim[i] = this.dim[selectedItems.get(i)];
        }
        return dim;
    }
    
    /**
     * Returns to bulk mode: every row, drawn or not, goes into or out of the selection by value.
     */
    public void setIsSelected(boolean value) {
        this.isSelectedAll = value;
        this.selectedAll = true;
        for (int i = 0; i < getCount(); i++) {
            // Rows with a null name are removed from the selection even when value is true.
            if (value && name[i] != null) this.addToSelected(i);
            else this.removeFromSelected(i);
        }
    }
    
    public void manualSelect() {
        this.selectedAll = false;
    }
    
    public void addIngredient(String value) {
        // Leaves bulk mode first, so that redrawing rows does not overwrite the new row's check
        // state.
        this.manualSelect();
        if (name.length > 0 && name[0] != null) {
            // The new id is the old array length: with three rows, the new row gets id 3 at
            // position 3.
            id       = bf.margeArraysInt(id, new int[]{id.length});
            name     = bf.margeArraysString(name, new String[]{value});
            quantity = bf.margeArraysString(quantity, new String[]{""});
            dim      = bf.margeArraysString(dim, new String[]{""});
            this.addToSelected(id.length-1);
        }
        else {
            // An empty list, or one whose first name is null, is replaced by a single row. That
            // row's id is the old length, so one null row gives id 1.
            id       = new int[]{id.length};
            name     = new String[]{value};
            quantity = new String[]{""};
            dim      = new String[]{""};
            this.addToSelected(0);
        }
    }
};
