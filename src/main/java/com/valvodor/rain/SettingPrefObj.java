package com.valvodor.rain;

/**
 * Setting Object with Preferences key and Value pair.
 */
public class SettingPrefObj
{
    // Preferences Key
	public String prefKey;
	// Preferences Text
	public String prefText;
 
    public String getKey()
    {
        return prefKey;
    }
 
    public void setKey(String key)
    {
    	prefKey = key;
    }
 
    public String getText()
    {
        return prefText;
    }
 
    public void setText(String text)
    {
    	prefText = text;
    }
}
