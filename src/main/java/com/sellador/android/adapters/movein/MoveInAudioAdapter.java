/*
 * Shows audio clips as a grid of identical voice icons, one cell per path in the supplied list,
 * and tracks which cells the user has selected. The selection is a map from grid position to path.
 * Callers add, remove or clear entries, and each change calls notifyDataSetChanged so the grid
 * redraws. Each cell wraps the inflated image in a CheckableLayout so the grid can mark it
 * checked.
 */
package com.sellador.android.adapters.movein;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sellador.android.R;
import com.sellador.android.ui.CheckableLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class  MoveInAudioAdapter extends BaseAdapter {
    private static final String TAG = MoveInAudioAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Context mContext;
    private List<String> list;

    /**
     * Keyed by position rather than by path, so an entry refers to the list order at the time it
     * was stored.
     */
    private HashMap<Integer, String> mSelection = new HashMap<>();

    public MoveInAudioAdapter(Context context, List<String> paths) {
        super();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        list = paths;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, giving zero cells.
        return (list == null) ? 0 : list.size();
    }

    @Override
    public String getItem(int position) {
        return (list == null) ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clearSelection() {
        // Replaces the map instead of clearing it, so a map returned earlier by getSelection keeps
        // its old entries.
        mSelection = new HashMap<>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, String> getSelection() {
        return mSelection;
    }

    public void setNewSelection(int position, String path) {
        mSelection.put(position, path);
        notifyDataSetChanged();
    }

    /**
     * A position counts as checked only if its stored path is non-null and non-empty, so a stored
     * empty string reads as unchecked.
     */
    public boolean isPositionChecked(int position) {
        String value = mSelection.get(position);
        if (value != null && value.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView picture;
        CheckableLayout layout;

        // A new cell puts the image inside a fresh CheckableLayout. A recycled cell is cast back
        // to that same structure, with the image as its first child.
        if (convertView == null) {
            picture = (ImageView) inflater.inflate(
                    R.layout.move_out_gallery_grid_item, parent, false);
            layout = new CheckableLayout(mContext);
            layout.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(picture);
        } else {
            layout = (CheckableLayout) convertView;
            picture = (ImageView) layout.getChildAt(0);
        }
		picture.setImageResource(R.drawable.icn_voice_enable);
        return layout;
    }
}
