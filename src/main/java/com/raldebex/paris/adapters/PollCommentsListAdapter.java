/*
 * Binds the comments of whichever poll UpdatePollComments.currentPollId names. It looks that list
 * up in UpdatePollComments.hm on every call instead of holding it, so changing the id or the map
 * changes the rows at the next redraw without a new adapter.
 */
package com.raldebex.paris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.models.Comment;
import com.raldebex.paris.service.UpdatePollComments;
import com.raldebex.paris.utils.Util;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Shows the comments of the current poll (UpdatePollComments.hm at currentPollId): "user - date",
 * the message and its link when there is one.
 */
public class PollCommentsListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private final SimpleDateFormat simpleDateFormat;

	public PollCommentsListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Uses Spanish day and month names when the app language is esp, and the default locale
		// otherwise: short weekday, day, short month, hours and minutes.
		simpleDateFormat = Util.getLanguage(context).equals("esp") ? new SimpleDateFormat("E d MMM HH:mm", new Locale("es", "ES"))
				: new SimpleDateFormat("E d MMM HH:mm");
	}

	/**
	 * Returns null when the map is not loaded yet or has no entry for the current poll id.
	 */
	private List<Comment> getList() {
		return UpdatePollComments.hm == null ? null : UpdatePollComments.hm.get(UpdatePollComments.currentPollId);
	}

	@Override
	public int getCount() {
		// Both null cases give zero rows. The second lookup returns the same list unless the
		// shared id or map changes in between.
		return getList() == null ? 0 : getList().size();
	}

	@Override
	public Object getItem(int position) {
		return getList().get(position);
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
			convertView = mInflater.inflate(R.layout.item_list_poll_comment, null);
			holder = new ViewHolder();
			holder.info = (TextView) convertView.findViewById(R.id.list_comment_info);
			holder.message = (TextView) convertView.findViewById(R.id.list_comment_message);
			holder.link = (TextView) convertView.findViewById(R.id.list_comment_link);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Comment comment = getList().get(position);
		holder.info.setText(comment.getUser() + " - " + simpleDateFormat.format(comment.getDate()));
		holder.message.setText(comment.getMessage());
		holder.link.setText(comment.getLink());
		// The link line is removed from the layout when the comment has no link.
		holder.link.setVisibility(comment.getLink() == null ? View.GONE : View.VISIBLE);
		return convertView;
	}

	static class ViewHolder {
		TextView info;
		TextView message;
		TextView link;
	}
}
