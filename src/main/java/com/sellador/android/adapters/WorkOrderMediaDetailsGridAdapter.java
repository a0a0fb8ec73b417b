/*
 * Shows a work order's media as a thumbnail grid and tracks which grid positions are selected.
 * getView loads a picture from its local file or its remote path, or a fixed icon for video and
 * voice. A checkbox appears on selected items that have a local file. add files new media into the
 * current work order held by the application, not into the grid's list. The selection map is keyed
 * by position and is separate from the list, so callers must keep both in step when items move.
 */
package com.sellador.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.enums.MediaState;
import com.sellador.android.enums.MediaType;
import com.sellador.android.enums.WorkOrderState;
import com.sellador.android.model.workorder.Audio;
import com.sellador.android.model.workorder.Image;
import com.sellador.android.model.workorder.Media;
import com.sellador.android.model.workorder.Video;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class WorkOrderMediaDetailsGridAdapter extends BaseAdapter {

    private List<Media> list;
    private YottaApplication app;
    private LayoutInflater inflater;

    /**
     * Maps a grid position to the selected item; the positions are not updated when the list
     * changes.
     */
    private HashMap<Integer, Media> mSelection = new HashMap<Integer,  Media>();

    /**
     * The list is kept by reference and cast without checks, so its elements must really be Media;
     * a wrong element only fails when it is read as Media.
     */
    public <T> WorkOrderMediaDetailsGridAdapter(Activity act, List<T> media) {

        Context ctx = act.getApplicationContext();
        app = (YottaApplication) act.getApplication();
        inflater = (LayoutInflater) ctx.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        list = (List<Media>) media;
    }

    /**
     * Marks the current work order EDITED unless it is NEW, then adds the media to the before or
     * after bucket for its type. Media with any other state or type is not stored, although the
     * grid is still refreshed. The casts need the object to be an Image, Video or Audio for the
     * matching type. The grid list itself is not changed here.
     */
    public void add(Media media) {

        if (app.getCurrentWorkOrder().state != WorkOrderState.NEW) {
            app.getCurrentWorkOrder().state = WorkOrderState.EDITED;
        }

        if (media.type == MediaType.PICTURE) {
            if (media.state == MediaState.BEFORE) {
                app.getCurrentWorkOrder().media.images.beforeImages.add((Image) media);
            } else if (media.state == MediaState.AFTER) {
                app.getCurrentWorkOrder().media.images.afterImages.add((Image) media);
            }
        } else if (media.type == MediaType.VIDEO) {
            if (media.state == MediaState.BEFORE) {
                app.getCurrentWorkOrder().media.videos.beforeVideos.add((Video) media);
            } else if (media.state == MediaState.AFTER) {
                app.getCurrentWorkOrder().media.videos.afterVideos.add((Video) media);
            }
        } else if (media.type == MediaType.VOICE) {
            if (media.state == MediaState.BEFORE) {
                app.getCurrentWorkOrder().media.audios.beforeAudios.add((Audio) media);
            } else if (media.state == MediaState.AFTER) {
                app.getCurrentWorkOrder().media.audios.afterAudios.add((Audio) media);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Media getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the live list, so changes made by callers affect the grid directly.
     */
    public List<Media> getList() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.work_order_media_detail_grid_item, parent, false);
        }

        final ImageView img = (ImageView)convertView.findViewById(R.id.media_thumbnail);
        CheckBox cb = (CheckBox)convertView.findViewById(R.id.media_thumbnail_selected);

        Media media = getItem(position);

        // A type that is none of the three leaves a recycled thumbnail as it was.
        if (media.type == MediaType.PICTURE) {
            loadPicture(media, img);
        } else if (media.type == MediaType.VIDEO) {
            loadVideo( img);
        } else if (media.type == MediaType.VOICE) {
            loadVoice(img);
        }

        // A selected item shows a ticked checkbox that cannot be toggled; an unselected item has
        // the checkbox hidden and unticked.
        if (isPositionChecked(position)) {
            cb.setChecked(true);
            cb.setEnabled(false);
            cb.setVisibility(View.VISIBLE);

        } else {
            cb.setChecked(false);
            cb.setEnabled(true);
            cb.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void loadVoice(ImageView imageView) {
        Picasso.get()
                .load(R.drawable.icn_voice_enable)
                .fit()
                .into(imageView);
    }

    private void loadVideo( ImageView imageView) {
            Picasso.get()
                    .load(R.drawable.icn_video_enable)
                    .fit()
                    .into(imageView);
    }

    /**
     * With no local path, the image is loaded from awsPath. With a local path, it is loaded only
     * when the file exists; otherwise nothing is requested and the view keeps whatever it showed
     * before. NO_CACHE makes Picasso skip its memory cache for these loads.
     */
    private void loadPicture(Media media, ImageView imageView) {
            if (TextUtils.isEmpty(media.localPath)) {
                Picasso.get()
                        .load(media.awsPath)
                        .fit()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_loading)
                        .into(imageView);

            } else {
                File file = new File(media.localPath);
                if (file.exists()) {
                    Picasso.get()
                            .load(file)
                            .fit()
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .placeholder(R.drawable.ic_loading)
                            .into(imageView);

                }
            }

    }

    /**
     * Replaces the map rather than clearing it, so a map got earlier from getSelection keeps its
     * old entries.
     */
    public void clearSelection() {
        mSelection = new HashMap<Integer,Media>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, Media> getSelection() {
        return mSelection;
    }


    /**
     * Adds or replaces the entry for this position, so selecting the same position twice keeps
     * only the latest item.
     */
    public void setNewSelection(int position, Media item) {
        mSelection.put(position, item);
        notifyDataSetChanged();
    }

    /**
     * A position counts as checked only if it is selected and its item has a non-empty localPath,
     * so selected remote-only media shows no tick.
     */
    private boolean isPositionChecked(int position) {
        Media item = mSelection.get(position);
        return item != null && !TextUtils.isEmpty(item.localPath);
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }
}
