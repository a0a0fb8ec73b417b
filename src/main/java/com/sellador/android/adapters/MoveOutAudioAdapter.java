/*
 * Backs a grid of recorded audio entries, each held as a file path, with a multi-selection keyed
 * by grid position. The list starts as the caller's list and is swapped by updateList for a new
 * one holding only the paths whose file exists. Selection lives in mSelection, apart from the
 * list, and every change to it calls notifyDataSetChanged so the checked states are drawn again.
 * Each cell is the same voice icon wrapped in a CheckableLayout.
 */
package com.sellador.android.adapters;

import android.content.Context;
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

public class MoveOutAudioAdapter extends BaseAdapter {
    private static final String TAG = MoveOutAudioAdapter.class.getSimpleName();

    private List<String> list;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Maps grid position to the selected path; a position counts as checked only when it has a
     * stored path that is non-empty.
     */
    private HashMap<Integer, String> mSelection = new HashMap<Integer, String>();

    public MoveOutAudioAdapter(Context context, List<String> arrayList) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.list = arrayList;
    }

    /**
     * Builds a fresh list instead of editing the current one, so the list given to the constructor
     * is left as it was. A null or empty argument leaves the adapter with no entries. Nothing here
     * calls notifyDataSetChanged, so the grid shows the new list only after the next notify.
     */
    public void updateList(List<String> paths) {
        this.list = new ArrayList<String>();
        if (paths != null && paths.size() > 0) {
            for (String path : paths) {
                try {
                    final File imageFile = new File(path);
                    if (imageFile.exists()) {
                        this.list.add(path);
                    }
                } catch (Exception exc) {
                    Log.e(TAG, "MoveOutGalleryAdapter() :: " + exc.toString());
                }
            }
        }
    }

    @Override
    public int getCount() {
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
        // A new map is made rather than clearing the old one, so a key set taken earlier from
        // getCurrentCheckedPosition keeps the old positions.
        mSelection = new HashMap<Integer, String>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, String> getSelection() {
        return mSelection;
    }

    public void setNewSelection(int position, String path) {
        mSelection.put(position, path);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        final String result = mSelection.get(position);
        return result != null && result.length() > 0;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // The returned key set is a live view of the current map, so later setNewSelection and
        // removeSelection calls show through it.
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imageView;
        CheckableLayout layout;

        if (convertView == null) {
            imageView = (ImageView) inflater.inflate(R.layout.move_out_gallery_grid_item, parent, false);
            // Now we need to set the AbsListView.LayoutParams manually
            layout = new CheckableLayout(mContext);
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            layout.addView(imageView);

        } else {
            // A recycled view is always a CheckableLayout built in the branch above, with the
            // ImageView as its only child, so child 0 is that ImageView.
            layout = (CheckableLayout) convertView;
            imageView = (ImageView) layout.getChildAt(0);
        }
        // The cell does not depend on position: every entry shows the same icon, and which file it
        // stands for is found through getItem.
        imageView.setImageResource(R.drawable.icn_voice_enable);

        return layout;
    }
}
