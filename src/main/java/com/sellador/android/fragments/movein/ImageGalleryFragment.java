/*
 * Shows a grid of the photos attached to one attribute of the current move-in area. Outside
 * preview mode it also lets the user take new photos and select photos to delete. onCreateView
 * reads the attribute id, area id and preview flag from the arguments, init pulls the move-in and
 * area from the application object, and getAttribiteImages points imageList at that attribute's
 * attachment list, which the adapter displays. The camera writes to a file whose path is kept in
 * imagePath. On success that path is appended to the attribute's attachments, the grid is rebuilt
 * and the image editor opens. Tapping a photo opens a preview at that position.
 */
package com.sellador.android.fragments.movein;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.sellador.android.activities.ImageEditActivity;
import com.sellador.android.activities.ImagePreviewActivity;
import com.sellador.android.adapters.movein.MoveInGalleryAdapter;
import com.sellador.android.enums.MediaType;
import com.sellador.android.fragments.BaseFragment;
import com.sellador.android.model.ImageAttachments;
import com.sellador.android.model.movein.MoveIn;
import com.sellador.android.model.movein.MoveInRoomType;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;
import com.sellador.android.utils.MediaUtils;
import com.sellador.android.utils.YLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is used to show the user images under his room area.
 *
 */
public class ImageGalleryFragment extends BaseFragment implements
        AbsListView.MultiChoiceModeListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = ImageGalleryFragment.class.getSimpleName();

    private YottaApplication application;
    private String attributeId;
    private String areaId;
    private ImageButton captureImage;
    /**
     * When true, the capture button is hidden and multi-select is never enabled, so taps that open
     * the preview are the only interaction left.
     */
    private boolean isInPreview;
    private GridView mGrid;
    private MoveInGalleryAdapter adapter;
    /**
     * This request code is matched in onActivityResult to recognise the camera's result.
     */
    private static final int CAPTURE_IMAGE_CODE = 1000;
    private MoveIn moveIn;
    private MoveInRoomType currentArea;
    /**
     * This is the same list object as the matching attribute's imageAttachments, not a copy, so
     * removing entries here changes the move-in data. It stays null when no attribute matches or
     * that attribute has no attachments yet.
     */
    private List<ImageAttachments> imageList;
    /**
     * Set when the camera is launched and read again in onActivityResult and editImage, so it must
     * outlive the camera round trip; it is kept in the saved state for a recreated screen.
     */
    private String imagePath;

    /**
     * Inflating layout.
     * Initializing instances
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return Return view instance. the value can not be null
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.image_gallery_layout, container, false);

        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        attributeId = getArguments().getString("moveInAreaUnitAttributeId");
        areaId = getArguments().getString("moveInAreaUnitId");
        // init() turns preview on as well for a move-in that is not editable.
        isInPreview = getArguments().getBoolean("IS_IN_PREVIEW_MODE");
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }

        // init() must run before getAttribiteImages(), which reads currentArea.attributes. Without
        // a current area init() has closed the screen, and the grid stays empty.
        init();
        if (currentArea != null) getAttribiteImages();

        captureImage = (ImageButton) view.findViewById(R.id.capture_picture);
        // INVISIBLE hides the button but keeps the space it takes in the layout.
        if (isInPreview) {
            captureImage.setVisibility(View.INVISIBLE);
        } else {
            captureImage.setVisibility(View.VISIBLE);
            captureImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    captureImage();
                }
            });
        }

        mGrid = (GridView) view.findViewById(R.id.move_out_gallery_grid);
        adapter = new MoveInGalleryAdapter(getActivity(),imageList);
        mGrid.setAdapter(adapter);

        if (!isInPreview) {
            // In this mode a long press starts an action mode that is driven by this fragment's
            // MultiChoiceModeListener methods below.
            mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            mGrid.setMultiChoiceModeListener(this);
        }

        // Item taps are wired in every mode, so preview stays available even when selection is
        // off.
        mGrid.setOnItemClickListener(this);
        return view;
    }

    /**
     * Initializing movein and the current room area.
     * Closes the screen when the app state is unknown.
     */
    private void init() {

        application = (YottaApplication) getActivity().getApplication();
        moveIn = application.getCurrentMoveIn();
        currentArea = application.getCurrentMoveInUnitArea();
        // All three values must be present. Otherwise the user is told the state is unknown and
        // the hosting activity is finished.
        if (moveIn != null && moveIn.roomTypes != null && currentArea != null) {
            isInPreview = moveIn.isDataEditable ? isInPreview : true;

            if (currentArea == null) {
                for (MoveInRoomType unitArea : moveIn.roomTypes) {
                    if (unitArea.roomTypeId.equalsIgnoreCase(areaId)) {
                        currentArea = unitArea;
                        application.setCurrentMoveInArea(unitArea);
                    }
                }
            }

        } else {
            shortToast(getString(R.string.unknown_app_state));
            getActivity().finish();
        }
    }

    private void captureImage() {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is only launched when some app can handle the capture intent; otherwise the
        // tap does nothing.
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File mediaFile = MediaUtils.createFile(getActivity(), MediaType.PICTURE);
            imagePath = mediaFile.getAbsolutePath();
            Uri mediaUri = getContentUriFromFilePath(mediaFile);
            // The camera app writes into our file through a content URI, so every activity that
            // resolves the intent is given read and write access to it first.
            grantPermissionForIntent(cameraIntent, mediaUri);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
            startActivityForResult(cameraIntent, CAPTURE_IMAGE_CODE);
        }
    }

    private void grantPermissionForIntent(Intent cameraIntent, Uri mediaUri) {

        List<ResolveInfo> resInfoList =
                getActivity().getPackageManager().
                        queryIntentActivities(cameraIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName,
                    mediaUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    private Uri getContentUriFromFilePath(File mediaFile) {

        // The authority string must match a FileProvider declared in the manifest, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(getActivity(),
                "com.sellador.android",
                mediaFile);
    }

    private void getAttribiteImages() {

        // Attribute ids are compared ignoring case, and all attributes are scanned, so the last
        // match wins. When nothing matches, imageList keeps its previous value.
        for (MoveInRoomTypeAttributes attribute : currentArea.attributes) {
            if (attribute.attributeId.equalsIgnoreCase(attributeId)) {
                imageList = attribute.imageAttachments;
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        mode.setTitle("Select Items");
        // The action mode starts with the long-pressed item already checked, so the subtitle
        // begins at one.
        mode.setSubtitle(getString(R.string.one_item_selected));
        getActivity().getMenuInflater().inflate(R.menu.gallery_view_options_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {

            case R.id.item_delete:
                // The selection maps grid positions to attachments. Finishing the mode afterwards
                // triggers onDestroyActionMode, which clears the selection.
                deleteAttributeImages(adapter.getSelection());
                mode.finish();
                shortToast("Deleted");
                break;

            default:
                break;
        }
        return true;
    }

    private void deleteAttributeImages(HashMap<Integer, ImageAttachments> map) {

        try {
            // Each selected attachment is found in imageList by comparing paths
            // case-insensitively. The matching entry is removed and its file deleted if it exists;
            // the map key is only logged.
            for (Map.Entry<Integer, ImageAttachments> entry : map.entrySet()) {
                int index = entry.getKey();
                String removeId = entry.getValue().attributeImagePath;
                Log.d("Path","Position  " + index);

                for (int i = 0; i <=imageList.size()-1 ; i++) {
                    String imagePath = imageList.get(i).attributeImagePath;
                    if (imagePath.equalsIgnoreCase(removeId)) {
                        Log.d("Path",removeId);
                        imageList.remove(i);
                        File file = new File(imagePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and the grid is still rebuilt below with whatever was
            // removed.
            Log.e(TAG,"updateAttributeImages() :: " + e.toString());
        }

        // setAtributeImages only reassigns imageList, and only when currentArea has an attribute
        // with this id; the attribute's own list is not replaced.
        setAtributeImages(imageList);
        adapter.clearSelection();
        // imageList is re-pointed at the attribute's list, which is the list just shortened, and a
        // new adapter shows it.
        getAttribiteImages();
        adapter = new MoveInGalleryAdapter(getActivity(),imageList);
        mGrid.setAdapter(adapter);
    }

    private void setAtributeImages (List<ImageAttachments> imageAttachments) {

        for (MoveInRoomTypeAttributes attribute : currentArea.attributes) {
            if (attribute.attributeId.equalsIgnoreCase(attributeId)) {
                imageList = imageAttachments;
            }
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        // Clearing the selection here, whether the mode ended by delete or by back, makes the next
        // action mode start empty.
        adapter.clearSelection();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        // The grid updates its count before this callback. For example, checking a third photo
        // gives 3, which shows as "3" followed by the items_selected text.
        final int checkedCount = mGrid.getCheckedItemCount();

        if (checked) {
            // The position can be used as an index into imageList because the adapter displays
            // that same list in order.
            adapter.setNewSelection(position,imageList.get(position));
        } else {
            adapter.removeSelection(position);
        }

        switch (checkedCount) {
            case 1:
                mode.setSubtitle(getString(R.string.one_item_selected));
                break;
            default:
                mode.setSubtitle(String.format("%s %s",checkedCount,getString(R.string.items_selected)));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Intent intent = new Intent(getActivity(),ImagePreviewActivity.class);
        // Only the position and the attribute id are sent; the images themselves are not put into
        // the intent.
        intent.putExtra("PREVIEW_PAGE",position);
        intent.putExtra("MEDIA_MODE","MEDIA_BEFORE");
        intent.putExtra("MOVEIN_IMAGES",true);
        intent.putExtra("moveInAreaUnitAttributeId",attributeId);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow pops this fragment off the back stack instead of finishing the activity.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        // The grid is redrawn every time the screen returns, for example after the image editor
        // started by editImage closes.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is checked first, then the request code. A cancelled capture only logs,
        // and nothing is added to the list.
        switch (resultCode) {

            case Activity.RESULT_OK:

                switch (requestCode) {
                    case CAPTURE_IMAGE_CODE:
                        // A screen closed for want of an area has nowhere to keep the photo.
                        if (currentArea == null) break;
                        // The order matters: the path is appended, the grid is rebuilt so the new
                        // photo shows, and then the editor opens on the same imagePath.
                        insertAttributeImagePath(imagePath);
                        updateUI();
                        editImage();
                        break;
                }

                break;

            case Activity.RESULT_CANCELED:
                YLog.w(TAG, "Request Cancelled" + requestCode);
                break;
            default:
                break;
        }

    }

    private void updateUI() {

        getAttribiteImages();
        adapter = new MoveInGalleryAdapter(getActivity(),imageList);
        mGrid.setAdapter(adapter);
    }

    private void insertAttributeImagePath (String imagePath) {

        // This method reads the area from the application again rather than using currentArea.
        for (MoveInRoomTypeAttributes moveInRoomTypeAttributes :
                getApplication().getCurrentMoveInUnitArea().attributes) {

            if (moveInRoomTypeAttributes.attributeId.equalsIgnoreCase(attributeId)) {

                // A list is created for an attribute with no photos yet, so its first photo can be
                // stored. imageList then points at that new list.
                if (moveInRoomTypeAttributes.imageAttachments == null) {
                    moveInRoomTypeAttributes.imageAttachments = new ArrayList<ImageAttachments>();
                }
                ImageAttachments attachments = new ImageAttachments();
                attachments.attributeImagePath = imagePath;
                // A newly captured photo is marked as not uploaded.
                attachments.isUploaded = false;
                moveInRoomTypeAttributes.imageAttachments.add(attachments);
                imageList = moveInRoomTypeAttributes.imageAttachments;
            }
        }
    }

    private void editImage () {

        Intent intent = new Intent(getActivity(),ImageEditActivity.class);
        intent.putExtra("attributeImagePath",imagePath);
        intent.putExtra("IMAGE_WARTER_MARK_DETAILS",
                new String[]{currentArea.description, getCurrentAttributeName()});
        startActivity(intent);
    }

    private String getCurrentAttributeName () {

        // Unlike getAttribiteImages, this method returns the first case-insensitive match.
        for(MoveInRoomTypeAttributes attributes : currentArea.attributes) {
            if (attributes.attributeId.equalsIgnoreCase(attributeId)) {
                return attributes.description;
            }
        }
        return "";
    }
}
