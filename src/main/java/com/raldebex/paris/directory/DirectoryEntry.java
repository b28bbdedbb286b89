/*
 * Holds one menu entry's three resource ids (label string, icon drawable, title id) and resolves
 * the icon against a caller-supplied Resources.
 */
package com.raldebex.paris.directory;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

public class DirectoryEntry
{
 private int stringID;
 private int imgID;
 private int titleID;

 public DirectoryEntry(int stringID,int imgID, int pTitleID)
 {
    this.stringID = stringID;
    this.imgID = imgID;
    this.titleID = pTitleID;
 }

 public int getTitleID()
 {
    return titleID;
 }
 public int getStringID()
 {
    return stringID;
 }
 public int getImgID()
 {
    return imgID;
 }

 public Drawable getDrawable(Resources res)
 {
    return res.getDrawable(imgID);
 }
 /**
  * Decodes a new Bitmap from the icon resource on every call; nothing is cached here.
  */
 public Bitmap getBitmap(Resources res)
 {
    return BitmapFactory.decodeResource(res, imgID);
 }
}
