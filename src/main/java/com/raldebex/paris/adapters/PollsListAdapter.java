/*
 * Binds the polls in the static UpdatePolls.listPoll to rows, reading the list afresh on every
 * call, so the rows follow whatever list it holds at the next redraw. Each row shows the title
 * with its comment count, then the author and date, then the three vote counts with their labels.
 */
package com.raldebex.paris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.models.Poll;
import com.raldebex.paris.service.UpdatePolls;
import com.raldebex.paris.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows the polls of the shared UpdatePolls.listPoll: title with its comment count in brackets,
 * "user - date" and the three vote counts.
 */
public class PollsListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private final SimpleDateFormat simpleDateFormat;
	private final String like;
	private final String dontCare;
	private final String dislike;

	public PollsListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Uses Spanish day and month names when the app language is esp, and the default locale
		// otherwise.
		simpleDateFormat = Util.getLanguage(context).equals("esp") ? new SimpleDateFormat("E d MMM HH:mm", new Locale("es", "ES"))
				: new SimpleDateFormat("E d MMM HH:mm");
		// The vote labels are read from resources once, so they keep the language the adapter was
		// built in.
		like = context.getResources().getString(R.string.poll_ILike);
		dontCare = context.getResources().getString(R.string.poll_IDontCare);
		dislike = context.getResources().getString(R.string.poll_IDontLike);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the unchecked getItem and getView are not reached.
		return UpdatePolls.listPoll == null ? 0 : UpdatePolls.listPoll.size();
	}

	@Override
	public Object getItem(int position) {
		return UpdatePolls.listPoll.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A recycled row keeps its three TextViews in its tag, so only new rows are inflated and
		// searched.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_poll, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.list_poll_title);
			holder.info = (TextView) convertView.findViewById(R.id.list_poll_info);
			holder.votes = (TextView) convertView.findViewById(R.id.list_poll_votes);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Poll poll = UpdatePolls.listPoll.get(position);
		// A poll titled Derby with 3 comments shows as Derby (3).
		holder.title.setText(poll.getTitle() + " (" + poll.getNbComments() + ")");
		holder.info.setText(poll.getUser() + " - " + simpleDateFormat.format(poll.getDate()));
		// Each label is followed by a colon and its count, and the groups are three spaces apart:
		// counts 10, 2 and 4 give like-label: 10, then dontcare-label: 2, then dislike-label: 4,
		// in that order.
		holder.votes.setText(like + ": " + poll.getILikeNum() + "   " + dontCare + ": " + poll.getIDontcareNum()
				+ "   " + dislike + ": " + poll.getIDislikeNum());
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView info;
		TextView votes;
	}
}
