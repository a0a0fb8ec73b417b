/*
 * Feeds a caller-owned list of move-out room types into a ListView, one row per area showing its
 * description and a tick icon that is visible only when every attribute of that area has a
 * non-negative state. One row at a time can be highlighted through setSelectedPosition, which
 * recolors it and swaps in a white tick while all other rows get the default white look. The list
 * is held by reference, so after the caller changes it, refreshList must be called for the rows to
 * be redrawn.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sellador.android.R;
import com.sellador.android.fragments.MoveOutInspectionFragment;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;

import java.util.List;

public class MoveOutUnitAreaListAdapter extends BaseAdapter {

	private List<MoveOutRoomType> items;

	private Context mContext;
	private LayoutInflater inflater;
	private MoveOutInspectionFragment fragment;
	/**
	 * -1 matches no row, so nothing is highlighted until setSelectedPosition is called.
	 */
	private int selectedPos = -1;

	public MoveOutUnitAreaListAdapter(Context context,
			List<MoveOutRoomType> areas,
			MoveOutInspectionFragment moveOutInspectionFragment) {
		this.mContext = context;
		this.items = areas;
		// getView inflates through this inflater, so a non-null context is needed before any row
		// is drawn.
		if (context != null)
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.fragment = moveOutInspectionFragment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public MoveOutRoomType getItem(int position) {
		return items.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Completion is recomputed on every bind, so a changed attribute state shows up on the
		// next redraw.
		boolean isCompleted = isAreaCompleted(getItem(position));
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.move_out_unit_area_item,
					parent, false);
		}
		MoveOutRoomType area = getItem(position);
		TextView areaName = (TextView) convertView
				.findViewById(R.id.move_out_area_name_txt);
		ImageView status = (ImageView) convertView
				.findViewById(R.id.mo_unit_area_complete_status);
		areaName.setText(area.description);
		if (isCompleted) {
			status.setVisibility(View.VISIBLE);
		} else {
			status.setVisibility(View.INVISIBLE);
		}

		// Both branches set background, text color and tick image, because a recycled row may
		// still carry the previous row's highlight.
		if (selectedPos == position) {
			convertView.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.yotta_default_text_color));
			areaName.setTextColor(ContextCompat
					.getColor(mContext, R.color.White));
			status.setImageResource(R.drawable.tick_mark_white);

		} else {
			convertView.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.White));
			areaName.setTextColor(ContextCompat.getColor(mContext,
					R.color.title_text_color));
			status.setImageResource(R.drawable.tick_mark);
		}

		return convertView;
	}

	public void refreshList() {
		notifyDataSetChanged();
	}

	/**
	 * An area with no attributes counts as completed because the loop never runs; with states 1, 0
	 * and -1 the result is false because -1 is below zero.
	 */
	private boolean isAreaCompleted(MoveOutRoomType area) {
		boolean isCompleted = true;
		for (MoveOutRoomTypeAttributes attribute : area.attributes) {
			if (attribute.state < 0) {
				isCompleted = false;
			}
		}
		return isCompleted;
	}

	/**
	 * Redraws all rows, so the previously highlighted row goes back to the default colors.
	 */
	public void setSelectedPosition(int position) {
		selectedPos = position;
		notifyDataSetChanged();
	}
}
