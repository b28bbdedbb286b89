/*
 * Supplies rows for a radio station list. It reads every station straight from the shared static
 * RadioList.listRadio instead of keeping its own copy, so that list must be filled before rows are
 * requested. Each row shows the station's name and image, a sound icon while the station is being
 * listened to, and a progress bar while it loads.
 */
package com.raldebex.paris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.service.RadioList;

public class RadioListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Decoded once in the constructor and shared by every row that shows the listening icon.
	 */
	private final Bitmap soundLogo;

	public RadioListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		soundLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sound);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view asks for no rows.
		return RadioList.listRadio == null ? 0 : RadioList.listRadio.size();
	}

	@Override
	public Object getItem(int position) {
		return RadioList.listRadio.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call and convertView is ignored. The sound icon and
		// progress bar therefore start from the layout's defaults and only need setting when their
		// flag is on.
		convertView = mInflater.inflate(R.layout.item_list_radio, null);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.item_radio_name);
		holder.image = (ImageView) convertView.findViewById(R.id.image_radio);
		holder.sound = (ImageView) convertView.findViewById(R.id.image_sound);
		holder.progressBarRadio = (ProgressBar)convertView.findViewById(R.id.progressbar_radio);

		if (RadioList.listRadio.size() >= position) {
			holder.title.setText(RadioList.listRadio.get(position).getNom());
			holder.image.setBackgroundDrawable(RadioList.listRadio.get(position).getImage());
			if (RadioList.listRadio.get(position).isEnEcoute()) {
				holder.sound.setImageBitmap(soundLogo);
			}
			if (RadioList.listRadio.get(position).isLoading()) {
				holder.progressBarRadio.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		ImageView image;
		ImageView sound;
		ProgressBar progressBarRadio;
	}
}
