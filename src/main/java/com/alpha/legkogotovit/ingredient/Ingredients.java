/*
 * Holds an ingredient's id and name, set once by the constructor and read through the two getters.
 */
package com.alpha.legkogotovit.ingredient;

/**
 * One ingredient row of the lists: its id and name. The adapters pass the row's quantity and unit
 * along, but read those from their own arrays, so they are not kept here.
 */
public class Ingredients {

	private int id;
	private String name;

	public Ingredients(int id, String name, String quantity, String dim) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
