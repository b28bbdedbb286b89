/*
 * Binds the shared community messages to list rows. It reads the static
 * UpdateCommunity.listCommunity on every call instead of keeping a copy, so the rows show whatever
 * list that field holds when the list view next redraws, such as after notifyDataSetChanged.
 */
package com.raldebex.paris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.models.Community;
import com.raldebex.paris.service.UpdateCommunity;
import com.raldebex.paris.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows the messages of the shared UpdateCommunity.listCommunity: "user - date", the message and
 * its link when there is one.
 */
public class CommunityListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private final SimpleDateFormat simpleDateFormat;

	public CommunityListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Uses Spanish day and month names when the app language is esp, and the device's default
		// locale otherwise; the pattern gives short weekday, day, short month, hours and minutes.
		simpleDateFormat = Util.getLanguage(context).equals("esp") ? new SimpleDateFormat("E d MMM HH:mm", new Locale("es", "ES"))
				: new SimpleDateFormat("E d MMM HH:mm");
	}

	@Override
	public int getCount() {
		// A null list means zero rows, so getItem and getView, which do not check for null, are
		// not reached then.
		return UpdateCommunity.listCommunity == null ? 0 : UpdateCommunity.listCommunity.size();
	}

	@Override
	public Object getItem(int position) {
		return UpdateCommunity.listCommunity.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A recycled row keeps its three TextViews in its tag, so only new rows are inflated and
		// searched.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_community, null);
			holder = new ViewHolder();
			holder.info = (TextView) convertView.findViewById(R.id.list_community_info);
			holder.message = (TextView) convertView.findViewById(R.id.list_community_message);
			holder.link = (TextView) convertView.findViewById(R.id.list_community_link);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Community community = UpdateCommunity.listCommunity.get(position);
		holder.info.setText(community.getUser() + " - " + simpleDateFormat.format(community.getDate()));
		holder.message.setText(community.getMessage());
		holder.link.setText(community.getLink());
		holder.link.setVisibility(community.getLink() == null ? View.GONE : View.VISIBLE);
		return convertView;
	}

	static class ViewHolder {
		TextView info;
		TextView message;
		TextView link;
	}
}
