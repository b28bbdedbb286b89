/*
 * Binds a list of videos to rows showing a title and, when present, a thumbnail loaded through
 * AQuery. updateList keeps the current list unless the new one has items. getListVideos returns
 * the same list the adapter reads from.
 */
package com.raldebex.paris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.raldebex.paris.R;
import com.raldebex.paris.models.Video;
import com.raldebex.paris.utils.Util;

import java.util.List;

public class VideoListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private AQuery aq;
	private Context context;
	private List<Video> listVideos;

	public VideoListAdapter(Context context, List<Video> listV) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		aq = new AQuery(context);
		listVideos = listV;
	}

	public void updateList(List<Video> listV) {
		// A null or empty list is ignored and the old rows stay, yet the view is still told to
		// redraw.
		if (listV != null && !listV.isEmpty()) {
			listVideos = listV;
		}
		notifyDataSetChanged();
	}

	public List<Video> getListVideos() {
		return listVideos;
	}

	@Override
	public int getCount() {
		return listVideos == null ? 0 : listVideos.size();
	}

	@Override
	public Object getItem(int position) {
		return listVideos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call; convertView is not reused.
		convertView = mInflater.inflate(R.layout.item_list_video, null);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.list_video_title);
		holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewVideo);
		convertView.setTag(holder);

		if (listVideos.size() >= position) {
			Util.setTextMaybeHtml(holder.title, listVideos.get(position).getTitle());
			if (listVideos.get(position).getThumbnail() != null) {
				// Fetched with AQuery's memory and file caches both on; with no thumbnail, the
				// image view keeps its layout default.
				aq.id(holder.imageView).image(listVideos.get(position).getThumbnail(), true, true);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		ImageView imageView;
	}
}
