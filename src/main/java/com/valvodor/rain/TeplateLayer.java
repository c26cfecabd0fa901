/*
 * Plain public-field record of one layer: type, position, size, z-order, file name.
 */
package com.valvodor.rain;

public class TeplateLayer { 
	public String type;
	public int startx;
	public int starty;
	public int width;
	public int height;
	public int zindex;
	public String filename;
	
}
