/*
 * Turns a list of matches into result rows showing the home and away clubs, the score, a
 * competition logo and a formatted date. The adapter holds the list by reference and swaps it
 * through updateList, which also tells the view to redraw. Every logo bitmap is decoded once in
 * the constructor, and setCompetition hands one out by matching the competition name. Row views
 * are reused through a ViewHolder stored in the view's tag.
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
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.models.Match;
import com.raldebex.paris.utils.Util;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ResultsListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Package-private, and it holds the caller's list itself rather than a copy.
	 */
	List<Match> listResults;
	/**
	 * Built once in the constructor; the pattern gives a short day name, the day of the month, a
	 * short month name and a four-digit year.
	 */
	private final SimpleDateFormat simpleDateFormat;

	private final Bitmap logoLigue1;
	private final Bitmap logoChampionsLeague;
	private final Bitmap logoEuropaLeague;
	private final Bitmap logoCoupeDeFrance;
	private final Bitmap logoCoupedeLaLigue;
	private final Bitmap logoFriendly;
	private final Bitmap logoPremierLeague;
	private final Bitmap logoFACup;
	private final Bitmap logoCarlingCup;
	private final Bitmap logoLiga;
	private final Bitmap logoCopaDelRey;
	private final Bitmap logoSerieA;
	private final Bitmap logoCopaItalia;
	private final Bitmap logoBundesliga;
	private final Bitmap blank;

	/**
	 * Swaps in the new list and calls notifyDataSetChanged so the list view asks getCount again
	 * and redraws; passing null leaves the adapter empty.
	 */
	public void updateList(List<Match> listR){
		listResults = listR;
		notifyDataSetChanged();
	}

	public ResultsListAdapter(Context context, List<Match> listR) {
		mInflater = LayoutInflater.from(context);
		// Reuses updateList to store the list; no view observes the adapter yet at this point.
		updateList(listR);
		// Only the "esp" language setting switches day and month names to Spanish; any other value
		// uses the device's default locale.
		if (Util.getLanguage(context).equals("esp")) {
			simpleDateFormat = new SimpleDateFormat("E d MMM yyyy", new Locale("es", "ES"));
		} else {
			simpleDateFormat = new SimpleDateFormat("E d MMM yyyy");
		}

		// Decoding every logo up front means that binding a row only assigns an existing bitmap.
		logoLigue1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_ligue1);
		logoChampionsLeague = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_ligue_des_champions);
		logoEuropaLeague = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_uefa);
		logoCoupeDeFrance = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_coupe_france);
		logoCoupedeLaLigue = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_coupe_ligue);
		logoFriendly = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_handshake);
		logoPremierLeague = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_premier_league);
		logoFACup = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_fa_cup);
		logoCarlingCup = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_league_cup);
		logoLiga = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_liga);
		logoCopaDelRey = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_copa_del_rey);
		blank = BitmapFactory.decodeResource(context.getResources(), R.drawable.blank);
		logoSerieA = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_seriea);
		logoCopaItalia = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_timcup);
		logoBundesliga = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_bundesliga);
	}

	@Override
	public int getCount() {
		return listResults == null ? 0 : listResults.size();
	}

	@Override
	public Object getItem(int position) {
		return listResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated and its views looked up once. A recycled row gets its holder back
		// through the tag, which skips repeated findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_results, null);
			holder = new ViewHolder();
			holder.clubHome = (TextView) convertView.findViewById(R.id.item_clubHome);
			holder.clubAway = (TextView) convertView.findViewById(R.id.item_clubAway);
			holder.score = (TextView) convertView.findViewById(R.id.item_score);
			holder.competition = (ImageView) convertView.findViewById(R.id.res_competition);
			holder.date = (TextView) convertView.findViewById(R.id.item_results_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (listResults.size() >= position) {
			holder.clubHome.setText(listResults.get(position).getClubDomicile());
			holder.clubAway.setText(listResults.get(position).getClubExterieur());
			// Goal counts are joined with a spaced dash, so 2 and 1 give "2 - 1".
			holder.score.setText(listResults.get(position).getNbButClubDomicile() + " - " + listResults.get(position).getNbButClubExterieur());
			setCompetition(holder.competition, listResults.get(position).getCompetition());
			// Uses the adapter's single formatter, whose day and month language was fixed at
			// construction.
			holder.date.setText(simpleDateFormat.format(listResults.get(position).getDate()));
		}
		return convertView;
	}

	/**
	 * Tests are substring checks and the first match wins, so a name containing several keys gets
	 * the logo of the earliest test. When nothing matches, the blank bitmap is shown, so a
	 * recycled row keeps no earlier logo. comp must not be null.
	 */
	private void setCompetition(final ImageView imgCompetition,
			final String comp) {
		if (comp.contains("Ligue 1")) {
			imgCompetition.setImageBitmap(logoLigue1);
		} else if (comp.contains("Ligue des Champions")) {
			imgCompetition.setImageBitmap(logoChampionsLeague);
		} else if (comp.contains("Europa League")) {
			imgCompetition.setImageBitmap(logoEuropaLeague);
		} else if (comp.contains("Coupe de France")) {
			imgCompetition.setImageBitmap(logoCoupeDeFrance);
		} else if (comp.contains("Coupe de la Ligue")) {
			imgCompetition.setImageBitmap(logoCoupedeLaLigue);
		}else if (comp.contains("Amical")) {
			imgCompetition.setImageBitmap(logoFriendly);
		}else if (comp.contains("Premier League")) {
			imgCompetition.setImageBitmap(logoPremierLeague);
		}else if (comp.contains("FA Cup")) {
			imgCompetition.setImageBitmap(logoFACup);
		}else if (comp.contains("Carling Cup")) {
			imgCompetition.setImageBitmap(logoCarlingCup);
		}else if (comp.contains("Liga")) {
			imgCompetition.setImageBitmap(logoLiga);
		}else if (comp.contains("Copa del Rey")) {
			imgCompetition.setImageBitmap(logoCopaDelRey);
		}else if (comp.contains("Serie A")) {
			imgCompetition.setImageBitmap(logoSerieA);
		}else if (comp.contains("Copa Italia")) {
			imgCompetition.setImageBitmap(logoCopaItalia);
		}else if (comp.contains("Bundesliga")) {
			imgCompetition.setImageBitmap(logoBundesliga);
		}else {
			imgCompetition.setImageBitmap(blank);
		}
	}

	/**
	 * Caches one row's child views so rebinding a recycled row needs no lookups.
	 */
	static class ViewHolder {
		TextView clubHome;
		TextView clubAway;
		ImageView competition;
		TextView score;
		TextView date;

	}

}
