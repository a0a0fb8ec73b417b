/*
 * Shows a work order's photos in before and after grids, lets the user add photos with the system
 * camera, delete selected ones, and open them in a preview screen. A capture creates a file, hands
 * the camera a content URI for it, and keeps its path in imagePath. onActivityResult reads that
 * path back to build the new Image, then opens the edit screen with watermark text. The work order
 * state and a profile permission decide, when the view is built, which buttons and selection modes
 * exist. Each grid has its own contextual action mode for deletion, and it is finished whenever
 * the page stops being visible.
 */
package com.sellador.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;

import com.sellador.android.R;
import com.sellador.android.activities.ImageEditActivity;
import com.sellador.android.activities.ImagePreviewActivity;
import com.sellador.android.adapters.WorkOrderMediaDetailsGridAdapter;
import com.sellador.android.enums.MediaState;
import com.sellador.android.enums.MediaType;
import com.sellador.android.enums.WorkOrderState;
import com.sellador.android.model.workorder.Image;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.utils.MediaUtils;
import com.sellador.android.utils.YLog;

import java.io.File;

public class WorkOrderImageFragment extends MediaBaseFragment implements View.OnClickListener, AbsListView.MultiChoiceModeListener {
    public static final String TAG = WorkOrderImageFragment.class.getSimpleName();

    /**
     * The two codes must differ: onActivityResult uses them to choose whether the new photo joins
     * the before list or the after list.
     */
    private static final int CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE = 1000;
    private static final int CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE = 1001;

