package com.raldebex.paris.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.models.Incident;

import java.util.List;

/**
 * Shows the incidents of one match, e.g. "23' goal Player" or "60' change Player / PlayerOut",
 * on the left for the home team (team 1) and on the right for the away team. A null list gives no
 * rows.
 */
public class MatchDetailsListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Incident> listIncidents;

	public MatchDetailsListAdapter(Context context, List<Incident> listI) {
		mInflater = LayoutInflater.from(context);
		listIncidents = listI;
	}

	public void updateList(List<Incident> listI) {
		listIncidents = listI;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listIncidents == null ? 0 : listIncidents.size();
	}

	@Override
	public Object getItem(int position) {
		return listIncidents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = mInflater.inflate(R.layout.item_list_incident, null);
		TextView text = (TextView) convertView.findViewById(R.id.item_incident);
		Incident incident = listIncidents.get(position);
		text.setText((incident.getMinute() == null ? "" : incident.getMinute() + "' ")
				+ (incident.getType() == null ? "" : incident.getType() + " ")
				+ (incident.getPlayer() == null ? "" : incident.getPlayer())
				+ (incident.getPlayerOut() == null ? "" : " / " + incident.getPlayerOut()));
		text.setGravity(Integer.valueOf(1).equals(incident.getTeam()) ? Gravity.LEFT : Gravity.RIGHT);
		return convertView;
	}
}
