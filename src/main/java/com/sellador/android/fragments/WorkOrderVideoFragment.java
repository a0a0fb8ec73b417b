/*
 * Shows the current work order's before and after videos in two grids, records new ones through
 * the camera app, plays them and lets the user delete selected ones. A capture runs from takeVideo
 * through onActivityResult and saveVideo to processFileSelected. A successfully copied video is
 * then added to the adapter picked by the request code. The before grid uses the fragment itself
 * as its multi-choice listener, and the after grid uses afterVideosListener. Both listeners share
 * mActionMode so that clearContxtualActionBar can close whichever action mode is open when the
 * page is hidden.
 */
package com.sellador.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import com.sellador.android.adapters.WorkOrderMediaDetailsGridAdapter;
import com.sellador.android.enums.MediaState;
import com.sellador.android.enums.MediaType;
import com.sellador.android.enums.WorkOrderState;
import com.sellador.android.model.workorder.Video;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.utils.MediaUtils;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class WorkOrderVideoFragment extends MediaBaseFragment implements View.OnClickListener, AbsListView.MultiChoiceModeListener {


    public static final String TAG = WorkOrderVideoFragment.class.getSimpleName();

    /**
     * The request code tells onActivityResult which grid a returned video belongs to.
     */
    private static final int CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE = 1000;
    private static final int CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE = 1001;
    private GridView before;
    private GridView after;
    private WorkOrderMediaDetailsGridAdapter beforeAdapter;
    private WorkOrderMediaDetailsGridAdapter afterAdapter;
    private ActionMode mActionMode;
    /**
     * Passed as MediaStore.EXTRA_SIZE_LIMIT in takeVideo; 16 × 1024 × 1024 = 16777216 bytes.
     */
    private static final int VIDEO_CAPTURE_FILE_SIZE = 16777216; /*16mb*/
    /**
     * Passed as MediaStore.EXTRA_DURATION_LIMIT, which is in seconds.
     */
    private static final int VIDEO_CAPTURE_DURATION_LIMIT = 120; /*2min*/
    /**
     * Set in takeVideo and replaced in saveVideo by a newly created file; the saveVideo path is
     * the one stored in the Video.
     */
    private String mVideoPath;


    public WorkOrderVideoFragment() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.work_order_video_detail_layout, container, false);
        WorkOrder workOrder = getApplication().getCurrentWorkOrder();
        profile = getApplication().getProfile();

        ImageButton addVideo = view.findViewById(R.id.add_video_before);
        ImageButton addVideoAfter = view.findViewById(R.id.add_video_after);
        addVideo.setOnClickListener(this);
        before = view.findViewById(R.id.work_order_media_before);
        after = view.findViewById(R.id.work_order_media_after);
        // When beforeVideos is null, beforeAdapter stays null and the grid gets no adapter;
        // onResume and clearContxtualActionBar check for that case.
        if (workOrder.media.videos.beforeVideos != null) {

            beforeAdapter = new WorkOrderMediaDetailsGridAdapter(requireActivity(), workOrder.media.videos.beforeVideos);
        }
        before.setAdapter(beforeAdapter);

        before.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                playVideo((Video) beforeAdapter.getItem(position));
            }
        });

        // For an order that is not NEW, the before button shows only when workOrderStatusId equals
        // INPROGRESS and the profile allows before uploads. The after button and after
        // multi-select are enabled only for INPROGRESS. This check reads workOrderStatusId, while
        // the outer check reads state.
        if (workOrder.state != WorkOrderState.NEW) {
            addVideo.setVisibility(View.GONE);
            if(workOrder.workOrderStatusId == WorkOrderState.INPROGRESS.getIndex()){
                if(profile != null && profile.profilePermissions.workOrderPermissions.allowUploadWorkOrderbeforePics){
                    addVideo.setVisibility(View.VISIBLE);
                    before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                    before.setMultiChoiceModeListener(this);
                }
            addVideoAfter.setVisibility(View.VISIBLE);
            addVideoAfter.setOnClickListener(this);
            after.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            // The after grid needs its own listener because the fragment's callbacks already serve
            // the before grid.
            after.setMultiChoiceModeListener(afterVideosListener);
            }else{
                addVideoAfter.setVisibility(View.GONE);
            }

            if (workOrder.media.videos.afterVideos != null) {
                afterAdapter = new WorkOrderMediaDetailsGridAdapter(requireActivity(), workOrder.media.videos.afterVideos);
            }

            after.setAdapter(afterAdapter);

            after.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    playVideo((Video) afterAdapter.getItem(position));
                }
            });
        }else{
            // A NEW order shows only the before grid, with its heading and the after section
            // hidden, and lets its items be multi-selected.
            view.findViewById(R.id.media_before_text).setVisibility(View.GONE);
            before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            before.setMultiChoiceModeListener(this);
            view.findViewById(R.id.after_video_holder).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Prefers the local copy and falls back to awsPath when localPath is null or empty.
     */
    private void playVideo(Video video){

        if(TextUtils.isEmpty(video.localPath)){
            playVideo(video.awsPath);
        }else {

            playVideo(video.localPath);
        }
    }

    private void playVideo(String filePath){

        // A null or empty path opens nothing. setDataAndType replaces the data and adds the video
        // MIME type, so that a video player handles the intent. A local path goes to the player
        // through the FileProvider with read permission; awsPath is a URL.
        if(!TextUtils.isEmpty(filePath)) {

            // The "http" prefix test also matches https. Other paths are wrapped by FileProvider,
            // which throws IllegalArgumentException for a file outside the provider's configured
            // paths.
            Uri uri = filePath.startsWith("http") ? Uri.parse(filePath)
                    : FileProvider.getUriForFile(requireActivity(), "com.sellador.android", new File(filePath));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setDataAndType(uri, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.add_video_before){
            takeVideo(CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE);
        }else if(v.getId() == R.id.add_video_after){
            takeVideo(CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(beforeAdapter != null){
            beforeAdapter.notifyDataSetChanged();
        }
        if(afterAdapter != null){
            afterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when no app can handle ACTION_VIDEO_CAPTURE. No EXTRA_OUTPUT is passed, so the
     * recording comes back as a content URI in the result intent, and that URI is what saveVideo
     * copies.
     */
    private void takeVideo(int requestCode){
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            File videoFile = MediaUtils.createFile(requireActivity(), MediaType.VIDEO);
            mVideoPath = videoFile.getAbsolutePath();
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_CAPTURE_DURATION_LIMIT);
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
            takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_CAPTURE_FILE_SIZE);
            startActivityForResult(takeVideoIntent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /* Result code is RESULT_OK only if the user captures a video */
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {


                // The ordinal is mapped back to a MediaState inside saveVideo.
                saveVideo(data, MediaState.BEFORE.ordinal());

            } else if (requestCode == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {

                saveVideo(data, MediaState.AFTER.ordinal());
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            /* User cancelled the video capture */
            YLog.w(TAG, "Request Cancelled" + requestCode);

        }
    }

    /**
     * Copies the captured video from the returned content URI into a freshly created file and adds
     * a Video with that local path to the grid of its state. state is a MediaState ordinal, and
     * any value other than BEFORE's becomes AFTER.
     */
    private void saveVideo(Intent data, int state) {

        File videoFile = MediaUtils.createFile(requireActivity(), MediaType.VIDEO);
        mVideoPath = videoFile.getAbsolutePath();

        // Only a copied video is added; a failed copy has shown not_local_file.
        if (!processFileSelected(data.getData(),mVideoPath)) {
            return;
        }

        Video video = new Video();
        if (state == MediaState.BEFORE.ordinal()) {
            video.state = MediaState.BEFORE;
        } else {
            video.state = MediaState.AFTER;
        }

        video.localPath = mVideoPath;

        (video.state == MediaState.BEFORE ? beforeAdapter : afterAdapter).add(video);
    }

    /**
     * Clears the selection in both adapters and finishes any open action mode; finishing also
     * calls onDestroyActionMode, which resets mActionMode.
     */
    private void clearContxtualActionBar(){
        if(beforeAdapter != null)
        beforeAdapter.clearSelection();
        if(afterAdapter != null){
            afterAdapter.clearSelection();
        }

        if(mActionMode != null){
            mActionMode.finish();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        // Hiding the page drops any selection so that the action bar does not stay open over
        // another page.
        if (!visible)
        {
            clearContxtualActionBar();
        }

    }

    /**
     * Mirrors the fragment's own multi-choice callbacks, but for the after grid and afterAdapter.
     */
    private AbsListView.MultiChoiceModeListener afterVideosListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            final int checkedCount = after.getCheckedItemCount();
            if (checked) {
                if (afterAdapter.getCount() > 0) {
                    // Only videos with a local path enter the adapter's selection, so only those
                    // reach deleteMedia. The subtitle count comes from the grid's checked count
                    // and so still includes a checked remote video.
                    if (afterAdapter.getItem(position).localPath != null) {
                        afterAdapter.setNewSelection(position, afterAdapter.getItem(position));
                    } else {
                        afterAdapter.removeSelection(position);
                    }
                }
            } else {
                afterAdapter.removeSelection(position);
            }
            if(checkedCount ==1) {
                mode.setSubtitle(getString(R.string.one_item_selected));
            }else{

                // For example, a checkedCount of 3 gives "3 " followed by the items_selected text.
                mode.setSubtitle(String.format("%s %s", checkedCount, getString(R.string.items_selected)));
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Kept so that clearContxtualActionBar can finish this mode from outside.
            mActionMode = mode;
            mode.setTitle(getString(R.string.select_items));
            mode.setSubtitle(getString(R.string.item_selected));
            requireActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu,
                    menu);
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getItemId() == R.id.item_delete){
                // deleteMedia runs before finish because finish triggers onDestroyActionMode,
                // which clears the selection being deleted.
                deleteMedia(afterAdapter.getSelection(), afterAdapter);
                mode.finish();
                shortToast(getString(R.string.deleted));
            }
            // Returns true for every menu item, including ones with no action here.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            afterAdapter.clearSelection();
            mActionMode = null;
        }

    };




    /**
     * The fragment's own MultiChoiceModeListener callbacks serve the before grid, which is wired
     * to this in onCreateView.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        mActionMode = mode;
        mode.setTitle(getString(R.string.select_items));
        mode.setSubtitle(getString(R.string.item_selected));
        requireActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu,
                menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        beforeAdapter.clearSelection();
        mActionMode = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        final int checkedCount = before.getCheckedItemCount();
        if (checked) {
            if (beforeAdapter.getCount() > 0) {
                // Same rule as the after grid: a video without a local path is kept out of the
                // selection that deleteMedia receives.
                if (beforeAdapter.getItem(position).localPath != null) {
                    beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
                } else {
                    beforeAdapter.removeSelection(position);
                }
            }
        } else {
            beforeAdapter.removeSelection(position);
        }

        if(checkedCount ==1) {
            mode.setSubtitle(getString(R.string.one_item_selected));
        }else{

            mode.setSubtitle(String.format("%s %s", checkedCount, getString(R.string.items_selected)));
        }

    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        if(item.getItemId() == R.id.item_delete){
            // The selection is read before mode.finish(), since onDestroyActionMode clears it.
            deleteMedia(beforeAdapter.getSelection(), beforeAdapter);
            mode.finish();
            shortToast(getString(R.string.deleted));
        }

        return true;
    }


    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu inflated in onCreateActionMode needs no later changes, hence false.
        return false;
    }

    @Override
    public void onPauseFragment() {
        // Called when the page is left; the hint set to false already triggers
        // clearContxtualActionBar.
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        // Called when the page is shown again; any stale selection from before is cleared.
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }

    /**
     * A null URI, a null descriptor or an IOException during the copy shows not_local_file. Any
     * other exception is printed and swallowed. Returns true once the file is copied.
     */
    private boolean processFileSelected(Uri uri, String mediaFilePath) {
        try {
            if (uri != null) {
                File mediaFile = new File(mediaFilePath);
                // Opens the returned URI read-only through the content resolver, because the
                // capture result is a content URI rather than a file path.
                ParcelFileDescriptor parcelFileDescriptor =  requireActivity().getContentResolver().openFileDescriptor(uri, "r");
                if(parcelFileDescriptor != null) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    try {
                        // The copy goes into the file at mediaFilePath; true is returned only
                        // after it completes.
                        Utils.copyExternalFile(fileDescriptor, mediaFile);
                        return true;
                    } catch (IOException ioe) {
                        shortToast(getString(R.string.not_local_file));
                    }
                } else {

                    shortToast(getString(R.string.not_local_file));
                }
            } else {
                shortToast(getString(R.string.not_local_file));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
