/*
 * Displays the league table held in the shared static UpdateTable.listTable, one ranked row per
 * club. The constructor resolves theme attributes once into two three-stop gradients and a text
 * colour. getView paints rows alternately with those gradients and highlights the club whose id is
 * 788 in Constants.CLUB_COLOR. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.raldebex.paris.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.constants.Constants;
import com.raldebex.paris.service.UpdateTable;

public class TableListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Left, centre and right gradient colours. getView applies them to positions 0, 2, 4 and so
	 * on, which are the first, third and fifth rows counted from one.
	 */
	private int[] colorsOdd;
	/**
	 * The same three stops for positions 1, 3, 5 and so on.
	 */
	private int[] colorsEven;
	private int colorText;

	public TableListAdapter(Context context) {

		mInflater = LayoutInflater.from(context);

		TypedValue tvLeft = new TypedValue();
		// With true, resolveAttribute follows references, so resourceId points at the colour
		// resource the theme names; each one is turned into an int colour below.
		context.getTheme().resolveAttribute(R.attr.listItemTableOddLeft, tvLeft, true);
		TypedValue tvCenter = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.listItemTableOddCenter, tvCenter, true);
		TypedValue tvRight = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.listItemTableOddRight, tvRight, true);
		TypedValue tvLeftEven = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.listItemTableEvenLeft, tvLeftEven, true);
		TypedValue tvCenterEven = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.listItemTableEvenCenter, tvCenterEven, true);
		TypedValue tvRightEven = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.listItemTableEvenRight, tvRightEven, true);
		colorsOdd = new int[] {context.getResources().getColor(tvLeft.resourceId),
				context.getResources().getColor(tvCenter.resourceId), context.getResources().getColor(tvRight.resourceId)};
		colorsEven = new int[] {context.getResources().getColor(tvLeftEven.resourceId),
				context.getResources().getColor(tvCenterEven.resourceId), context.getResources().getColor(tvRightEven.resourceId)};

		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.listTableTextColor, tv, true);
		// Default colour for the name and points text of every club except the highlighted one.
		colorText = context.getResources().getColor(tv.resourceId);
	}

	@Override
	public int getCount() {

		return UpdateTable.listTable == null ? 0 : UpdateTable.listTable.size();
	}

	@Override
	public Object getItem(int position) {
		return UpdateTable.listTable.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_rank, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.pts = (TextView) convertView.findViewById(R.id.item_pts);
			holder.played = (TextView) convertView.findViewById(R.id.item_j);
			holder.diff = (TextView) convertView.findViewById(R.id.item_diff);
			holder.g = (TextView) convertView.findViewById(R.id.item_g);
			holder.n = (TextView) convertView.findViewById(R.id.item_n);
			holder.d = (TextView) convertView.findViewById(R.id.item_d);
			holder.gp = (TextView) convertView.findViewById(R.id.item_gp);
			holder.gc = (TextView) convertView.findViewById(R.id.item_gc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (UpdateTable.listTable.size() >= position) {
			// Rank and name are joined as "3. Name" for a club ranked third.
			holder.name.setText(UpdateTable.listTable.get(position).getRang() + ". " + UpdateTable.listTable.get(position).getNom());
			holder.pts.setText(String.valueOf(UpdateTable.listTable.get(position).getPts()));
			holder.played.setText(String.valueOf(UpdateTable.listTable.get(position).getJ()));
			// Only a positive difference gets a sign added: 5 shows "+5", 0 shows "0", and -3
			// keeps its own "-3".
			holder.diff.setText(UpdateTable.listTable.get(position).getDiff() > 0 ? "+" + 
					String.valueOf(UpdateTable.listTable.get(position).getDiff()) : String.valueOf(UpdateTable.listTable.get(position).getDiff()));
			// When the layout has no view for g, the five extra fields are left unset. Only g is
			// checked, so the other four must be present whenever g is.
			if (holder.g != null) {
				holder.g.setText(String.valueOf(UpdateTable.listTable.get(position).getG()));
				holder.n.setText(String.valueOf(UpdateTable.listTable.get(position).getN()));
				holder.d.setText(String.valueOf(UpdateTable.listTable.get(position).getP()));
				holder.gp.setText(String.valueOf(UpdateTable.listTable.get(position).getBm()));
				holder.gc.setText(String.valueOf(UpdateTable.listTable.get(position).getBe()));
			}
			// A new GradientDrawable is built at each bind, so a recycled row always gets the
			// background that matches its new position.
			convertView.setBackgroundDrawable(position % 2 == 0 ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorsOdd) : 
				new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorsEven));
			
			// Both branches set a colour, so a recycled row that showed the highlighted club
			// returns to colorText.
			holder.name.setTextColor(788 == UpdateTable.listTable.get(position).getIdClub() ? Constants.CLUB_COLOR:colorText);
			holder.pts.setTextColor(788 == UpdateTable.listTable.get(position).getIdClub() ? Constants.CLUB_COLOR:colorText);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView pts;
		TextView played;
		TextView diff;
		TextView g;
		TextView n;
		TextView d;
		TextView gp;
		TextView gc;
	}

}
