/*
 * Keeps menu items in an array indexed by each item's own position. put grows the array whenever
 * it is needed, leaving unfilled positions null; setItems replaces the array outright.
 */
package com.alpha.legkogotovit.menu;

import com.alpha.legkogotovit.items.MenuItem;
import com.alpha.legkogotovit.tools.Debug;

public class MenuItemsManager {
     private String TAG = "MenuItemsManager";
     private MenuItem[] items;

     public MenuItemsManager(){
          items = new MenuItem[0];
     }

     /**
      * Grows to exactly newLength slots and copies the old items. For example, 3 items and a put
      * at position 5 give 6 slots, with 3 and 4 left null.
      */
     private boolean rebuildItems(int newLength) {
          MenuItem[] oldMenu = items;
          items = new MenuItem[newLength];
          for (int i = 0; i < oldMenu.length; i++) {
               items[i] = oldMenu[i];
          }
          return true;
     }

    public int getCount() {
          return items.length;
     }

    public MenuItem getItem(int index) {
          // An index past the end returns the last item; with 3 items, index 7 gives items[2].
          return (index < items.length)? items[index] : items[items.length - 1];
     }

     public void put(MenuItem item){
          // A position inside the array overwrites that slot, so a second item with the same
          // position replaces the first.
          if (items.length <= item.getPosition()){
               if (rebuildItems(item.getPosition()+1)){
                    items[item.getPosition()] = item;
               }
               else {
                    Debug.e(TAG, "ERROR on rebuild menu!");
               }
          }
          else {
               items[item.getPosition()] = item;
          }
     }

     public void setItems(MenuItem[] newItems){
          // The caller's array is stored as it is, so later changes to that array show up here.
          items = newItems;
     }

     public MenuItem[] getItems() {
          return items;
     }

     public void destroy() {
          items = new MenuItem[0];
     }
}
