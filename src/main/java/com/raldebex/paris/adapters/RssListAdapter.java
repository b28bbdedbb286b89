/*
 * Binds RSS items to rows showing a title, an optional remote image, a shortened plain-text
 * description and a "site - date" line. The adapter holds the list by reference and replaces it
 * through updateList, which tells the view to redraw. Images are fetched through AQuery.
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
import com.raldebex.paris.models.RssItem;
import com.raldebex.paris.utils.Html2Text;

import java.util.List;

public class RssListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private AQuery aq;
	private Context context;
	private List<RssItem> listRss;
	/**
	 * Cut-off, counted in characters of the raw description, beyond which the text is shortened.
	 */
	private final int nbMaxCharDescriptionSize = 250;

	public RssListAdapter(Context context, List<RssItem> listRssItems) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		aq = new AQuery(context);
		listRss = listRssItems;
	}

	public void updateList(List<RssItem> listRssItems) {
		listRss = listRssItems;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listRss == null ? 0 : listRss.size();
	}

	@Override
	public Object getItem(int position) {
		return listRss.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every call ignores convertView and inflates a new row.
		convertView = mInflater.inflate(R.layout.item_list_rss, null);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.list_rss_title);
		holder.imageView = (ImageView) convertView.findViewById(R.id.ImageViewRss);
		holder.description = (TextView) convertView.findViewById(R.id.list_rss_description);
		holder.infos = (TextView) convertView.findViewById(R.id.list_rss_info);
		convertView.setTag(holder);

		if (listRss.size() >= position) {
			holder.title.setText(listRss.get(position).getTitle());
			if (listRss.get(position).getImage() != null) {
				// AQuery loads the image into the view with both its memory and file caches
				// enabled, so rows shown again can reuse a cached copy.
				aq.id(holder.imageView).image(listRss.get(position).getImage(), true, true);
				holder.imageView.setVisibility(View.VISIBLE);
			} else {
				// GONE rather than INVISIBLE, so an item without an image leaves no blank space in
				// the row.
				holder.imageView.setVisibility(View.GONE);
			}
			// Truncation happens on the raw HTML before Html2Text runs. For example, a
			// 300-character description becomes its first 250 characters plus " ...", 254 in all,
			// and only then is converted.
			holder.description.setText(listRss.get(position).getDescription().length() > nbMaxCharDescriptionSize ? Html2Text.htmlText(listRss.get(position).getDescription()
					.substring(0, nbMaxCharDescriptionSize) + " ...") : Html2Text.htmlText(listRss.get(position).getDescription()));
			holder.infos.setText(listRss.get(position).getSite() + " - " + listRss.get(position).getDisplayDate().toString());
		}
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		ImageView imageView;
		TextView description;
		TextView infos;
	}
}
