package com.raldebex.paris.service;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.raldebex.paris.R;
import com.raldebex.paris.models.Radio;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio stations, shared by the whole process.
 */
public class RadioList {

	public static List<Radio> listRadio = null;

	/**
	 * Fills listRadio once from the resource arrays radio_names, radio_links and radio_images.
	 */
	public static void init(Context context) {
		if (listRadio != null)
			return;
		Resources res = context.getResources();
		String[] names = res.getStringArray(R.array.radio_names);
		String[] links = res.getStringArray(R.array.radio_links);
		TypedArray images = res.obtainTypedArray(R.array.radio_images);
		List<Radio> list = new ArrayList<Radio>();
		for (int i = 0; i < names.length; i++) {
			list.add(new Radio(names[i], links[i], images.getDrawable(i), false, false));
		}
		images.recycle();
		listRadio = list;
	}
}
