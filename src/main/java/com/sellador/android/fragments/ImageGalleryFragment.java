/*
 * Shows the photos attached to one attribute of one area of the move-out held by the application
 * object, and lets the user take, delete and open them. Arguments select the area and attribute.
 * init resolves the area and getAttribiteImages points imageList at that attribute's attachment
 * list, so the grid, deletions and saves all act on the model's own list. A camera photo is
 * written to a file whose path is kept in imagePath, added to the attribute and saved, then opened
 * in the editor. In move-in mode the grid shows the attribute's move-in attachments and the slide
 * view gets their remote URLs.
 */
package com.sellador.android.fragments;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.GalleryImageSlideActivity;
import com.sellador.android.activities.ImageEditActivity;
import com.sellador.android.adapters.MoveOutGalleryAdapter;
import com.sellador.android.enums.MediaType;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.model.ImageAttachments;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.utils.MediaUtils;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-choice mode drives selection and deletion through an action mode, and a plain tap opens
 * the slide view; both are wired in onCreateView.
 */
public class ImageGalleryFragment extends BaseFragment implements AbsListView.MultiChoiceModeListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = ImageGalleryFragment.class.getSimpleName();
    private GridView mGrid;
    private YottaApplication application;
    private MoveOutGalleryAdapter adapter;
    /**
     * Both ids come from the arguments and are matched ignoring case against roomTypeId and
     * attributeId.
     */
    private String attributeId, areaId;
    /**
     * Refers to the matched attribute's attachment list rather than a copy, so removing from it
     * changes the move-out model before it is saved.
     */
    private List<ImageAttachments> imageList;
    /**
     * In preview mode the capture button is hidden and grid selection is never enabled, so nothing
     * here can be deleted.
     */
    private boolean isInPreviewMode;
    private boolean isMoveInMode;
    private MoveOut currentMoveout;
    private MoveOutRoomType currentArea;
    private static final int CAPTURE_IMAGE_CODE = 1000;
    /**
     * Absolute path of the file handed to the camera; set before the camera starts and read again
     * in onActivityResult.
     */
    private String imagePath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A capture under way keeps its path when the system recreates this screen meanwhile.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_gallery_layout, container, false);
        // Arguments are read before init because init matches the area by areaId, and
        // getAttribiteImages matches by attributeId.
        if (getArguments() != null) {
            attributeId = getArguments().getString("moveOutAreaUnitAttributeId");
            areaId = getArguments().getString("moveOutAreaUnitId");
            isInPreviewMode = getArguments().getBoolean("IS_IN_PREVIEW_MODE");
            isMoveInMode = getArguments().getBoolean("IS_MOVEIN_MODE");
        }
        // init and getAttribiteImages finish the activity when the application holds no move-out
        // or area, but the view is still built afterwards.
        init();
        getAttribiteImages();
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        TextView mPropertyName = (TextView) view.findViewById(R.id.move_out_inspection_property_name);
        TextView mMoveOutDate = (TextView) view.findViewById(R.id.move_out_inspection_move_out_date);
        TextView mUnitNoAndUnitType = (TextView) view.findViewById(R.id.move_out_inspection_unit_no);
        TextView mTennentName = (TextView) view.findViewById(R.id.move_out_inspection_tennent_name);
        // The header is filled only when a move-out exists; otherwise the four text views keep
        // their layout text.
        if (currentMoveout != null) {
            mPropertyName.setText(currentMoveout.dbaName);
            mMoveOutDate.setText(Utils.getDateFromTicks(currentMoveout.moveOutDate));
            mUnitNoAndUnitType.setText(String.format("%s / %s", currentMoveout.unitNumber, currentMoveout.unitType));
            mTennentName.setText(currentMoveout.tenantName);
        }
        ImageButton mCapturePhoto = (ImageButton) view.findViewById(R.id.capture_picture);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (isInPreviewMode)
            mCapturePhoto.setVisibility(View.INVISIBLE);
        else {
            mCapturePhoto.setVisibility(View.VISIBLE);
            mCapturePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    captureImage();
                }
            });
        }
        mGrid = (GridView) view.findViewById(R.id.move_out_gallery_grid);
        // The adapter is built on whatever list getAttribiteImages picked, or on null if no
        // attribute matched.
        adapter = new MoveOutGalleryAdapter(requireActivity(), imageList);
        mGrid.setAdapter(adapter);
        if (!isInPreviewMode) {
            // In modal multi-choice mode, checking an item starts an action mode that calls the
            // listener methods below.
            mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            mGrid.setMultiChoiceModeListener(this);
        }
        mGrid.setOnItemClickListener(this);
        return view;
    }


    /**
     * Caches the application, move-out and area. It then replaces the area with the room type
     * whose roomTypeId equals areaId and stores it back in the application, so later
     * getCurrentMOUnitArea calls return it. With no match, the application's area stays; with
     * several, the last wins.
     */
    private void init() {
        application = (YottaApplication) requireActivity().getApplication();
        currentMoveout = application.getCurrentMoveOut();
        currentArea = application.getCurrentMOUnitArea();
        if (currentMoveout == null || currentMoveout.roomTypes == null || currentArea == null) {
            shortToast(getString(R.string.unknown_app_state));
            requireActivity().finish();
            return;
        }
        for (MoveOutRoomType mMoveOutRoomType : currentMoveout.roomTypes) {
            if (mMoveOutRoomType.roomTypeId.equalsIgnoreCase(areaId)) {
                currentArea = mMoveOutRoomType;
                application.setCurrentMoveOutArea(currentArea);
            }
        }
    }

    /**
     * Nothing happens if no activity can take a picture. Otherwise the camera writes into a new
     * file given as a content URI, and its result returns to onActivityResult under
     * CAPTURE_IMAGE_CODE.
     */
    private void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            File photoFile = MediaUtils.createFile(getActivity(), MediaType.PICTURE);
            imagePath = photoFile.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    getContentUriFromFilePath(photoFile));
            startActivityForResult(intent, CAPTURE_IMAGE_CODE);
        }
    }

    private Uri getContentUriFromFilePath(File filePath) {
        // FileProvider needs this authority string to match a provider declared in the manifest,
        // or getUriForFile throws.
        return FileProvider.getUriForFile(requireActivity(),
                "com.sellador.android", filePath);
    }


    /**
     * Takes the matching attribute's own list, or its nested move-in list in move-in mode.
     * imageList is left as it was when nothing matches.
     */
    private void getAttribiteImages() {
        if (currentArea != null) {
            for (MoveOutRoomTypeAttributes attributes : currentArea.attributes) {
                if (attributes.attributeId.equalsIgnoreCase(attributeId)) {
                    if (isMoveInMode)
                        imageList = attributes.moveInRoomTypeAttribute.imageAttachments;
                    else
                        imageList = attributes.imageAttachments;
                }
            }
        } else {
            shortToast(getString(R.string.unknown_app_state));
            requireActivity().finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTitle("Select Items");
        // The action mode starts when the first item is checked, so the subtitle starts at one
        // item.
        mode.setSubtitle(getString(R.string.one_item_selected));
        requireActivity().getMenuInflater().inflate(R.menu.gallery_view_options_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only delete is handled; any other item still returns true and so is consumed.
        switch (item.getItemId()) {
            case R.id.item_delete:
                deleteAttributeImages(adapter.getSelection());
                mode.finish();
                shortToast("Deleted");
                break;
        }
        return true;
    }

    /**
     * Selection keys are positions and are only logged; entries are matched by path, ignoring
     * case. Each matching list entry is removed and its file deleted. Any exception is logged, and
     * the save and grid rebuild still follow.
     */
    private void deleteAttributeImages(HashMap<Integer, ImageAttachments> deleteList) {
        try {
            String path;
            for (Map.Entry<Integer, ImageAttachments> selection : deleteList.entrySet()) {
                int pos = selection.getKey();
                path = selection.getValue().attributeImagePath;
                Log.d("Path", "Position  " + pos);
                for (int i = 0; i <= imageList.size() - 1; i++) {
                    String listedPath = imageList.get(i).attributeImagePath;
                    if (listedPath.equalsIgnoreCase(path)) {
                        Log.d("Path", path);
                        imageList.remove(i);
                        File file = new File(listedPath);
                        if (file.exists())
                            file.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateAttributeImages() :: " + e.toString());
        }
        // imageList already is the attribute's list, so the removals are in the model before this
        // save.
        setAtributeImages(imageList);
        application.saveCurrentMoveout();
        adapter.clearSelection();
        getAttribiteImages();
        // A new adapter replaces the old one so the grid shows the shortened list with no leftover
        // selection.
        adapter = new MoveOutGalleryAdapter(requireActivity(), imageList);
        mGrid.setAdapter(adapter);
    }

    /**
     * Only the field is reassigned, and the move-out is saved once per matching attribute; the
     * attribute's own list field is not touched here.
     */
    private void setAtributeImages(List<ImageAttachments> imageList) {
        for (MoveOutRoomTypeAttributes attributes : currentArea.attributes) {
            if (attributes.attributeId.equalsIgnoreCase(attributeId)) {
                this.imageList=imageList;
                application.saveCurrentMoveout();
            }
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs when delete finishes the mode or the user backs out, so stale checks never carry
        // over.
        adapter.clearSelection();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The checked count already includes this change, so checking a third item gives 3 and the
        // subtitle reads "3" followed by the items-selected text.
        int selCount = mGrid.getCheckedItemCount();
        if (checked)
            adapter.setNewSelection(position, imageList.get(position));
        else
            adapter.removeSelection(position);
        if (selCount == 1)
            mode.setSubtitle(getString(R.string.one_item_selected));
        else
            mode.setSubtitle(String.format("%s %s", selCount, getString(R.string.items_selected)));
    }

    /**
     * The slide view gets every image of the attribute and starts at the tapped position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent galleryIntent = new Intent(getActivity(), GalleryImageSlideActivity.class);
        galleryIntent.putExtra("moveOutAreaUnitAttributeId", attributeId);
        if (isMoveInMode)
            galleryIntent.putStringArrayListExtra("ATTRIBUTE_IMAGES", getMoveinImagesPaths());
        else
            galleryIntent.putStringArrayListExtra("ATTRIBUTE_IMAGES", getPreviewImagesPath());
        galleryIntent.putExtra("IS_IN_PREVIEW_MODE", isInPreviewMode);
        galleryIntent.putExtra("IS_MOVEIN_MODE", isMoveInMode);
        galleryIntent.putExtra("PREVIEW_PAGE", position);
        startActivity(galleryIntent);
    }

    /**
     * Re-reads the area from the application and attributeId from the arguments, then returns the
     * local paths of the attribute's own attachments in list order.
     */
    private ArrayList<String> getPreviewImagesPath() {
        ArrayList<String> previewImages = new ArrayList<>();
        application = (YottaApplication) requireActivity().getApplication();
        currentArea = application.getCurrentMOUnitArea();
        if (getArguments() != null)
            attributeId = getArguments().getString("moveOutAreaUnitAttributeId");
        for (MoveOutRoomTypeAttributes mMoveOutRoomTypeAttribute : currentArea.attributes) {
            if (mMoveOutRoomTypeAttribute.attributeId.equalsIgnoreCase(attributeId)) {
                for (ImageAttachments attachments : mMoveOutRoomTypeAttribute.imageAttachments) {
                    Log.d(TAG, "Adding Path " + attachments.attributeImagePath + mMoveOutRoomTypeAttribute.imageAttachments.size());
                    previewImages.add(attachments.attributeImagePath);
                }
            }
        }
        return previewImages;

    }

    /**
     * Same lookup as getPreviewImagesPath, but collects awsImageUrl values from the move-in
     * attachments.
     */
    private ArrayList<String> getMoveinImagesPaths() {
        ArrayList<String> moveinimages = new ArrayList<>();
        application = (YottaApplication) requireActivity().getApplication();
        currentArea = application.getCurrentMOUnitArea();
        if (getArguments() != null)
            attributeId = getArguments().getString("moveOutAreaUnitAttributeId");
        for (MoveOutRoomTypeAttributes mMoveOutRoomTypeAttribute : currentArea.attributes) {
            if (mMoveOutRoomTypeAttribute.attributeId.equalsIgnoreCase(attributeId)) {
                for (ImageAttachments attachments : mMoveOutRoomTypeAttribute.moveInRoomTypeAttribute.imageAttachments) {
                    moveinimages.add(attachments.awsImageUrl);
                }
            }
        }
        return moveinimages;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes back to the previous fragment and is reported as handled even when
                // there is no fragment manager.
                if (getFragmentManager() != null)
                    getFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume() {
        // Redraws the grid from the current list whenever this screen comes back, such as after
        // the editor or slide view opened from here.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen that init finished has no move-out to add the photo to.
        if (currentMoveout == null || currentArea == null) {
            return;
        }
        // The photo is first recorded and saved, then the grid is rebuilt, then the editor opens
        // on the same file. imagePath may have been restored from saved state.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAPTURE_IMAGE_CODE) {
                insertAttribueImaePath(imagePath);
                updateUI();
                editImage();
            }
        } else if (resultCode == Activity.RESULT_CANCELED)
            YLog.w(TAG, "Request Cancelled" + requestCode);

    }

    /**
     * Reloads the list and rebuilds the adapter rather than notifying the old one.
     */
    private void updateUI() {
        getAttribiteImages();
        adapter = new MoveOutGalleryAdapter(requireActivity(), imageList);
        mGrid.setAdapter(adapter);

    }

    /**
     * Uses the application's current area, which init set. It creates the attachment list when
     * missing, appends an entry marked as not uploaded, and points imageList at that list. This
     * always adds to the attribute's own list, even in move-in mode.
     */
    private void insertAttribueImaePath(String path) {
        MoveOutRoomType currentMoveoutArea = getApplication().getCurrentMOUnitArea();
        for (MoveOutRoomTypeAttributes mMoveOutRoomTypeAttribute : currentMoveoutArea.attributes) {
            if (mMoveOutRoomTypeAttribute.attributeId.equalsIgnoreCase(attributeId)) {
                if (mMoveOutRoomTypeAttribute.imageAttachments == null)
                    mMoveOutRoomTypeAttribute.imageAttachments = new ArrayList<>();
                ImageAttachments attachments = new ImageAttachments();
                attachments.attributeImagePath = path;
                attachments.isUploaded = false;
                mMoveOutRoomTypeAttribute.imageAttachments.add(attachments);
                imageList = mMoveOutRoomTypeAttribute.imageAttachments;
            }
        }
        saveMo();
    }

    /**
     * The first change to an OPEN move-out moves it to PENDING; other states are kept, then the
     * move-out is persisted.
     */
    private void saveMo() {
        if (getApplication().getCurrentMoveOut().moveOutstate == MoveOutType.OPEN) {
            getApplication().getCurrentMoveOut().moveOutstate = MoveOutType.PENDING;
        }
        getApplication().saveCurrentMoveout();
    }

    private void editImage() {
        Intent editImage = new Intent(getActivity(), ImageEditActivity.class);
        editImage.putExtra("attributeImagePath", imagePath);
        // The watermark array is ordered as property name, unit number, area description,
        // attribute name.
        editImage.putExtra("IMAGE_WARTER_MARK_DETAILS", new String[]{currentMoveout.dbaName, currentMoveout.unitNumber, currentArea.description, getCurrentAttributeName()});
        startActivity(editImage);
    }

    /**
     * Returns the description of the first attribute whose id matches, ignoring case, or an empty
     * string if none matches.
     */
    private String getCurrentAttributeName() {
        String attributeName = "";
        for (MoveOutRoomTypeAttributes mMoveOutRoomTypeAttribute : currentArea.attributes) {
            if (mMoveOutRoomTypeAttribute.attributeId.equalsIgnoreCase(attributeId)) {
                attributeName = mMoveOutRoomTypeAttribute.description;
                break;
            }
        }
        return attributeName;
    }
}
