/*
 * Describes one global menu entry: position, title, an int image value, id, and flags for
 * visibility and category. Each constructor passes its arguments through the setters, so any value
 * it leaves out keeps its declared default: visible, not a category, id 0.
 */
package com.alpha.legkogotovit.items;

public class GlobalMenuItem {
    private String  title;
    private int     pos;
    private int     image;
    /**
     * Stored as visibility, but isHided reports the inverse.
     */
    private boolean isVisible = true;
    private boolean isCategory = false;    
    private int id = 0;
    
    public GlobalMenuItem(){	
    }
    
    /**
     * Leaves the entry visible and not a category.
     */
    public GlobalMenuItem(int position, String title, int image, int id){
    	setPosition(position);
    	setTitle(title);
    	setImage(image);
    	setId(id);
    }
    
    public GlobalMenuItem(int position, String title, int image, boolean isVisible, int id){
    	setPosition(position);
    	setTitle(title);
    	setImage(image);
    	setVisibility(isVisible);
    	setId(id);
    }
    
    public GlobalMenuItem(int position, String title, int image, boolean isVisible, boolean isCategory, int id){
    	setPosition(position);
    	setTitle(title);
    	setImage(image);
    	setVisibility(isVisible);
    	setIsCategory(isCategory);
    	setId(id);
    }

    public void setId(int id){
    	this.id = id;
    }

    public int getId(){
    	return this.id;
    }

    public void setPosition(int position){
    	this.pos = position;
    }    
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setImage(int image){
		this.image = image;
	}
	
	public int getPosition(){
		return this.pos;
	}	
	
	
	public String getTitle(){
		return this.title;
	}
	
	/**
	 * Returns the int given to setImage or a constructor, or 0 if none was given.
	 */
	public int getImageResource(){
		return this.image;
	}
	
	public void setVisibility(boolean tf){
		this.isVisible = tf;
	}
	
	public boolean isCategory(){
		return this.isCategory;
	}
	
	public void setIsCategory(boolean tf){
		this.isCategory = tf;
	}
	
	/**
	 * True when setVisibility(false) was called or a constructor passed false.
	 */
	public boolean isHided(){
		return !this.isVisible;
	}
}
