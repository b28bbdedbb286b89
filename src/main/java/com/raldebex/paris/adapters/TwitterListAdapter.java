/*
 * Shows the tweets held in the shared static UpdateTwitter.listTweets, one row per tweet with the
 * user, the text and a short time stamp. Row views are recycled through a ViewHolder kept in the
 * view's tag. The date formatter is fixed once, when the adapter is built.
 */
package com.raldebex.paris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.service.UpdateTwitter;
import com.raldebex.paris.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TwitterListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The pattern "E HH:mm" gives a short day name and 24-hour time, so a date shows as its
	 * weekday plus hours and minutes, with no day of the month.
	 */
	private final SimpleDateFormat simpleDateFormat;

	public TwitterListAdapter(Context context) {

		mInflater = LayoutInflater.from(context);
		// Only "esp" selects Spanish day names; every other language uses the device's default
		// locale.
		if (Util.getLanguage(context).equals("esp")) {
			simpleDateFormat = new SimpleDateFormat("E HH:mm", new Locale("es", "ES"));
		} else {
			simpleDateFormat = new SimpleDateFormat("E HH:mm");
		}
	}

	@Override
	public int getCount() {
		return UpdateTwitter.listTweets == null ? 0 : UpdateTwitter.listTweets.size();
	}

	@Override
	public Object getItem(int position) {
		return UpdateTwitter.listTweets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		// Inflation and view lookups happen only for a new row; recycled rows take their holder
		// from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_tweet, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.list_tweet_title);
			holder.description = (TextView) convertView.findViewById(R.id.list_tweet_description);
			holder.infos = (TextView) convertView.findViewById(R.id.list_tweet_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (UpdateTwitter.listTweets.size() >= position) {
			holder.title.setText(UpdateTwitter.listTweets.get(position).getUser());
			holder.description.setText(UpdateTwitter.listTweets.get(position).getText());
			// A null date empties the info text, so a recycled row shows no previous tweet's time.
			if (UpdateTwitter.listTweets.get(position).getDate() != null) {
				holder.infos.setText(simpleDateFormat.format(UpdateTwitter.listTweets.get(position).getDate()));
			} else {
				holder.infos.setText("");
			}

		}
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView description;
		TextView infos;
	}
}
