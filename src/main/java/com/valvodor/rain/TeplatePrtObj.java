/*
 * Public-field holder pairing a name with a TeplateMode, textbox info and graphic URL per
 * orientation.
 */
package com.valvodor.rain;

public class TeplatePrtObj {

	public String name ;
	public TeplateMode landscape; 
	public String landscapeTextboxInfo; 
	public String landscapeGraphicFileUrl; 
	
	public TeplateMode portrait;
	public String portraitTextboxInfo; 
	public String portraitGraphicFileUrl; 
	
	
}
