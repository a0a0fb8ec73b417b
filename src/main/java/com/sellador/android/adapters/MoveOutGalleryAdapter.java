/*
 * Backs a grid of image attachments with a multi-selection keyed by grid position, in the same
 * shape as the audio grid but drawing each picture. updateList filters the attachments down to
 * those whose local image file exists. getView wraps each ImageView in a CheckableLayout and
 * passes it to loadPicture, which loads through Picasso from the remote URL when one is set and
 * otherwise from the local path. Selection is kept in mSelection apart from the list, and each
 * change to it calls notifyDataSetChanged.
 */
package com.sellador.android.adapters;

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
import com.sellador.android.R;
import com.sellador.android.model.ImageAttachments;
import com.sellador.android.ui.CheckableLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MoveOutGalleryAdapter extends BaseAdapter {
    private static final String TAG = MoveOutGalleryAdapter.class.getSimpleName();

    private List<ImageAttachments> list;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Position to selected attachment; a position counts as checked only when its attachment is
     * present and has a non-empty attributeImagePath.
     */
    private HashMap<Integer, ImageAttachments> mSelection = new HashMap<Integer, ImageAttachments>();

    public MoveOutGalleryAdapter(Context context, List<ImageAttachments> arrayList) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.list = arrayList;
    }

    public void updateList(List<ImageAttachments> imageList) {
        // An attachment is kept only when attributeImagePath names an existing file, so one with
        // only a remote URL is left out here even though loadPicture could show it. A null path
        // makes the File constructor throw; that is caught and logged and the entry is skipped.
        this.list = new ArrayList<ImageAttachments>();
        if (imageList != null && imageList.size() > 0) {
            for (ImageAttachments attachment : imageList) {
                String imagePath = attachment.attributeImagePath;
                try {
                    final File imageFile = new File(imagePath);
                    if (imageFile.exists()) {
                        this.list.add(attachment);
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
    public ImageAttachments getItem(int position) {
        return (list == null) ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clearSelection() {
        // A new map is made, so a key set taken earlier from getCurrentCheckedPosition still holds
        // the old positions.
        mSelection = new HashMap<Integer, ImageAttachments>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, ImageAttachments> getSelection() {
        return mSelection;
    }

    public void setNewSelection(int position, ImageAttachments value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        final ImageAttachments result = mSelection.get(position);
        return result != null && result.attributeImagePath.length() > 0;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // The key set is a live view of the current map and follows later selection changes.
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
            // A recycled view is always a CheckableLayout built above with the ImageView as child
            // 0.
            layout = (CheckableLayout) convertView;
            imageView = (ImageView) layout.getChildAt(0);
        }
        // Picasso loads asynchronously and drops an earlier request made for the same ImageView,
        // so a recycled cell is not later filled with the picture of the row it used to show.
        loadPicture(getItem(position), imageView);

        return layout;
    }

    private void getImage(ImageView imageView, File imageFile) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmOptions);
        // Get the dimensions of the bitmap
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        int scaleFactor = Math.min(photoW / 200, photoH / 200);
        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap resizedBmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmOptions);
        imageView.setImageBitmap(resizedBmp);
    }

    private void loadPicture(ImageAttachments attachment, ImageView imageView) {
        // The remote URL takes precedence when both sources are set. fit() scales the image to the
        // ImageView's measured size, NO_CACHE skips reading and writing Picasso's memory cache,
        // and the loading drawable shows until the image arrives. When neither source is usable,
        // no request is made.
        if(!TextUtils.isEmpty(attachment.awsImageUrl)) {
            Picasso.get().load(attachment.awsImageUrl).fit().memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.ic_loading).into(imageView);
        }else if (!TextUtils.isEmpty(attachment.attributeImagePath)) {
            File photoFile = new File(attachment.attributeImagePath);
            if (photoFile.exists()) {
                Picasso.get().load(photoFile).fit().memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.ic_loading).into(imageView);
            }
        }
    }
}
