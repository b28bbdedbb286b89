/*
 * Feeds the menu list from Directory, asking it for the count and for each entry with the stored
 * context on every call. Each row shows its entry's bitmap and title string.
 */
package com.raldebex.paris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.directory.Directory;
import com.raldebex.paris.directory.DirectoryEntry;

/**
 * Menu rows of Directory: the entry's icon and title.
 */
public class TitleListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;

	public TitleListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return Directory.getEntryCount(context);
	}

	@Override
	public Object getItem(int position) {
		return Directory.getEntry(context, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// There is no view holder, so each row, new or recycled, looks up its icon and text views
		// again.
		if (convertView == null) convertView = mInflater.inflate(R.layout.item_list_title, null);
		// getItem and getView use the same position, so the menu order is Directory's order.
		DirectoryEntry entry = Directory.getEntry(context, position);
		((ImageView) convertView.findViewById(R.id.item_title_icon)).setImageBitmap(entry.getBitmap(context.getResources()));
		((TextView) convertView.findViewById(R.id.item_title_text)).setText(entry.getStringID());
		return convertView;
	}
}
