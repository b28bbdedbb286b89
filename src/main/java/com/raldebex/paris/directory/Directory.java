/*
 * Supplies the navigation menu's entries from a static array cache shared by all callers.
 * getEntryCount and getEntry build the cache through getEntries on first use and read it directly
 * afterwards, while getEntries rebuilds it on every call.
 */
package com.raldebex.paris.directory;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.raldebex.paris.R;

public class Directory
{
 private static DirectoryEntry[] mEntries;

 /**
  * Eleven with the list below; the Context is used only while the cache is still empty.
  */
 public static int getEntryCount(Context pContext)
 {
    if(mEntries == null) return getEntries(pContext).length;
    else return mEntries.length;
 }
 /**
  * index is an array position from 0 to 10, not a title id: position 9 holds Clips with title id
  * 10, so index 11 throws ArrayIndexOutOfBoundsException.
  */
 public static DirectoryEntry getEntry(Context pContext,int index)
 {
    if(mEntries == null) return getEntries(pContext)[index];
    else return mEntries[index];
 }
 /**
  * Always rebuilds and replaces the cache with the menu entries: string, icon and title id (the
  * title id picks the content, see NavDrawerActivity.createContent).
  */
 public static DirectoryEntry[] getEntries(Context pContext)
 {
    //begin tablet support
    TypedValue values = new TypedValue();
    int[] colorAttr = new int[] { R.attr.menuListTabletIconColorIsBlack };
    TypedArray arr = pContext.obtainStyledAttributes(values.resourceId, colorAttr);
    arr.getBoolean(0, false);
    // The TypedArray must be recycled once read and is not touched after this call.
    arr.recycle();
    //end tablet support

    mEntries = new DirectoryEntry[] {
        new DirectoryEntry(R.string.News, R.drawable.ic_menu_news, 0),
        new DirectoryEntry(R.string.Results, R.drawable.ic_menu_results, 1),
        new DirectoryEntry(R.string.Fixtures, R.drawable.ic_menu_fixtures, 2),
        new DirectoryEntry(R.string.Table, R.drawable.ic_menu_table, 3),
        new DirectoryEntry(R.string.Twitter, R.drawable.ic_menu_twitter, 4),
        new DirectoryEntry(R.string.Community, R.drawable.ic_menu_community, 5),
        new DirectoryEntry(R.string.Polls, R.drawable.ic_menu_polls, 6),
        new DirectoryEntry(R.string.Radio, R.drawable.ic_menu_radio, 7),
        new DirectoryEntry(R.string.Videos, R.drawable.ic_menu_videos, 8),
        new DirectoryEntry(R.string.Clips, R.drawable.ic_menu_clips, 10),
        new DirectoryEntry(R.string.Settings, R.drawable.ic_menu_settings, 11)
    };
    return mEntries;
 }
}
