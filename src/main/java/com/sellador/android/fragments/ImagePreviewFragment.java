/*
 * Shows one zoomable image, either a local file or a remote URL, cropped to its centred square.
 * The path comes from the arguments that create sets, and any path not starting with "http" counts
 * as local. The image is loaded when the view is built and again on every resume, skipping
 * Picasso's memory cache. Local images get a menu item that opens the editor on the same file.
 */
package com.sellador.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.sellador.android.R;
import com.sellador.android.activities.ImageEditActivity;
import com.sellador.android.utils.YLog;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class ImagePreviewFragment extends BaseFragment {
    public static final String ARG_IMAGE_PATH = "page";
    private static final String TAG = ImagePreviewFragment.class.getSimpleName();
    private String mImagePath;
    private PhotoView rootView;
    /**
     * Stays false when the path is null, so a null path is treated as remote.
     */
    private boolean isLocal;

    /**
     * Despite the "page" key, the argument holds the image path or URL.
     */
    public static ImagePreviewFragment create(String imagePath) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is expected to be non-null, as it is for fragments built through create.
        mImagePath = getArguments().getString(ARG_IMAGE_PATH);
        if (mImagePath != null)
            isLocal = !mImagePath.startsWith("http");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading again on every resume, without the memory cache, shows a file the editor changed
        // while this screen was hidden.
        setImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        PhotoView rootView = (PhotoView) inflater.inflate(R.layout.image_preview_item, container, false);
        // Without this call onCreateOptionsMenu would never run and the edit item would not
        // appear.
        setHasOptionsMenu(true);
        this.rootView = rootView;
        setImage();
        return rootView;
    }

    private void setImage() {
        YLog.i(TAG, "Imagepath :: " + mImagePath);
        if (isLocal) {
            File mImageView = new File(mImagePath);
            // A local path whose file is missing loads nothing, so the view stays empty with no
            // placeholder.
            if (mImageView.exists()) {
                Picasso.get().load(mImageView).placeholder(R.drawable.ic_loading).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new CropSquareTransformation()).into(rootView);
            }
        } else {
            Picasso.get().load(mImagePath).placeholder(R.drawable.ic_loading).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new CropSquareTransformation()).into(rootView);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Editing is offered only for local files, since the editor is given a file path.
        if (isLocal) {
            inflater.inflate(R.menu.image_preview_options_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    private void editImage() {
        Intent intent = new Intent(getActivity(), ImageEditActivity.class);
        intent.putExtra("attributeImagePath", mImagePath);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_preview_image:
                editImage();
                return true;
            case android.R.id.home:
                // Home finishes the whole hosting activity rather than popping a fragment.
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // The centred square of the shorter side is cut out, unscaled. For example, 4000×3000
            // keeps the middle 3000×3000.
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            // Picasso expects the source to be recycled when a different bitmap is returned.
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Picasso includes this key in its cache keys, so every instance of this crop shares
            // one fixed key.
            return "square()";
        }
    }

}
