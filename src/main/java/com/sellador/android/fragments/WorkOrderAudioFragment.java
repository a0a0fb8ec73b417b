/*
 * Shows a work order's voice notes in two grids, before and after, each driven by an adapter built
 * over the current work order's audio lists. The work order's state and a profile permission
 * decide, once per view creation, which record buttons show and which grids allow multi-select. A
 * record button starts the recorder activity for a result, and the returned path becomes a new
 * Audio in the matching adapter. Tapping an item opens a player dialog. Selected items can be
 * deleted through a contextual action mode, which is finished and its selection cleared whenever
 * the page is left.
 */
package com.sellador.android.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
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

import com.sellador.android.R;
import com.sellador.android.activities.VoiceRecorderActivity;
import com.sellador.android.adapters.WorkOrderMediaDetailsGridAdapter;
import com.sellador.android.enums.MediaState;
import com.sellador.android.enums.WorkOrderState;
import com.sellador.android.model.workorder.Audio;
import com.sellador.android.model.workorder.Media;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.utils.YLog;

public class WorkOrderAudioFragment extends MediaBaseFragment implements View.OnClickListener, AbsListView.MultiChoiceModeListener
{

	public static final String TAG = WorkOrderAudioFragment.class.getSimpleName();
	private WorkOrder workOrder;
	private ImageButton beforeVoice, afterVoice;
	private GridView before, after;
	private WorkOrderMediaDetailsGridAdapter beforeAdapter;
	private WorkOrderMediaDetailsGridAdapter afterAdapter;

	/**
	 * Mode open for either grid: set by both onCreateActionMode methods, nulled by both
	 * onDestroyActionMode methods, and finished by clearContxtualActionBar when set.
	 */
	private ActionMode contextActionMode;
	public static final int AUDIO_RECORD_REQUEST = 0;
	public static final int AUDIO_PLAY_REQUEST = 1;

