/*
 * Holds one cache entry (name, link, category id, size, version) and converts it to and from a
 * JSONObject through the five key constants, so reading toJSON output back with fromJSON gives the
 * same values.
 */
package com.alpha.legkogotovit.items;

import org.json.JSONObject;

public class CacheItem {
    /**
     * These key names are shared by fromJSON and toJSON, so changing one changes both the written
     * and the accepted format.
     */
    final public static String ITEM_COLUMN_NAME = "name";
    final public static String ITEM_COLUMN_LINK = "link";
    final public static String ITEM_COLUMN_CATEGORY_ID = "catId";
    final public static String ITEM_COLUMN_SIZE = "size";
    final public static String ITEM_COLUMN_VERSION = "version";

    public String name = "";
    public String link = "";
    public int catId   = 0;
    public int size    = 0;
    public int version = 0;

    public CacheItem(JSONObject item){
        fromJSON(item);
    }
    public CacheItem(){}

    /**
     * Missing keys leave the current values, which start as "" and 0. A value of the wrong type
     * stops parsing at that key; fields read before it stay set, and the exception is only
     * printed.
     */
    public void fromJSON(JSONObject item){
        try {
            if(item.has(ITEM_COLUMN_NAME)) {
                this.name = item.getString(ITEM_COLUMN_NAME);
            }

            if(item.has(ITEM_COLUMN_LINK)) {
                this.link = item.getString(ITEM_COLUMN_LINK);
            }

            if(item.has(ITEM_COLUMN_CATEGORY_ID)) {
                this.catId = item.getInt(ITEM_COLUMN_CATEGORY_ID);
            }

            if(item.has(ITEM_COLUMN_SIZE)) {
                this.size = item.getInt(ITEM_COLUMN_SIZE);
            }

            if(item.has(ITEM_COLUMN_VERSION)) {
                this.version = item.getInt(ITEM_COLUMN_VERSION);
            }

        } catch (Exception e){
             e.printStackTrace();
        }
    }

    /**
     * Writes all five keys every time, including default values.
     */
    public JSONObject toJSON(){
        JSONObject item = new JSONObject();
        try {
            item.put(ITEM_COLUMN_NAME, name);
            item.put(ITEM_COLUMN_LINK, link);
            item.put(ITEM_COLUMN_CATEGORY_ID, catId);
            item.put(ITEM_COLUMN_SIZE, size);
            item.put(ITEM_COLUMN_VERSION, version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;

    }
}
