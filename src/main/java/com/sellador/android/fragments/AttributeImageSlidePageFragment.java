/*
 * Shows one attribute image, from a web address or a local file, in a zoomable PhotoView loaded
 * through Picasso. create stores the path and a preview flag in the arguments, onCreate reads them
 * back, and onCreateView starts the load. Outside preview mode the options menu offers an edit
 * action, which opens ImageEditActivity on the same path and finishes the current activity.
 */
package com.sellador.android.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.sellador.android.R;
import com.sellador.android.activities.ImageEditActivity;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/**
 * fragment responsible for previewing a single attribute image
 */
public class AttributeImageSlidePageFragment extends Fragment {
    private static final String TAG = AttributeImageSlidePageFragment.class.getSimpleName();
    /**
     * Despite its "page" value, this key carries the image path. getImagePath returns that path.
     */
    public static final String ARG_IMAGE_PATH = "page";
    private String mImagePath;
    /**
     * When true, the edit menu is not inflated, so the image can only be viewed.
     */
    private boolean isInPreviewMode = false;

    /**
     * Create a new instance of the slide fragment for the given image path
     */
    public static AttributeImageSlidePageFragment create(String imagePath, boolean isInPreviewMode) {
        AttributeImageSlidePageFragment fragment = new AttributeImageSlidePageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        args.putBoolean("IS_IN_PREVIEW_MODE", isInPreviewMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values come from the bundle built by create, so the fragment relies on being made
        // through create.
        mImagePath = getArguments().getString(ARG_IMAGE_PATH);
        isInPreviewMode = getArguments().getBoolean("IS_IN_PREVIEW_MODE",false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing a image view to display the image
        PhotoView photoView = (PhotoView) inflater.inflate(R.layout.image_preview_item, container, false);
        setHasOptionsMenu(true);

        // Any failure while starting the load, such as a null path, is logged, and the view is
        // returned without an image.
        try {
            // Sets the set Bitmap to the imageView
            getImage(photoView);

        } catch (Exception e) {
            Log.e(TAG, "onCreateView() :: " + e.toString());
        }
        return photoView;
    }

    /*
     * Sets the set Bitmap to the imageView
     */
    private void getImage(ImageView imagePreview) {

        // Any path beginning with http, https included, is treated as a URL.
        // NetworkPolicy.NO_CACHE skips the HTTP disk cache, so the image is fetched again each
        // time.
        if (mImagePath.startsWith("http")) {
            Picasso.get().load(mImagePath)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_loading).fit()
                    .centerInside().into(imagePreview);
        }
        else {
            File imgFile = new File(mImagePath);
            // A local path whose file does not exist loads nothing, so the view stays empty
            // without even the placeholder.
            if (imgFile.exists()) {
                // MemoryPolicy.NO_CACHE neither reads from nor stores in Picasso's memory cache,
                // so a file rewritten at the same path shows its new content. fit waits for the
                // view to be measured, and centerInside keeps the aspect ratio.
                Picasso.get()
                        .load(imgFile)
                        .placeholder(R.drawable.ic_loading)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .fit()
                        .centerInside()
                        .into(imagePreview);
            }
        }
    }

    public String getImagePath() {
        return mImagePath;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isInPreviewMode) {
            inflater.inflate(R.menu.edit_gallery_contextual_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.attribute_image_edit:
                Log.i(TAG, " Edit Message");
                Intent intent = new Intent(getActivity(), ImageEditActivity.class);
                intent.putExtra("attributeImagePath", mImagePath);
                startActivity(intent);
                // Finishing the host activity removes it from the back stack, so going back from
                // the editor does not return to this screen.
                getActivity().finish();
                break;
        }
        // The superclass is called for every item, after the edit case has been handled.
        return super.onOptionsItemSelected(item);
    }
}
