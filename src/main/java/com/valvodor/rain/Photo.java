/*
 * Holds one photo's file name, path and checked flag. The flag is the only field with a setter,
 * and the adapter flips it when a card is tapped.
 */
package com.valvodor.rain;

public class Photo {
    String mFileName;
    String mFilePath;
    boolean mChecked;

    public Photo(){};

    public Photo(String filename, String filepath, boolean checked){
        this.mFileName = filename;
        this.mFilePath = filepath;
        this.mChecked = checked;
    };

    public String getFileName(){
        return this.mFileName;
    }

    public String getFilePath(){
        return this.mFilePath;
    }

    public boolean getChecked(){ return this.mChecked; }

    public void setChecked(boolean checked){
        this.mChecked = checked;
    }
}
