/*
 * Plain field holder for an item's id, name, description and index range.
 */
package com.alnebex.game;

public class ItemData {
	short id;
	String name;
	String description;
	short startIndex;
	short endIndex;
}
