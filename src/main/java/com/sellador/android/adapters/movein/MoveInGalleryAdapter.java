/*
 * Shows a grid of image attachments that exist either as local files or as remote URLs, and tracks
 * which grid positions the user has selected. updateList filters the incoming attachments. getView
 * recycles a CheckableLayout cell and hands its image view to loadPicture, which loads through
 * Picasso from the URL when one is set and from the local file otherwise. The selection map ties
 * grid positions to attachments, and each change to it calls notifyDataSetChanged so the grid
 * redraws.
 */
package com.sellador.android.adapters.movein;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.sellador.android.R;
import com.sellador.android.model.ImageAttachments;
import com.sellador.android.ui.CheckableLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MoveInGalleryAdapter extends BaseAdapter {
    private static final String TAG = MoveInGalleryAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Context mContext;
    private List<ImageAttachments> list;

    /**
     * Position keys index the filtered list, not the list passed to the constructor or to
     * updateList.
     */
    private HashMap<Integer, ImageAttachments> mSelection = new HashMap<>();

    public MoveInGalleryAdapter(Context context, List<ImageAttachments> attachments) {
        super();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        updateList(attachments);
    }

    /**
     * Rebuilds the list from scratch. An attachment is kept only if its local path names a file
     * that exists or, when the path is null, it has a remote URL. For example, take three
     * attachments: one with a missing local file, one with only a URL, and one with both path and
     * URL null. Only the URL-only attachment survives. This method does not call
     * notifyDataSetChanged itself.
     */
    public void updateList(List<ImageAttachments> attachments) {
        list = new ArrayList<>();
        if (attachments != null && attachments.size() > 0) {
            for (ImageAttachments mediaFile : attachments) {
                String mediaPath = mediaFile.attributeImagePath;
                try {
                    // A non-null path is checked on disk even when a URL is also set, so such an
                    // attachment is dropped if its file is gone.
                    if (mediaPath != null) {
                        File pic = new File(mediaPath);
                        if (pic.exists()) {
                            list.add(mediaFile);
                        }
                    } else if (mediaFile.awsImageUrl != null) {
                        list.add(mediaFile);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "MoveInGalleryAdapter() :: " +
                            e.toString());
                }
            }
        }
    }

    @Override
    public int getCount() {
        return (list == null) ? 0 : list.size();
    }

    @Override
    public ImageAttachments getItem(int position) {
        return (list == null) ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clearSelection() {
        // Replaces rather than clears the map, so a map handed out earlier by getSelection is left
        // untouched.
        mSelection = new HashMap<>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, ImageAttachments> getSelection() {
        return mSelection;
    }

    public void setNewSelection(int position, ImageAttachments attachment) {
        mSelection.put(position, attachment);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        ImageAttachments attachment = mSelection.get(position);
        // Checked means the stored attachment has a non-empty local image path or remote URL, as
        // updateList keeps entries with only a URL.
        if (attachment != null && (!TextUtils.isEmpty(attachment.attributeImagePath) || !TextUtils.isEmpty(attachment.awsImageUrl))) {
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

        // A recycled cell is cast back to CheckableLayout, with the image at child 0, matching how
        // new cells are built here.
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
        loadPicture(getItem(position), picture);
        return layout;
    }

    /**
     * Decodes a local file scaled toward about 200 pixels. The first pass reads only the bounds.
     * inSampleSize is then the smaller of width/200 and height/200. For a 1600 by 1200 image that
     * is min(8, 6) = 6. BitmapFactory rounds this down to a power of two, 4, giving about 400 by
     * 300. A result below 1 is treated as 1.
     */
    private void getImage(final ImageView image, final File imgFile) {
        BitmapFactory.Options checkOption = new BitmapFactory.Options();
        checkOption.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgFile.getAbsolutePath(), checkOption);

        int imageWidth = checkOption.outWidth;
        int imageHeight = checkOption.outHeight;
        int sampleFactor = Math.min(imageWidth / 200, imageHeight / 200);
        checkOption.inJustDecodeBounds = false;
        checkOption.inSampleSize = sampleFactor;
        checkOption.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), checkOption);
        image.setImageBitmap(bitmap);
    }

    private void loadPicture(ImageAttachments attachment, final ImageView image) {
        // A remote URL takes precedence over a local path. fit() sizes the image to the view, and
        // NO_CACHE makes Picasso skip the memory cache lookup. If neither source is set, or the
        // local file does not exist, the image view is not touched.
        if (!TextUtils.isEmpty(attachment.awsImageUrl)) {
            Picasso.get()
                    .load(attachment.awsImageUrl)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_loading)
                    .into(image);
        } else if (!TextUtils.isEmpty(attachment.attributeImagePath)) {
            File picFile = new File(attachment.attributeImagePath);
            if (picFile.exists()) {
                Picasso.get()
                        .load(picFile)
                        .fit()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_loading)
                        .into(image);
            }
        }
    }

    /**
     * Crops a bitmap to its centred square, whose side is the shorter dimension. For 400 by 300
     * the side is 300, x is (400-300)/2 = 50 and y is 0. The source is recycled only when
     * createBitmap returned a new bitmap. key() gives Picasso a fixed identifier for this
     * transformation.
     */
    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square()";
        }
    }
}
