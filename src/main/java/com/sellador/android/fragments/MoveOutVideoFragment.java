/*
 * Lists, records, plays and deletes the video comment of one attribute in a move-out room type.
 * The area and attribute ids come from the arguments, and the move-out and room come from the
 * application. In move-in mode the list shows the attribute's move-in URL in place of the local
 * path. A recorded video is copied into a file from MediaUtils.createFile, its path is written to
 * the attribute and the move-out is saved; a multi-select delete clears that field again. Preview
 * mode hides capture and turns off selection. Each change rebuilds contentList and gives the grid
 * a new adapter.
 */
package com.sellador.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.adapters.MoveOutVideoAdapter;
import com.sellador.android.enums.MediaType;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.utils.MediaUtils;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoveOutVideoFragment extends BaseFragment implements AbsListView.MultiChoiceModeListener,
		AdapterView.OnItemClickListener {
	
	private static final String TAG = MoveOutVideoFragment.class.getSimpleName();
	/**
	 * 16 MiB, that is 16,777,216 bytes, passed to the camera as EXTRA_SIZE_LIMIT.
	 */
	private static final int VIDEO_CAPTURE_FILE_SIZE = 1024 * 1024 * 16;
	private static final int VIDEO_CAPTURE_DURATION_LIMIT = 120; // in seconds
	private MoveOutRoomType currentArea;
	private MoveOut currentMoveout;
	private GridView mGrid;
	private MoveOutVideoAdapter adapter;
	private YottaApplication application;
	private String areaId;
	private String attributeId;
	private String videoPath;
	private List<String> contentList;
	private ImageButton captureImage;
	private boolean isMoveInMode;
	/**
	 * Identifies the camera result in onActivityResult.
	 */
	private static final int CAPTURE_VIDEO_CODE = 1001;
	private boolean isInPreview;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_gallery_layout, container, false);
		// Without arguments both modes stay false and both ids stay null, so no attribute matches
		// and the list comes out empty.
		if(getArguments() !=null){
			isMoveInMode = getArguments().getBoolean("IS_MOVEIN_MODE");
			isInPreview = getArguments().getBoolean("IS_IN_PREVIEW_MODE");
			attributeId = getArguments().getString("moveOutAreaUnitAttributeId");
			areaId = getArguments().getString("moveOutAreaUnitId");
		}
		// Must be found before getAttributeVideos, which sets this button's visibility.
		captureImage = (ImageButton) v.findViewById(R.id.capture_picture);
		captureImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				captureVideo();
			}
		});
		// init supplies currentArea and currentMoveout. getAttributeVideos and the header fields
		// below depend on them, so nothing more is set up when it finishes the screen.
		if (!init()) {
			return v;
		}
		getAttributeVideos();
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		((TextView) v.findViewById(R.id.move_out_inspection_property_name)).setText(currentMoveout.dbaName);
		((TextView) v.findViewById(R.id.move_out_inspection_move_out_date)).setText(Utils.getDateFromTicks(currentMoveout.moveOutDate));
		((TextView) v.findViewById(R.id.move_out_inspection_unit_no)).setText(String.format("%s / %s", currentMoveout.unitNumber,
				currentMoveout.unitType));
		((TextView) v.findViewById(R.id.move_out_inspection_tennent_name)).setText(currentMoveout.tenantName);
		mGrid = (GridView) v.findViewById(R.id.move_out_gallery_grid);
		adapter = new MoveOutVideoAdapter(requireActivity(), contentList);
		mGrid.setAdapter(adapter);
		if (!isInPreview) {
			mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
			mGrid.setMultiChoiceModeListener(this);
		}
		mGrid.setOnItemClickListener(this);
		return v;
	}
	
	/**
	 * Returns false, and finishes the activity with a toast, when the application holds no
	 * move-out. When it has no current room, the room whose roomTypeId matches areaId ignoring
	 * case is used and stored. With several matches the last one wins, and with none currentArea
	 * stays null.
	 */
	private boolean init() {
		application = (YottaApplication) requireActivity().getApplication();
		currentArea = application.getCurrentMOUnitArea();
		currentMoveout = application.getCurrentMoveOut();
		if (currentMoveout != null) {
			if (currentArea == null) {
				for (MoveOutRoomType roomType : currentMoveout.roomTypes) {
					if (roomType.roomTypeId.equalsIgnoreCase(areaId)) {
						currentArea = roomType;
						application.setCurrentMoveOutArea(currentArea);
					}
				}
			}
		} else {
			shortToast(getString(R.string.unknown_app_state));
			requireActivity().finish();
			return false;
		}
		return true;
	}
	
	private void captureVideo() {
		takeVideo();
	}
	
	/**
	 * An attribute is listed only when its id matches and videoCommentPath is non-empty, even in
	 * move-in mode where the URL is added. The capture button shows only when the list is empty
	 * and the screen is not in preview. Example: in move-in mode, an attribute with an empty
	 * videoCommentPath and a set awsVideoUrl lists nothing and shows capture.
	 */
	private void getAttributeVideos() {
		contentList = new ArrayList<String>();
		for (MoveOutRoomTypeAttributes attribute : currentArea.attributes) {
			if (attribute.attributeId.equalsIgnoreCase(attributeId) && !TextUtils.isEmpty(attribute.videoCommentPath)) {
				if (isMoveInMode) {
					contentList.add(attribute.moveInRoomTypeAttribute.awsVideoUrl);
				} else {
					contentList.add(attribute.videoCommentPath);
					
				}
			}
		}
		
		if (contentList.size() <= 0 && !isInPreview) {
			captureImage.setVisibility(View.VISIBLE);
		} else {
			captureImage.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.setTitle("Select Items");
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
		switch (item.getItemId()) {
			case R.id.item_delete:
				// The selection maps grid positions to paths, as filled by
				// onItemCheckedStateChanged.
				deleteAttributeVideos(adapter.getSelection());
				mode.finish();
				break;
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Entries are matched by path ignoring case, removed from contentList, and their file deleted
	 * if it exists. A URL entry has no local file, so only the list changes for it. Exceptions are
	 * logged, and the attribute field is cleared afterwards in every case.
	 */
	private void deleteAttributeVideos(HashMap<Integer, String> toRemove) {
		try {
			for (Map.Entry<Integer, String> entry : toRemove.entrySet()) {
				final int key = entry.getKey();
				String deletePath = entry.getValue();
				YLog.d("Path", "Position  " + key);
				for (int index = 0; index <= contentList.size() - 1; index++) {
					String path = contentList.get(index);
					if (path.equalsIgnoreCase(deletePath)) {
						YLog.d("Path", deletePath);
						contentList.remove(index);
						File file = new File(path);
						if (file.exists()) {
							file.delete();
						}
					}
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, "updateAttributeImages() :: " + e.toString());
		}
		deleteVideoComment();
		application.saveCurrentMoveout();
		adapter.clearSelection();
		// getAttributeVideos assigns a new list, so the old adapter still holds the old one. A new
		// adapter is needed.
		getAttributeVideos();
		adapter = new MoveOutVideoAdapter(requireActivity(), contentList);
		mGrid.setAdapter(adapter);
	}
	
	private void deleteVideoComment() {
		// Clears the field on every attribute with the matching id and saves after each one.
		for (MoveOutRoomTypeAttributes attribute : currentArea.attributes) {
			if (attribute.attributeId.equalsIgnoreCase(attributeId)) {
				// The listed video is cleared: the move-in one in move-in mode.
				if (isMoveInMode) {
					attribute.moveInRoomTypeAttribute.awsVideoUrl = null;
				} else {
					attribute.videoCommentPath = null;
				}
				application.saveCurrentMoveout();
			}
		}
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Runs on delete and on cancel alike, so no stale selection is left in the adapter.
		adapter.clearSelection();
	}
	
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// The checked count already includes this change. Example: a second check gives 2 and a
		// subtitle of "2" followed by items_selected.
		int itemsSelected = mGrid.getCheckedItemCount();
		if (checked) {
			// Selections are kept by position along with the path, for deleteAttributeVideos.
			adapter.setNewSelection(position, contentList.get(position));
		} else {
			adapter.removeSelection(position);
		}
		if (itemsSelected == 1) {
			mode.setSubtitle(getString(R.string.one_item_selected));
		} else {
			mode.setSubtitle(String.format("%s %s", itemsSelected, getString(R.string.items_selected)));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Runs for taps made while no selection mode is active.
		playVideo(contentList.get(position));
	}
	
	private void playVideo(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			// A move-in video is a URL; a recording here is a local path, which the player gets
			// through the FileProvider with read permission.
			Uri uri = filePath.startsWith("http") ? Uri.parse(filePath)
					: FileProvider.getUriForFile(requireActivity(), "com.sellador.android", new File(filePath));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setDataAndType(uri, "video/*"); // Set the MIME type
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Returns to the previous fragment in the back stack, and the event counts as
				// handled even when no manager exists.
				if (getFragmentManager() != null) {
					getFragmentManager().popBackStack();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		// No adapter exists when init finished the screen.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A screen that init finished has no move-out to add the video to.
		if (currentMoveout == null) {
			return;
		}
		// Each capture gets a new destination file, and videoPath is replaced. The URI the camera
		// returns is read through a file descriptor and copied there.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case CAPTURE_VIDEO_CODE:
					YLog.i(TAG, "onActivityResult() :: CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE " + requestCode + " " + requestCode + " " + intent
							+ " " + videoPath);
					final File file = MediaUtils.createFile(getActivity(), MediaType.VIDEO);
					videoPath = file.getAbsolutePath();
					Uri uri = intent.getData();
					// Only a copied video is stored; a failed copy has shown not_local_file.
					if (processFileSelected(uri, videoPath)) {
						insertVideoComment(videoPath);
						updateUI();
					}
					break;
			}
		} else {
			if (resultCode == Activity.RESULT_CANCELED) {
				YLog.w(TAG, "Request Cancelled" + requestCode);
			}
		}
	}
	
	private void insertVideoComment(String path) {
		// Writes the path to every attribute with the matching id and saves after each one.
		for (MoveOutRoomTypeAttributes attribute : currentArea.attributes) {
			if (attribute.attributeId.equalsIgnoreCase(attributeId)) {
				attribute.videoCommentPath = path;
				application.saveCurrentMoveout();
			}
		}
	}
	
	/**
	 * contentList is replaced by getAttributeVideos, so the grid needs a new adapter holding the
	 * new list.
	 */
	private void updateUI() {
		getAttributeVideos();
		adapter = new MoveOutVideoAdapter(requireActivity(), contentList);
		mGrid.setAdapter(adapter);
	}
	
	private void takeVideo() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		
		// Without an app that handles ACTION_VIDEO_CAPTURE nothing happens and no message is
		// shown. The limits passed are 120 seconds and 16 MiB.
		if (cameraIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
			cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_CAPTURE_DURATION_LIMIT);
			cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_CAPTURE_FILE_SIZE);
			startActivityForResult(cameraIntent, CAPTURE_VIDEO_CODE);
		}
	}
	
	/**
	 * A null URI, a null descriptor or a failed copy each show the not_local_file toast. Other
	 * exceptions are only printed. Returns true once the video is copied.
	 */
	private boolean processFileSelected(Uri uri, String destinationPath) {
		try {
			if (uri != null) {
				File dest = new File(destinationPath);
				// The content is opened read-only. The destination is the file created in
				// onActivityResult, which copyExternalFile fills.
				ParcelFileDescriptor descriptor = requireActivity().getContentResolver()
						.openFileDescriptor(uri, "r");
				if (descriptor != null) {
					FileDescriptor fd = descriptor.getFileDescriptor();
					try {
						Utils.copyExternalFile(fd, dest);
						return true;
					} catch (IOException e) {
						shortToast(getString(R.string.not_local_file));
					}
				} else {
					shortToast(getString(R.string.not_local_file));
				}
			} else {
				shortToast(getString(R.string.not_local_file));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
