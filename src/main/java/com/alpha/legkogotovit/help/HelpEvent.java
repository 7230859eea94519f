/*
 * Plain data holder pairing a help text with a numeric id, an anchor id and a related element id.
 */
package com.alpha.legkogotovit.help;

public class HelpEvent {
	public String text = "";
	public int anchorId = 0;
	public int id = 0;
	public int relationElement = 0;
	public HelpEvent(int id, int anchorId, String text, int relationElement) {
		
		this.anchorId = anchorId;
		this.id = id;
		this.text = text;
		this.relationElement = relationElement;
	}
}
