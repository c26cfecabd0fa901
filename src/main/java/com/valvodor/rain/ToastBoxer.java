/*
 * Mutable holder for one Toast reference, null until a caller assigns it.
 */
package com.valvodor.rain;

import android.widget.Toast;

public class ToastBoxer {
	
	public Toast toast = null;
	
}
