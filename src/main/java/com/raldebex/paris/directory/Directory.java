package com.raldebex.paris.directory;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.raldebex.paris.R;

/**
 * Holds the menu entries in a static cache shared by all callers.
 */
public class Directory
{
 private static DirectoryEntry[] mEntries;

 public static int getEntryCount(Context pContext)
 {
    // The first call builds the cache; later calls reuse it.
    if(mEntries == null) return getEntries(pContext).length;
    else return mEntries.length;
 }
 public static DirectoryEntry getEntry(Context pContext,int index)
 {
    if(mEntries == null) return getEntries(pContext)[index];
    else return mEntries[index];
 }
 /**
  * Always rebuilds and replaces the cache, and the result is currently an empty array, so getEntry
  * throws for any index.
  */
 public static DirectoryEntry[] getEntries(Context pContext)
 {
    //begin tablet support
    TypedValue values = new TypedValue();
    int[] colorAttr = new int[] { R.attr.menuListTabletIconColorIsBlack };
    TypedArray arr = pContext.obtainStyledAttributes(values.resourceId, colorAttr);
    // The styled attribute is read but its value is not used.
    arr.getBoolean(0, false);
    //end tablet support

    mEntries = new DirectoryEntry[0];
    return mEntries;
 }
}
