/*
 * Shows a grid of video entries, keeping only paths whose files exist when updateList runs, and
 * draws every entry as the same video icon inside a CheckableLayout. Selection is tracked apart
 * from the list in a map from grid position to a string value; setNewSelection, removeSelection
 * and clearSelection each trigger a redraw. A position counts as checked only when its stored
 * value is non-empty. The getImage helper loads a downscaled bitmap from a file into an ImageView.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sellador.android.R;
import com.sellador.android.ui.CheckableLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MoveOutVideoAdapter extends BaseAdapter {
	private static final String TAG = MoveOutVideoAdapter.class.getSimpleName();
	private List<String> list;
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Keys are positions in the filtered list; updateList does not clear this map.
	 */
	private HashMap<Integer, String> mSelection = new HashMap<Integer, String>();

	public MoveOutVideoAdapter(Context context, List<String> videoPaths) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		updateList(videoPaths);
	}

	/**
	 * Builds a fresh list, so null or empty input gives an empty grid; it does not notify the
	 * view, so a caller replacing the list afterwards must call notifyDataSetChanged.
	 */
	public void updateList(List<String> videoPaths) {
		list = new ArrayList<String>();
		if (videoPaths != null && videoPaths.size() > 0) {
			for (String path : videoPaths) {
				try {
					File file = new File(path);
					// Missing files are dropped, so positions index the filtered list: with inputs
					// a, b, c where b is missing, position 1 is c.
					if (file.exists()) {
						list.add(path);
					}
				} catch (Exception e) {
					Log.e(TAG, "MoveOutGalleryAdapter() :: " + e.toString());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public String getItem(int position) {
		return list == null ? null : list.get(position);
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

	public void clearSelection() {
		// Replaces the map instead of clearing it, so a map obtained earlier from getSelection
		// keeps its old entries.
		mSelection = new HashMap<Integer, String>();
		notifyDataSetChanged();
	}

	public HashMap<Integer, String> getSelection() {
		// Returns the live map, and getCurrentCheckedPosition returns its live key set, so changes
		// made through them affect the adapter.
		return mSelection;
	}

	public void setNewSelection(int position, String value) {
		mSelection.put(position, value);
		notifyDataSetChanged();
	}

	public boolean isPositionChecked(int position) {
		String item = mSelection.get(position);
		// A position stored with an empty string stays a key in getCurrentCheckedPosition but
		// reads as unchecked here.
		return item != null && item.length() > 0;
	}

	public Set<Integer> getCurrentCheckedPosition() {
		return mSelection.keySet();
	}

	public void removeSelection(int position) {
		mSelection.remove(position);
		notifyDataSetChanged();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckableLayout layout;
		ImageView imageView;
		// A new cell wraps the inflated ImageView in a CheckableLayout; a recycled cell is that
		// layout, so its first child is the image.
		if (convertView == null) {
			imageView = (ImageView) inflater.inflate(
					R.layout.move_out_gallery_grid_item, parent, false);
			layout = new CheckableLayout(mContext);
			layout.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(imageView);
		} else {
			layout = (CheckableLayout) convertView;
			imageView = (ImageView) layout.getChildAt(0);
		}

		// The icon is the same for every cell regardless of which path sits at this position.
		imageView.setImageResource(R.drawable.icn_video_enable);

		return layout;
	}

	/**
	 * Reads only the image bounds first, then decodes with a sample size of the smaller of
	 * width/200 and height/200: a 1600x1200 file gives min(8, 6) = 6. Images under 200 pixels in
	 * either side give 0, which BitmapFactory treats as 1.
	 */
	@SuppressWarnings("deprecation")
	private void getImage(ImageView imageView, File imagePath) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath.getAbsolutePath(), bmOptions);
		int thumnailWidth = bmOptions.outWidth;
		int thumnailHeight = bmOptions.outHeight;
		int targetW = 200;
		int targetH = 200;
		int scaleFactor = Math.min(thumnailWidth / targetW, thumnailHeight
				/ targetH);

		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		imageView.setImageBitmap(BitmapFactory.decodeFile(
				imagePath.getAbsolutePath(), bmOptions));
	}
}