	public WorkOrderAudioFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.work_order_voice_detail_layout, container, false);
		// Work order and profile are read from the application each time the view is built; the
		// code below dereferences workOrder and its media lists without checks.
		workOrder = getApplication().getCurrentWorkOrder();
		profile = getApplication().getProfile();
		beforeVoice = view.findViewById(R.id.add_voice_before);
		afterVoice = view.findViewById(R.id.add_voice_after);
		before = view.findViewById(R.id.work_order_media_before);
		after = view.findViewById(R.id.work_order_media_after);
		// The before adapter is always created, but the after adapter only for non-NEW orders, so
		// afterAdapter can stay null.
		beforeAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.audios.beforeAudios);
		before.setAdapter(beforeAdapter);
		beforeVoice.setOnClickListener(this);
		before.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Media media = beforeAdapter.getItem(position);
				// TextUtils.isEmpty covers both null and "", so any item without a local file
				// plays from awsPath.
				playVoice(TextUtils.isEmpty(media.localPath) ? media.awsPath : media.localPath);
			}
		});
		// Three cases: NEW shows only the before grid, with selection; in progress allows
		// after-recordings, and before-recordings only with the permission; any other state lists
		// both grids read-only.
		if (workOrder.state != WorkOrderState.NEW) {
			beforeVoice.setVisibility(View.GONE);
			// The check uses the numeric status id, not the state field tested above.
			if (workOrder.workOrderStatusId == WorkOrderState.INPROGRESS.getIndex()) {
				if (profile != null && profile.profilePermissions.workOrderPermissions.allowUploadWorkOrderbeforePics) {
					beforeVoice.setVisibility(View.VISIBLE);
					before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
					before.setMultiChoiceModeListener(this);
				}
				afterVoice.setVisibility(View.VISIBLE);
				afterVoice.setOnClickListener(this);
				after.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
				after.setMultiChoiceModeListener(afterAudioListener);
			} else {
				afterVoice.setVisibility(View.GONE);
			}
			// Built for every non-NEW order, so after-items stay listed and playable even when no
			// more can be recorded.
			afterAdapter = new WorkOrderMediaDetailsGridAdapter(getActivity(), workOrder.media.audios.afterAudios);
			after.setAdapter(afterAdapter);
			after.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Media media = afterAdapter.getItem(position);
					playVoice(TextUtils.isEmpty(media.localPath) ? media.awsPath : media.localPath);
				}
			});
		} else {
			// In the NEW case no after adapter exists, which is why onResume and
			// clearContxtualActionBar test it for null.
			view.findViewById(R.id.media_before_text).setVisibility(View.GONE);
			before.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
			before.setMultiChoiceModeListener(this);
			view.findViewById(R.id.after_audio_holder).setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes both grids when the fragment returns, for example after the recorder or the
		// player closes.
		if (beforeAdapter != null)
			beforeAdapter.notifyDataSetChanged();
		if (afterAdapter != null)
			afterAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v)
	{
		// Request code 9 marks a before-recording and 10 an after-recording; onActivityResult
		// matches the same numbers to pick the list.
		if (v.getId() == R.id.add_voice_before)
			recordVoice(9);
		else if (v.getId() == R.id.add_voice_after)
			recordVoice(10);
	}

	private void recordVoice(int code)
	{
		Intent voiceRecorder = new Intent(getActivity(), VoiceRecorderActivity.class);
		voiceRecorder.putExtra("VOICE_OPERATION_MODE", 0);
		startActivityForResult(voiceRecorder, code);
	}

	private void playVoice(String voicePath)
	{
		YLog.i(TAG, "voice Path " + voicePath);
		VoicePlayerFragment dialog = VoicePlayerFragment.newInstance(voicePath);
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		dialog.show(fragmentManager, "voicePlay");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with request code 9 or 10 adds an item. The path from the VOICE_PATH
		// extra becomes localPath, so the new item plays from that file and can be selected for
		// deletion.
		if (resultCode == Activity.RESULT_OK) {
			String voicePath = data.getStringExtra("VOICE_PATH");
			if (requestCode == 9) {
				YLog.i(TAG, "onActivityResult() :: VOICE_BEFORE " + requestCode + " " + requestCode + " " + data + " ");
				Audio beforeAudio = new Audio(MediaState.BEFORE);
				beforeAudio.localPath = voicePath;
				beforeAdapter.add(beforeAudio);
			} else if (requestCode == 10) {
				YLog.i(TAG, "onActivityResult() :: VOICE_AFTER " + requestCode + " " + requestCode + " " + data + " ");
				Audio afterAudio = new Audio(MediaState.AFTER);
				afterAudio.localPath = voicePath;
				afterAdapter.add(afterAudio);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			YLog.w(TAG, "Request Cancelled" + requestCode);
		}
	}

	/**
	 * Listener for the before grid: it keeps the mode so it can be finished from outside, and it
	 * inflates the menu that holds the delete item.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		contextActionMode = mode;
		mode.setTitle(getString(R.string.select_items));
		mode.setSubtitle(getString(R.string.item_selected));
		getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// Returning false tells the framework the menu was not changed after creation.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// Runs however the mode ends (delete, back, or clearContxtualActionBar), so each new mode
		// starts with an empty selection.
		beforeAdapter.clearSelection();
		contextActionMode = null;
	}

	/**
	 * Mirrors the grid's check state into the adapter's selection, which deletion reads. The
	 * subtitle uses the grid's count, so a checked item with no localPath is counted but not
	 * selected. Example: two checked, one remote-only, gives a count of 2 and a selection of 1.
	 */
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
	{
		// Only items with a local file can be selected
		int count = before.getCheckedItemCount();
		if (checked) {
			if (beforeAdapter.getCount() > 0) {
				String localPath = beforeAdapter.getItem(position).localPath;
				if (localPath != null)
					beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
				else
					beforeAdapter.removeSelection(position);
			}
		} else {
			beforeAdapter.removeSelection(position);
		}
		// The singular text is used only for exactly one item; any other count is formatted, e.g.
		// 3 gives "3 " followed by the items_selected text.
		if (count != 1)
			mode.setSubtitle(String.format("%s %s", count, getString(R.string.items_selected)));
		else
			mode.setSubtitle(getString(R.string.one_item_selected));

	}

	/**
	 * Listener for the after grid. It does the same steps as the fragment's own callbacks, but
	 * against after and afterAdapter, and is attached only for in-progress orders.
	 */
	private AbsListView.MultiChoiceModeListener afterAudioListener = new AbsListView.MultiChoiceModeListener()
	{

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			// Only items with a local file can be selected
			int count = after.getCheckedItemCount();
			if (checked) {
				if (afterAdapter.getCount() > 0) {
					String localPath = afterAdapter.getItem(position).localPath;
					if (localPath != null)
						afterAdapter.setNewSelection(position, afterAdapter.getItem(position));
					else
						afterAdapter.removeSelection(position);
				}
			} else {
				afterAdapter.removeSelection(position);
			}
			if (count != 1)
				mode.setSubtitle(String.format("%s %s", count, getString(R.string.items_selected)));
			else
				mode.setSubtitle(getString(R.string.one_item_selected));

		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			contextActionMode = mode;
			mode.setTitle(getString(R.string.select_items));
			mode.setSubtitle(getString(R.string.item_selected));
			getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			if (item.getItemId() == R.id.item_delete) {
				// Deletes before finish(), because finishing calls onDestroyActionMode, which
				// clears the selection that deleteMedia needs.
				deleteMedia(afterAdapter.getSelection(), afterAdapter);
				mode.finish();
				shortToast(getString(R.string.deleted));
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			afterAdapter.clearSelection();
			contextActionMode = null;
		}
	};

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		if (item.getItemId() == R.id.item_delete) {
			deleteMedia(beforeAdapter.getSelection(), beforeAdapter);
			mode.finish();
			shortToast(getString(R.string.deleted));
		}
		return true;
	}

	/**
	 * Finishing the mode calls onDestroyActionMode, which clears the selection again and resets
	 * contextActionMode, so repeated calls do nothing further.
	 */
	protected void clearContxtualActionBar()
	{
		if (beforeAdapter != null)
			beforeAdapter.clearSelection();
		if (afterAdapter != null)
			afterAdapter.clearSelection();
		if (contextActionMode != null)
			contextActionMode.finish();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (!isVisibleToUser) //called when u are navigating out of the fragment
			clearContxtualActionBar();
	}

	/**
	 * setUserVisibleHint(false) already clears, so the following call finds no open mode; the
	 * resume hook likewise drops any earlier selection.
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
