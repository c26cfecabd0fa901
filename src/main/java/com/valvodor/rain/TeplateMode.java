/*
 * Plain record holding a width, a height and an ordered TeplateLayer list.
 */
package com.valvodor.rain;

import java.util.ArrayList;
import java.util.List;

public class TeplateMode { 

	public int width;
	public int height;
	public List<TeplateLayer> layer = new ArrayList<TeplateLayer>(); 
	
}
