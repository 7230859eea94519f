package com.alpha.legkogotovit.help;

public class HelpEvent {
	public String text = "";
	public int obj = 0;
	public int id = 0;
	public int relationElement = 0;
	/**
	 * Arguments come in a different order from the field declarations.
	 */
	public HelpEvent(int ids, int objs, String texts, int relationElem) {
		
		this.obj = objs;
		this.id = ids;
		this.text = texts;
		this.relationElement = relationElem;
	}
}