    private WorkOrder workOrder;
    private GridView before, after;
    private WorkOrderMediaDetailsGridAdapter beforeAdapter;
    private WorkOrderMediaDetailsGridAdapter afterAdapter;
    private ActionMode contextActionMode;
    /**
     * Path of the file handed to the camera. It is set before launching and read back in
     * onActivityResult, which takes no path from the result intent. With one field, only one
     * capture can be in flight at a time. It is kept in the saved state, for a screen the system
     * recreates while the camera is open.
     */
    private String imagePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_order_picture_detail_layout, container, false);
        workOrder = getApplication().getCurrentWorkOrder();
        before = view.findViewById(R.id.work_order_media_before);
        profile = getApplication().getProfile();
        ImageButton beforeImageBtn = view.findViewById(R.id.add_picture_before);
        ImageButton afterImageBtn = view.findViewById(R.id.add_picture_after);
        beforeImageBtn.setOnClickListener(this);
        // requireActivity throws IllegalStateException when the fragment is not attached, rather
        // than returning null.
        beforeAdapter = new WorkOrderMediaDetailsGridAdapter(requireActivity(), workOrder.media.images.beforeImages);
        before.setAdapter(beforeAdapter);
        before.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped position and a MEDIA_BEFORE tag go into the intent; the image
                // list itself is not passed.
                showImages("MEDIA_BEFORE", position);
            }
        });
        // Three cases: NEW shows only the before grid, with selection; in progress allows
        // after-photos, and before-photos only with the permission; any other state lists both
        // grids without adding or selecting.
        if (workOrder.state != WorkOrderState.NEW) {
            beforeImageBtn.setVisibility(View.GONE);
            after = view.findViewById(R.id.work_order_media_after);
            // The after grid is set up for every non-NEW order, so existing after-photos stay
            // viewable even when no more can be added.
            afterAdapter = new WorkOrderMediaDetailsGridAdapter(requireActivity(), workOrder.media.images.afterImages);
            after.setAdapter(afterAdapter);
            after.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showImages("MEDIA_AFTER", position);
                }
            });
            // This uses the numeric status id, not the state field tested above.
            if (workOrder.workOrderStatusId == WorkOrderState.INPROGRESS.getIndex()) {
                if (profile != null && profile.profilePermissions.workOrderPermissions.allowUploadWorkOrderbeforePics) {
                    beforeImageBtn.setVisibility(View.VISIBLE);
                    before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                    before.setMultiChoiceModeListener(this);
                }
                afterImageBtn.setVisibility(View.VISIBLE);
                afterImageBtn.setOnClickListener(this);
                after.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                after.setMultiChoiceModeListener(afterImagesListener);
            } else {
                afterImageBtn.setVisibility(View.GONE);
            }
        } else {
            // In the NEW case after and afterAdapter stay null, which the null checks in onResume
            // and clearContxtualActionBar allow for.
            view.findViewById(R.id.media_before_text).setVisibility(View.GONE);
            view.findViewById(R.id.after_picture_holder).setVisibility(View.GONE);
            before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            before.setMultiChoiceModeListener(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the grids on return, for example from the camera, the preview or the edit
        // screen.
        if (beforeAdapter != null) beforeAdapter.notifyDataSetChanged();
        if (afterAdapter != null) afterAdapter.notifyDataSetChanged();
    }

    private void showImages(String mediaMode, int position) {
        Intent intent = new Intent(requireActivity(), ImagePreviewActivity.class);
        intent.putExtra("PREVIEW_PAGE", position);
        intent.putExtra("MEDIA_MODE", mediaMode);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_picture_before)
            takePicture(CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE);
        else if (v.getId() == R.id.add_picture_after)
            takePicture(CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void takePicture(int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app handles ACTION_IMAGE_CAPTURE, nothing happens: no file is created and
        // imagePath keeps its earlier value.
        if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            File photoFile = MediaUtils.createFile(requireActivity(), MediaType.PICTURE);
            // Stored before launching, because the camera writes to EXTRA_OUTPUT and the result
            // carries no path.
            imagePath = photoFile.getAbsolutePath();
            Uri photoUri = getContentUriFromFilePath(photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(takePictureIntent, requestCode);
        }
    }

    private Uri getContentUriFromFilePath(File imageFile) {
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException. A
        // content URI is used because other apps cannot be handed a file URI on current Android
        // versions.
        return FileProvider.getUriForFile(requireActivity(), "com.sellador.android", imageFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result intent is only logged; the photo is in the file at imagePath. Each accepted
        // capture is added to its grid first, then opened for editing on the same path.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                YLog.i(TAG, "onActivityResult() :: CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE " + requestCode + " " + requestCode + " " + data + " " + imagePath);
                Image beforeImage = new Image(MediaState.BEFORE);
                beforeImage.localPath = imagePath;
                beforeAdapter.add(beforeImage);
                editImage(imagePath);
            } else if (requestCode == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                YLog.i(TAG, "onActivityResult() :: CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE " + requestCode + " " + requestCode + " " + data + " " + imagePath);
                Image afterImage = new Image(MediaState.AFTER);
                afterImage.localPath = imagePath;
                afterAdapter.add(afterImage);
                editImage(imagePath);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        }
    }

    private void editImage(String imagePath) {
        // The watermark holds two entries, dBAName then unitNumber, sent as a String array under
        // IMAGE_WARTER_MARK_DETAILS.
        String watermarkText[] = new String[]{ workOrder.dBAName, workOrder.unitNumber};
        Intent intent = new Intent(requireActivity(), ImageEditActivity.class);
        intent.putExtra("attributeImagePath", imagePath);
        intent.putExtra("IMAGE_WARTER_MARK_DETAILS", watermarkText);
        // Started without a request code, so edits are not reported back here; the grid refreshes
        // in onResume when the editor closes.
        startActivity(intent);
    }

    /**
     * Listener for the before grid: it keeps the mode so clearContxtualActionBar can finish it,
     * and it inflates the menu that holds the delete item.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        contextActionMode = mode;
        mode.setTitle(getString(R.string.select_items));
        mode.setSubtitle(getString(R.string.item_selected));
        requireActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed after creation.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, so the next mode starts with an empty selection.
        beforeAdapter.clearSelection();
        contextActionMode = null;
    }

    /**
     * Mirrors the grid's check state into the adapter's selection, which deletion reads. The
     * subtitle count comes from the grid, so a checked photo with no localPath is counted but not
     * selected. Example: three checked, one remote-only, shows 3 while two are selected.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Only items with a local file can be selected
        int count = before.getCheckedItemCount();
        if (checked) {
            if (beforeAdapter.getCount() > 0) {
                String localPath = beforeAdapter.getItem(position).localPath;
                if (localPath != null)
                    beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
                else beforeAdapter.removeSelection(position);
            }
        } else beforeAdapter.removeSelection(position);
        // Exactly one uses the singular text; any other count is formatted, e.g. 2 gives "2 "
        // followed by the items_selected text.
        if (count != 1)
            mode.setSubtitle(String.format("%s %s", count, getString(R.string.items_selected)));
        else mode.setSubtitle(getString(R.string.one_item_selected));
    }

    /**
     * Listener for the after grid. It repeats the fragment's own callbacks against after and
     * afterAdapter, and is attached only for in-progress orders.
     */
    private AbsListView.MultiChoiceModeListener afterImagesListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Only items with a local file can be selected
            int count = after.getCheckedItemCount();
            if (checked) {
                if (afterAdapter.getCount() > 0) {
                    String localPath = afterAdapter.getItem(position).localPath;
                    if (localPath != null)
                        afterAdapter.setNewSelection(position, afterAdapter.getItem(position));
                    else afterAdapter.removeSelection(position);
                }
            } else afterAdapter.removeSelection(position);
            // The branches are in the opposite order to the before listener, with the same result:
            // singular text only for a count of one.
            if (count == 1) mode.setSubtitle(getString(R.string.one_item_selected));
            else mode.setSubtitle(String.format("%s %s", count, getString(R.string.items_selected)));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            contextActionMode = mode;
            mode.setTitle(getString(R.string.select_items));
            mode.setSubtitle(getString(R.string.item_selected));
            requireActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.item_delete) {
                // Deletes before finish(), since finishing calls onDestroyActionMode, which clears
                // the selection deleteMedia reads.
                deleteMedia(afterAdapter.getSelection(), afterAdapter);
                mode.finish();
                shortToast(getString(R.string.deleted));
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            afterAdapter.clearSelection();
            contextActionMode = null;
        }
    };

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.item_delete) {
            // Deletes before finish() for the same reason as the after listener: finishing clears
            // the before adapter's selection.
            deleteMedia(beforeAdapter.getSelection(), beforeAdapter);
            mode.finish();
            shortToast(getString(R.string.deleted));
        }
        return true;
    }

    /**
     * Finishing the mode calls onDestroyActionMode, which clears its grid's selection again and
     * nulls contextActionMode, so repeated calls do nothing further.
     */
    private void clearContxtualActionBar() {
        if (beforeAdapter != null) beforeAdapter.clearSelection();
        if (afterAdapter != null) afterAdapter.clearSelection();
        if (contextActionMode != null) contextActionMode.finish();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) //called when u are navigating out of the fragment
            clearContxtualActionBar();
    }

    /**
     * setUserVisibleHint(false) already clears, so the second call finds no open mode; the resume
     * hook likewise drops any earlier selection.
     */
    @Override public void onPauseFragment()
    {
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override public void onResumeFragment()
    {
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }
}
