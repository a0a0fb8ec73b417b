/*
 * Shows the voice comment stored on one attribute of a move-out area in a grid, and lets the user
 * record, play back and delete it. onCreateView reads the fragment arguments, init() resolves the
 * current move-out and area from the application, and getAttributeAudio() builds contentList from
 * the matching attribute for the adapter. Recording and playback both open VoiceRecorderActivity.
 * A returned path is written into the attribute, saved through the application, and the list and
 * adapter are rebuilt. Deleting through the multi-select action mode removes the selected files,
 * clears the attribute's field, saves, and rebuilds the list the same way.
 */
package com.sellador.android.fragments;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.VoiceRecorderActivity;
import com.sellador.android.adapters.MoveOutAudioAdapter;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoveOutAudioFragment extends BaseFragment implements AbsListView.MultiChoiceModeListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = MoveOutAudioFragment.class
			.getSimpleName();

	/**
	 * One request code serves both the record and playback launches, and onActivityResult accepts
	 * results only under this code.
	 */
	private static final int CAPTURE_AUDIO_CODE = 1002;
	private static final int VIDEO_CAPTURE_DURATION_LIMIT = 120;
	private static final int VIDEO_CAPTURE_FILE_SIZE = 16 * 1024 * 1024;
	private ImageButton captureImage;
	private GridView mGrid;
	private MoveOutAudioAdapter adapter;
	/**
	 * Holds the voice paths or URLs shown in the grid; getAttributeAudio() replaces it with a new
	 * list each time, so whoever rebuilds it must also build a new adapter.
	 */
	private List<String> contentList;
	/**
	 * The area whose attributes are searched by attributeId; it comes from the application, or
	 * else is matched by areaId in init().
	 */
	private MoveOutRoomType currentArea;
	private MoveOut currentMoveout;

	private String areaId;
	private String attributeId;
	private boolean isMoveInMode;
	/**
	 * In preview the capture button stays hidden and multi-select is never enabled, so items can
	 * only be played.
	 */
	private boolean isInPreview;
	private YottaApplication application;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.image_gallery_layout,
				container, false);
		// All four arguments are read before init() and getAttributeAudio(), which use areaId and
		// attributeId to locate the attribute.
		isMoveInMode = getArguments().getBoolean("IS_MOVEIN_MODE");
		isInPreview = getArguments().getBoolean("IS_IN_PREVIEW_MODE");
		attributeId = getArguments().getString("moveOutAreaUnitAttributeId");
		areaId = getArguments().getString("moveOutAreaUnitId");

		// The capture button must be looked up before getAttributeAudio(), which sets its
		// visibility.
		captureImage = (ImageButton) view.findViewById(R.id.capture_picture);
		captureImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				recordAudio();
			}
		});
		// init() must run first because getAttributeAudio() reads currentArea and the header
		// below reads currentMoveout, so nothing more is set up when it finishes the screen.
		if (!init()) {
			return view;
		}
		getAttributeAudio();

		ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowHomeEnabled(true);

		((TextView) view.findViewById(R.id.move_out_inspection_property_name))
				.setText(currentMoveout.dbaName);
		((TextView) view.findViewById(R.id.move_out_inspection_move_out_date))
				.setText(Utils.getDateFromTicks(currentMoveout.moveOutDate));
		((TextView) view.findViewById(R.id.move_out_inspection_unit_no))
				.setText(String.format("%s / %s", currentMoveout.unitNumber,
						currentMoveout.unitType));
		((TextView) view.findViewById(R.id.move_out_inspection_tennent_name))
				.setText(currentMoveout.tenantName);

		mGrid = (GridView) view.findViewById(R.id.move_out_gallery_grid);
		// The adapter wraps the list built by getAttributeAudio(), so it must be created after
		// that call.
		adapter = new MoveOutAudioAdapter(getActivity(), contentList);
		mGrid.setAdapter(adapter);
		if (!isInPreview) {
			mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
			mGrid.setMultiChoiceModeListener(this);
		}
		mGrid.setOnItemClickListener(this);
		return view;

	}

	/**
	 * Returns false, after a toast and finishing the activity, when the application holds no
	 * current move-out. If no area is set, every room type is scanned for a case-insensitive
	 * roomTypeId match; the loop does not break, so the last match wins and is stored back into
	 * the application.
	 */
	private boolean init() {
		application = (YottaApplication) getActivity().getApplication();
		currentArea = application.getCurrentMOUnitArea();
		currentMoveout = application.getCurrentMoveOut();
		if (currentMoveout != null) {
			if (currentArea == null) {
				for (MoveOutRoomType roomType : currentMoveout.roomTypes) {
					if (roomType.roomTypeId
							.equalsIgnoreCase(areaId)) {
						currentArea = roomType;
						application.setCurrentMoveOutArea(currentArea);
					}
				}
			}
		} else {
			shortToast(getString(R.string.unknown_app_state));
			getActivity().finish();
			return false;
		}
		return true;
	}

	/**
	 * Mode 0 asks the recorder to record; the new file's path comes back in onActivityResult under
	 * VOICE_PATH.
	 */
	private void recordAudio() {
		Intent intent = new Intent(getActivity(), VoiceRecorderActivity.class);
		intent.putExtra("VOICE_OPERATION_MODE", 0);
		startActivityForResult(intent, CAPTURE_AUDIO_CODE);

	}

	/**
	 * In move-in mode the matching attribute's awsVoiceUrl is added without an emptiness check;
	 * otherwise voiceCommetPath is added only when non-empty. Each attribute holds one voice path,
	 * so the list has one entry per matching attribute.
	 */
	private void getAttributeAudio() {
		contentList = new ArrayList<>();
		for (MoveOutRoomTypeAttributes attributes : currentArea.attributes) {
			if (attributes.attributeId.equalsIgnoreCase(attributeId)) {
				if (isMoveInMode) {
					contentList.add(attributes.moveInRoomTypeAttribute.awsVoiceUrl);
				} else {
					if (!TextUtils.isEmpty(attributes.voiceCommetPath)) {
						contentList.add(attributes.voiceCommetPath);
					}

				}
			}
		}

		// With one saved comment the size is 1 and the button becomes INVISIBLE, keeping its
		// layout space; with none and not in preview it is shown.
		if (contentList.size() <= 0 && !isInPreview) {
			captureImage.setVisibility(View.VISIBLE);
		} else {
			captureImage.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.setTitle("Select Items");
		// The action mode starts on the first checked item, so the subtitle starts at one.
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
		if (item.getItemId() == R.id.item_delete) {
			// The adapter's selection maps each grid position to its path, and deletion matches by
			// path.
			deleteAttributeAudio(adapter.getSelection());
			mode.finish();
			shortToast("Deleted");
		}
		return true;
	}

	/**
	 * Each selected path is compared case-insensitively with every list entry, and a matching file
	 * on disk is deleted. Exceptions in this loop are only logged, so the attribute is still
	 * cleared and saved afterwards.
	 */
	private void deleteAttributeAudio(HashMap<Integer, String> selection) {
		/*
		 * remove the images from content list. also update the RoomAttribute
		 * details .
		 */

		try {
			for (Map.Entry<Integer, String> pair : selection.entrySet()) {
				int postion = pair.getKey();
				String path = pair.getValue();
				Log.d("Path", "Position  " + postion);
				for (int i = 0; i <= contentList.size() - 1; i++) {
					String filePath = contentList.get(i);
					if (filePath.equalsIgnoreCase(path)) {

						Log.d("Path", path);
						contentList.remove(i);
						File file = new File(filePath);
						if (file.exists()) {
							file.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "updateAttributeImages() :: " + e.toString());
		}
		// The attribute field is cleared whatever was selected, since it holds the only voice path
		// for this attribute.
		deleteVoiceComment();
		application.saveCurrentMoveout();
		adapter.clearSelection();
		// getAttributeAudio() creates a new list, so a new adapter is needed; the old one would
		// keep showing the stale list.
		getAttributeAudio();
		adapter = new MoveOutAudioAdapter(getActivity(), contentList);
		mGrid.setAdapter(adapter);
	}

	private void deleteVoiceComment() {
		// Saves after each matching attribute, and clears the same field that getAttributeAudio()
		// read for the current mode.
		for (MoveOutRoomTypeAttributes attributes : currentArea.attributes) {
			if (attributes.attributeId.equalsIgnoreCase(attributeId)) {
				// The listed voice comment is cleared: the move-in one in move-in mode.
				if (isMoveInMode) {
					attributes.moveInRoomTypeAttribute.awsVoiceUrl = null;
				} else {
					attributes.voiceCommetPath = null;
				}
				application.saveCurrentMoveout();
			}
		}

	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		adapter.clearSelection();
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
			boolean checked) {
		// The grid's count already includes this change; for example, checking a second item gives
		// 2 and the subtitle reads "2 items selected".
		final int checkedCount = mGrid.getCheckedItemCount();
		if (checked) {
			// The path is stored with the position so that deletion can match entries by path.
			adapter.setNewSelection(position,
					contentList.get(position));
		} else {
			adapter.removeSelection(position);
		}
		if (checkedCount != 1) {
			mode.setSubtitle(String.format("%s %s", checkedCount,
					getString(R.string.items_selected)));
		} else {
			mode.setSubtitle(getString(R.string.one_item_selected));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View container, int position,
			long id) {
		playAudio(contentList.get(position));
	}

	private void playAudio(String path) {
		// Playback reuses CAPTURE_AUDIO_CODE, so an OK result from playback also goes through
		// insertVoiceComment with the returned path.
		if (!TextUtils.isEmpty(path) && path != null) {
			Intent intent = new Intent(getActivity(), VoiceRecorderActivity.class);
			// Mode 1 with VOICE_PATH asks the recorder to play that file instead of recording.
			intent.putExtra("VOICE_OPERATION_MODE", 1);
			intent.putExtra("VOICE_PATH", path);
			startActivityForResult(intent, CAPTURE_AUDIO_CODE);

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
		// No adapter exists when init finished the screen.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A screen that init finished has no move-out to add the voice comment to.
		if (currentMoveout == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CAPTURE_AUDIO_CODE) {
				// The path is stored in voiceCommetPath in both modes, while getAttributeAudio()
				// lists awsVoiceUrl in move-in mode.
				insertVoiceComment(data.getStringExtra("VOICE_PATH"));
				updateUI();
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// the user canceled the media capture operation
			YLog.w(TAG, "Request Cancelled" + requestCode);
		}
	}

	/**
	 * Overwrites any earlier path on every matching attribute and saves each time.
	 */
	private void insertVoiceComment(String filePath) {
		for (MoveOutRoomTypeAttributes attributes : currentArea.attributes) {
			if (attributes.attributeId.equalsIgnoreCase(attributeId)) {
				attributes.voiceCommetPath = filePath;
				application.saveCurrentMoveout();
			}
		}

	}

	/**
	 * Needed after a new recording because getAttributeAudio() swaps in a new list that the
	 * current adapter does not wrap.
	 */
	private void updateUI() {
		getAttributeAudio();
		adapter = new MoveOutAudioAdapter(getActivity(), contentList);
		mGrid.setAdapter(adapter);
	}

	/**
	 * Queries the content resolver for the media DATA column and returns the first row's value. It
	 * returns null when the resolver gives back no cursor.
	 */
	public String getPath(Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = getActivity().getContentResolver().query(uri,
				projection, null, null, null);
		if (cursor == null)
			return null;
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

}
