package com.sellador.android.fragments.movein;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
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
import com.sellador.android.YottaApplication;
import com.sellador.android.adapters.movein.MoveInVideoAdapter;
import com.sellador.android.enums.MediaType;
import com.sellador.android.fragments.BaseFragment;
import com.sellador.android.model.movein.MoveIn;
import com.sellador.android.model.movein.MoveInRoomType;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;
import com.sellador.android.utils.MediaUtils;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the video comment of one move-in attribute in a grid. The user can record a video when
 * none exists, and can multi-select to delete unless in preview mode.
 */
public class MoveInVideoFragment extends BaseFragment implements
        AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener{

    private static final String TAG = MoveInVideoFragment.class.getSimpleName();

    private MoveInRoomType currentArea;

    private MoveIn currentMoveIn;

    private boolean isInPreview;

    private String attributeId;
    private String areaId;

    private ImageButton captureButton;

    private String videoPath;
    private List<String> contentList;

    private GridView mGrid;
    private MoveInVideoAdapter adapter;

    private static final int CAPTURE_VIDEO_CODE = 1001;
    /**
     * Passed to EXTRA_DURATION_LIMIT, which takes seconds.
     */
    private static final int VIDEO_CAPTURE_DURATION_LIMIT = 120;   // 120 seconds.
    /**
     * 16 * 1024 * 1024 = 16777216 bytes, passed to EXTRA_SIZE_LIMIT.
     */
    private static final int VIDEO_CAPTURE_FILE_SIZE = 16777216; // 16MB

    private YottaApplication application;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.image_gallery_layout, container, false);

        // init() turns this on as well when the move-in is not editable.
        isInPreview=getArguments().getBoolean("IS_IN_PREVIEW_MODE");
        attributeId=getArguments().getString("moveInAreaUnitAttributeId");
        areaId=getArguments().getString("moveInAreaUnitId");
        // The path the camera's clip is copied to must outlive a recreated screen.
        if (savedInstanceState != null) {
            videoPath = savedInstanceState.getString("videoPath");
        }

        captureButton = (ImageButton) view.findViewById(R.id.capture_picture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureVideo();
            }
        });

        // Order matters: captureButton must exist first and init() must set currentArea and
        // isInPreview, because getAttributeVideos reads both and sets the button's visibility.
        // Without an area init() closes the screen.
        init();
        if (currentArea != null) getAttributeVideos();

        // Set check listeners to enable multi select mode
        mGrid = (GridView) view.findViewById(R.id.move_out_gallery_grid);
        // The adapter is built from the contentList just filled, so grid positions index
        // contentList.
        adapter = new MoveInVideoAdapter(getActivity(), contentList);
        mGrid.setAdapter(adapter);

        // Deletion through multi-select is only offered when editable; item clicks for playback
        // are always wired.
        if (!isInPreview) {
            mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            mGrid.setMultiChoiceModeListener(this);
        }
        mGrid.setOnItemClickListener(this);
        return view;

    }

    /**
     * Resolves the current move-in and area from the application. When no area is stored, the room
     * type whose id matches areaId, ignoring case, is stored; if several match, the last one wins.
     */
    private void init() {
        application  = (YottaApplication) getActivity().getApplication();
        currentArea = application.getCurrentMoveInUnitArea();
        currentMoveIn=application.getCurrentMoveIn();
        if (currentMoveIn != null) {

            // A move-in that is not editable forces preview, whatever the argument said.
            isInPreview = isInPreview || !currentMoveIn.isDataEditable;

            if (currentArea == null) {
                for (MoveInRoomType moveInRoomType :
                        currentMoveIn.roomTypes) {
                    if (moveInRoomType.roomTypeId
                            .equalsIgnoreCase(areaId)) {
                        currentArea = moveInRoomType;
                        application
                                .setCurrentMoveInArea(moveInRoomType);
                    }
                }
            }
        }
        if (currentMoveIn == null || currentArea == null) {
            shortToast(getString(R.string.unknown_app_state));
            getActivity().finish();
        }


    }
    private void captureVideo() {
        takeVideo(CAPTURE_VIDEO_CODE); // capture video in another activity
    }


    /**
     * Grants read and write permission for the uri to all activities that can handle
     * the given intent.
     */
    private void grantPermissionForIntent(Intent intent, Uri fileUri) {
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo activity : activities) {
            String packageName = activity.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }


    /**
     * returns the content URI from the file path
     *
     * @param filePath file path
     * @return content URI
     */
    private Uri getContentUriFromFilePath(final File filePath) {

        return FileProvider.getUriForFile(getActivity(),
                "com.sellador.android",
                filePath
        );
    }

    /**
     * Rebuilds contentList as a new list with at most one entry per matching attribute: the local
     * video path if set, otherwise the uploaded URL. The capture button is hidden once any entry
     * exists or in preview, so this screen records at most one video per attribute.
     */
    private void getAttributeVideos(){
        contentList=new ArrayList<String>();
        for (MoveInRoomTypeAttributes moveInRoomTypeAttributes:
                currentArea.attributes) {
            if (moveInRoomTypeAttributes.attributeId.equalsIgnoreCase(attributeId)){
                if(!TextUtils.isEmpty(moveInRoomTypeAttributes.videoCommentPath))
                    contentList.add(moveInRoomTypeAttributes.videoCommentPath);
                else if(!TextUtils.isEmpty(moveInRoomTypeAttributes.awsVideoUrl))
                    contentList.add(moveInRoomTypeAttributes.awsVideoUrl);
            }
        }

        if (contentList.size()>0||isInPreview){
            captureButton.setVisibility(View.INVISIBLE);
        }else{
            captureButton.setVisibility(View.VISIBLE);
        }

    }

    // Called when the action mode is created; startActionMode() was called
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        mode.setTitle("Select Items");
        mode.setSubtitle(getString(R.string.one_item_selected));

        getActivity().getMenuInflater().inflate(R.menu.gallery_view_options_menu,
                menu);
        return true;
    }

    // Called each time the action mode is shown. Always called after onCreateActionMode, but
    // may be called multiple times if the mode is invalidated.
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    // Called when the user selects a contextual menu item
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only delete is handled; other items still return true, so the click is consumed.
        if (item.getItemId()==R.id.item_delete){
            deleteSelectedVideos(adapter.getSelection());
            mode.finish(); // Action picked, so close the CAB
            shortToast("Deleted");
        }
        return true;
    }

    /**
     * Delete the attribute videos selected in the grid view
     *
     * @param itemsSelected items selected in the gallery view
     */
    private void deleteSelectedVideos(HashMap<Integer, String> itemsSelected) {
        try {
            for (Map.Entry<Integer, String> entry : itemsSelected.entrySet()) {
                int position = entry.getKey();
                String imagePath = entry.getValue();
                Log.d("Path", "Position  " + position);
                for (int j = 0; j <= (contentList.size() - 1); j++) {
                    String path = contentList.get(j);
                    if (path.equalsIgnoreCase(imagePath)) {
                        Log.d("Path", imagePath);
                        contentList.remove(j);
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG, "updateAttributeImages() :: "+e.toString());
        }



        // Clears videoCommentPath and awsVideoUrl for the attribute even when nothing matched
        // above.
        deleteVideoComment();

        adapter.clearSelection();
        getAttributeVideos();
        // getAttributeVideos replaced contentList with a new list, so a new adapter is bound to
        // it.
        adapter = new MoveInVideoAdapter(getActivity(), contentList);
        mGrid.setAdapter(adapter);


    }

    /**
     * Clears the local video path and the uploaded URL on every attribute matching attributeId,
     * ignoring case.
     */
    private void deleteVideoComment() {
        for (MoveInRoomTypeAttributes moveInRoomTypeAttributes:
                currentArea.attributes) {
            if (moveInRoomTypeAttributes.attributeId.equalsIgnoreCase(attributeId)) {
                moveInRoomTypeAttributes.videoCommentPath=null;
                moveInRoomTypeAttributes.awsVideoUrl=null;
            }
        }
    }

    // Called when the user exits the action mode
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.clearSelection();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                          long id, boolean checked) {
        // Reads the checked item count on every event and updates the subtitle
        // of the CAB accordingly
        int selectCount = mGrid.getCheckedItemCount();
        if (checked) {
            // Position indexes contentList because the adapter was built from the same list in the
            // same order.
            adapter.setNewSelection(position, contentList.get(position));
        } else {
            adapter.removeSelection(position);
        }

        // A count of 1 uses the singular string; any other count gives the count plus the plural
        // string, e.g. "3 " followed by items_selected.
        switch (selectCount) {
            case 1:
                mode.setSubtitle(getString(R.string.one_item_selected));
                break;
            default:
                mode.setSubtitle(String.format("%s %s", selectCount,
                    getString(R.string.items_selected)));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position indexes contentList, matching the adapter's order.
        playVideo(contentList.get(position));
    }

    private void playVideo(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)){

            // A recorded video is a plain file path, which a viewer gets through the FileProvider.
            Uri uri = videoPath.startsWith("/") ? getContentUriFromFilePath(new File(videoPath)) : Uri.parse(videoPath);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setDataAndType(uri, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {
        // Refreshes the grid when the fragment comes back into view.
        adapter.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * Takes a video for comments
     * @param requestCode request code used to start the video capture activity
     */
    private void takeVideo(final int requestCode) {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            File mediaFile = MediaUtils.createFile(getActivity(), MediaType.VIDEO);
            videoPath = mediaFile.getAbsolutePath();

            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_CAPTURE_DURATION_LIMIT);
            takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_CAPTURE_FILE_SIZE);
            startActivityForResult(takeVideoIntent, requestCode);
        }
    }

    /**
     * Copies the recorded file from the path the media store reports into videoPath. The source is
     * deleted only after the copy returns without an IOException. A null URI, a URI with no path
     * or a missing source leaves videoPath untouched.
     */
    private void processVideoCaptured(Uri videoUri) {
        if (videoUri != null) {
            // Local video path
            File dst = new File(videoPath);
            String srcPath = getPath(videoUri);
            File src = srcPath != null ? new File(srcPath) : null;
            // If file exists proceed
            if (src != null && src.exists()) {
                try {
                    Utils.copyFile(src, dst);
                    src.delete();

                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the DATA column, reading only the first row.
     * Returns null when the query gives no cursor, no row or no DATA column.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        } else {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String path = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            cursor.close();
            return path;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("videoPath", videoPath);
    }

    /**
     * When the video captured event has been triggered
     *
     * @param requestCode request code used to start the video capture activity
     * @param resultCode  result from the video capture activity
     * @param data        intent data.  The {@link android.content.Intent} returned
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK) {

            // Order: copy the file into videoPath, record that path on the attribute and save,
            // then rebuild the grid so the new entry and the hidden capture button show. A screen
            // closed for want of an area has nowhere to keep it.
            if (requestCode == CAPTURE_VIDEO_CODE && currentArea != null) {
                YLog.i(TAG, "onActivityResult() :: CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE "+requestCode+" "+requestCode+" "+data+" "+videoPath);
                processVideoCaptured(data.getData());
                insertVideoComment(videoPath);
                updateUI();
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {

            // User cancelled the video capture
            YLog.w(TAG, "Request Cancelled"+requestCode);
        }
    }

    /**
     * Sets the path on every attribute matching attributeId, ignoring case, and saves the move-in
     * after each match.
     */
    private void insertVideoComment(String videoPath) {
        for (MoveInRoomTypeAttributes moveInRoomTypeAttributes:
                currentArea.attributes) {
            if (moveInRoomTypeAttributes.attributeId.equalsIgnoreCase(attributeId)) {
                moveInRoomTypeAttributes.videoCommentPath=videoPath;
                application.saveCurrentMoveIn();
            }
        }
    }

    /**
     * getAttributeVideos makes a new contentList, so a new adapter is bound to it.
     */
    private void updateUI() {
        getAttributeVideos();
        adapter = new MoveInVideoAdapter(getActivity(), contentList);
        mGrid.setAdapter(adapter);
    }
}
