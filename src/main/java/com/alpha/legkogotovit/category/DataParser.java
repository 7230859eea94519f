/*
 * Declares a class in this package with no members.
 */
package com.alpha.legkogotovit.category;

public class DataParser {
}
