/*
 * Lists the RSS sources from the shared static UpdateRss.listRssSource as check boxes, one per
 * site. Ticking a box stores the choice in private shared preferences keyed by the site name. It
 * also marks the matching sources active or inactive in memory and clears UpdateRss.lastUpdate.
 */
package com.raldebex.paris.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.raldebex.paris.R;
import com.raldebex.paris.models.Source;
import com.raldebex.paris.service.UpdateRss;

public class SourceListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Kept so the change listener can open shared preferences after the constructor returns.
	 */
	private Context context;

	public SourceListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {

		return UpdateRss.listRssSource == null ? 0 : UpdateRss.listRssSource.size();
	}

	@Override
	public Object getItem(int position) {
		return UpdateRss.listRssSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_source, null);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.idCbx);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (UpdateRss.listRssSource.size() >= position) {
			holder.checkBox.setText(UpdateRss.listRssSource.get(position).getSite());
			// The listener of the row's former source must not take this bind for a tap.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(UpdateRss.listRssSource.get(position).isActive());
			// A new listener is attached at each bind; it reads the site from the box's text
			// rather than from position.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					//on met l'update a null pour reprendre toutes les news
					UpdateRss.lastUpdate = null;
					SharedPreferences settings = context.getSharedPreferences("Paris RaldeBexPrefsFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The box's text, which is the site name, is the preference key; "1" means
					// active and "0" inactive. commit writes synchronously.
					editor.putString(buttonView.getText().toString(), isChecked ? "1" : "0");
					editor.commit();
					// Every source whose site equals the text is updated, so two sources sharing a
					// site name switch together.
					for (Source source : UpdateRss.listRssSource) {
						if (source.getSite().equals(buttonView.getText().toString())) {
							source.setActive(isChecked);
						}
					}
				}
			});
		}
		return convertView;
	}

	static class ViewHolder {
		CheckBox checkBox;
	}

}
