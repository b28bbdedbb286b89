/*
 * Binds a caller-owned list of matches to rows. The adapter keeps the reference it is given, and
 * updateList swaps that reference and tells the list view to redraw. Each row shows the clubs as
 * home - away, the date with its year, and a line with the competition and tv channel.
 */
package com.raldebex.paris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.models.Match;
import com.raldebex.paris.utils.Util;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Shows coming matches from a list handed in by the caller: both clubs, date and time, competition
 * and tv channel when known.
 */
public class FixturesListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Match> listFixtures;
	private final SimpleDateFormat simpleDateFormat;

	public FixturesListAdapter(Context context, List<Match> listF) {
		mInflater = LayoutInflater.from(context);
		listFixtures = listF;
		// Uses Spanish day and month names when the app language is esp, and the default locale
		// otherwise; the pattern adds the year after the month, unlike the community and poll
		// lists.
		simpleDateFormat = Util.getLanguage(context).equals("esp") ? new SimpleDateFormat("E d MMM yyyy HH:mm", new Locale("es", "ES"))
				: new SimpleDateFormat("E d MMM yyyy HH:mm");
	}

	public void updateList(List<Match> listF) {
		listFixtures = listF;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the unchecked getItem and getView are not reached.
		return listFixtures == null ? 0 : listFixtures.size();
	}

	@Override
	public Object getItem(int position) {
		return listFixtures.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so they shift when updateList brings a different list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A recycled row keeps its three TextViews in its tag, so only new rows are inflated and
		// searched.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_fixtures, null);
			holder = new ViewHolder();
			holder.clubs = (TextView) convertView.findViewById(R.id.item_fixture_clubs);
			holder.date = (TextView) convertView.findViewById(R.id.item_fixture_date);
			holder.info = (TextView) convertView.findViewById(R.id.item_fixture_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// For the info line: competition Cup with channel TV1 gives Cup - TV1; with no channel it
		// gives Cup; with no competition but TV1 it gives " - TV1", separator first; with neither
		// it gives an empty line.
		Match match = listFixtures.get(position);
		holder.clubs.setText(match.getClubDomicile() + " - " + match.getClubExterieur());
		holder.date.setText(simpleDateFormat.format(match.getDate()));
		// Competition, then " - " and the tv channel when it is known
		holder.info.setText((match.getCompetition() == null ? "" : match.getCompetition())
				+ (match.getTv() == null ? "" : " - " + match.getTv()));
		return convertView;
	}

	static class ViewHolder {
		TextView clubs;
		TextView date;
		TextView info;
	}
}
