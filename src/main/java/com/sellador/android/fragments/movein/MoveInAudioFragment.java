/*
 * Lists, records, plays and deletes the voice comment of the attribute named in the arguments,
 * shown in a grid. Recording goes through VoiceRecorderActivity, a tap plays the entry, and a
 * multi-choice action mode deletes the selected entries. init resolves the move-in and area from
 * YottaApplication before getAttributeVoiceComments builds contentList. Each change writes the
 * attribute's voice fields and saves through saveCurrentMoveIn, then contentList and the adapter
 * are rebuilt. Preview mode, set by the arguments or by a non-editable move-in, hides capture and
 * turns off selection.
 */
package com.sellador.android.fragments.movein;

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

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.VoiceRecorderActivity;
import com.sellador.android.adapters.movein.MoveInAudioAdapter;
import com.sellador.android.fragments.BaseFragment;
import com.sellador.android.fragments.VoicePlayerFragment;
import com.sellador.android.model.movein.MoveIn;
import com.sellador.android.model.movein.MoveInRoomType;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;
import com.sellador.android.utils.YLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the voice comment of one attribute. getAttributeVoiceComments adds at most one path per matching
 * attribute.
 */
public class MoveInAudioFragment extends BaseFragment implements AbsListView.MultiChoiceModeListener 
, AdapterView.OnItemClickListener{

	/**
	 * Request code for VoiceRecorderActivity; onActivityResult acts on it only with RESULT_OK.
	 */
	private final static int  CAPTURE_AUDIO_CODE = 1002;
	private static final String TAG=MoveInAudioFragment.class.getSimpleName();
	private GridView mGrid;
	private boolean isInPreview;
	/**
	 * Paths shown in the grid. getAttributeVoiceComments replaces it with a new list, so the
	 * adapter is recreated each time that happens.
	 */
	private List<String> contentList;
	private YottaApplication application;
	private MoveInRoomType currentArea;
	private MoveIn currentMoveIn;
	private ImageButton captureButton;
	private String attributeId,areaId;
	private MoveInAudioAdapter adapter;
	private final static int VIDEO_CAPTURE_FILE_SIZE 	= 1024*1024*16;
	private final static int VIDEO_CAPTURE_DURATION_LIMIT = 120;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.image_gallery_layout, container, false);
		// getArguments() must be non-null here. init can still turn the preview flag on.
		isInPreview = getArguments().getBoolean("IS_IN_PREVIEW_MODE");	
		attributeId = getArguments().getString("moveInAreaUnitAttributeId");
		areaId = getArguments().getString("moveInAreaUnitId");
		captureButton = (ImageButton)v.findViewById(R.id.capture_picture);
		captureButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				recordVoiceComment();

			}
		});
		// init has to run before getAttributeVoiceComments, because that method reads currentArea and
		// sets the visibility of captureButton, found above. Without an area init closes the screen.
		init();
		if (currentArea != null) getAttributeVoiceComments();
		mGrid = (GridView)v.findViewById(R.id.move_out_gallery_grid);
		adapter = new MoveInAudioAdapter(getActivity(), contentList);
		mGrid.setAdapter(adapter);
		// Selection and delete are offered only outside preview mode.
		if(!isInPreview) 
		{   
			mGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			mGrid.setMultiChoiceModeListener(this);
		}
		mGrid.setOnItemClickListener(this);
		return v;
	}

	private void init() 
	{
		application =(YottaApplication) getActivity().getApplication();
		currentArea = application.getCurrentMoveInUnitArea();
		currentMoveIn = application.getCurrentMoveIn();
		if(currentMoveIn != null) 
		{
			// Preview is forced on when the move-in is not editable, even if the arguments said
			// otherwise.
			isInPreview = isInPreview || !currentMoveIn.isDataEditable; 
			// When the application has no area, it is looked up by areaId, ignoring case, and
			// stored back in the application.
			if(currentArea == null)
			{
				for(MoveInRoomType roomType:currentMoveIn.roomTypes)
				{
					if(roomType.roomTypeId.equalsIgnoreCase(areaId))
					{
				    currentArea = roomType;
					application.setCurrentMoveInArea(roomType);
					}
				}
			}
		}
		// Closes the host activity when either object is missing; onCreateView checks currentArea
		// before reading the comments.
		if(currentMoveIn == null || currentArea == null) 
		{
			shortToast(getString(R.string.unknown_app_state));
			getActivity().finish();
		}	
		
	}


	private void recordVoiceComment()
	{

			Intent intent = new Intent(getActivity(),VoiceRecorderActivity.class);
			intent.putExtra("VOICE_OPERATION_MODE",0);	
			startActivityForResult(intent,CAPTURE_AUDIO_CODE);
	}

	private void getAttributeVoiceComments()
	{

		contentList = new ArrayList<String>();
		for(MoveInRoomTypeAttributes attribute:currentArea.attributes)
		{
			if(attribute.attributeId.equalsIgnoreCase(attributeId))
			{
                                                                                           
				// The local path wins; awsVoiceUrl is listed only when there is no local path.
				if(!TextUtils.isEmpty(attribute.voiceCommetPath)) 
				{
					contentList.add(attribute.voiceCommetPath);
				}
				else 
					if(!TextUtils.isEmpty(attribute.awsVoiceUrl))
					{
						contentList.add(attribute.awsVoiceUrl);
					}


			}
		}
		// Capture is hidden once a comment exists or in preview, so this screen records a comment
		// only for an attribute that has none.
		if(contentList.size() > 0 || isInPreview)
			captureButton.setVisibility(View.INVISIBLE);
		else 
			captureButton.setVisibility(View.VISIBLE);	
	}


	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The subtitle starts at one item; onItemCheckedStateChanged updates it as items are
		// checked and unchecked.
		mode.setTitle("Select Items");
		mode.setSubtitle(getString(R.string.one_item_selected));
		getActivity().getMenuInflater().inflate(R.menu.gallery_view_options_menu, menu);	
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case R.id.item_delete:
			// The selection is read from the adapter before the mode ends, because
			// onDestroyActionMode clears it.
			deleteSelectedVoiceComments(adapter.getSelection());
			mode.finish();
			shortToast("Deleted");

			break;


		}
		return true;
	}

	/**
	 * Removes selected paths from contentList and deletes the matching local file if it exists.
	 * Afterwards the attribute's voiceCommetPath and awsVoiceUrl are cleared and the move-in saved.
	 */
	private void deleteSelectedVoiceComments(HashMap<Integer, String> selection) 
	{

		try 
		{   
		   // Each selected path is compared, ignoring case, with every list entry. A match is
		   // removed from contentList, and the file it names is deleted if it exists. Any
		   // exception is logged, and the steps after the try still run.
		   for (Map.Entry<Integer, String> entry : selection.entrySet())  
		   { 
			
            int position = entry.getKey();
            
            String imagePath = entry.getValue();
			
			Log.d("Path", "Position  "+position);
			
			for(int i=0;i<=contentList.size()-1;i++)
			{
				String value = contentList.get(i);
			   if(value .equalsIgnoreCase(imagePath))
			   {
				   Log.d("Path", imagePath);
			   contentList.remove(i);
			   File file = new File(value);
			   if(file.exists()) file.delete();
			   }
			   
			}
			
		   }
			
		} catch (Exception e) { Log.e(TAG, "updateAttributeImages() :: "+e.toString()); }
		
		// Clears both voice fields of the attribute, whichever entries were selected, and saves
		// the move-in.
		deleteVoiceComment();
		application.saveCurrentMoveIn();
		// A new adapter is needed because getAttributeVoiceComments replaces contentList with a new list
		// that the old adapter does not hold.
		adapter.clearSelection();
		getAttributeVoiceComments();
		adapter = new MoveInAudioAdapter(getActivity(), contentList);
		mGrid.setAdapter(adapter);
	    
	}

	



	private void deleteVoiceComment()
	{
		for(MoveInRoomTypeAttributes attribute:currentArea.attributes)
		{
			if(attribute.attributeId.equalsIgnoreCase(attributeId))
			{
				attribute.voiceCommetPath=null;
				attribute.awsVoiceUrl=null;
				application.saveCurrentMoveIn();        
			}
		}
	}










	@Override
	public void onDestroyActionMode(ActionMode mode) 
	{
		adapter.clearSelection();

	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) 
	{
		final int checkedCount   = mGrid.getCheckedItemCount();
		if(checked) 
		{				
			// Selections are keyed by grid position together with their path.
			// deleteSelectedVoiceComments matches by path.
			adapter.setNewSelection(position,contentList.get(position));
		}
		else 
		{
			adapter.removeSelection(position);
		}
		
		// With three items checked, the subtitle reads "3 " followed by the items_selected string;
		// every count but 1 uses this format.
		switch (checkedCount) {
		case 1:
			mode.setSubtitle(getString(R.string.one_item_selected));
			break;
		default:
			mode.setSubtitle(String.format("%s %s", checkedCount,getString(R.string.items_selected)));
			break;
		}
		

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Plays the entry at the tapped position, a local path or a remote URL, in a
		// VoicePlayerFragment dialog.
		playAudio(contentList.get(position));

	}


	private void playAudio(String voicePath) 
	{
		if(!TextUtils.isEmpty(voicePath))
		{
		YLog.i(TAG, "voice Path "+voicePath);
		VoicePlayerFragment.newInstance(voicePath).show(getActivity().getFragmentManager(), "voicePlay");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			//leave the fragment 
			getFragmentManager().popBackStack();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;

	}

	@Override
	public void onResume() {
		// Refreshes the grid each time the screen comes back into view.
		adapter.notifyDataSetChanged();
		super.onResume();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK) {

			if(requestCode == CAPTURE_AUDIO_CODE) {
				String path = data.getStringExtra("VOICE_PATH");		
				// The recorder returns its file under VOICE_PATH. It becomes the attribute's local
				// path and the grid is rebuilt.
				insertVoiceComment(path);
				updateUI();

			} 

		}
		else if(resultCode == Activity.RESULT_CANCELED) 
		{
			YLog.w(TAG,"Request Cancelled"+requestCode);
		}

	}
	

	private void insertVoiceComment(String path)
	{
		for(MoveInRoomTypeAttributes attribute:currentArea.attributes)
		{
			if(attribute.attributeId.equalsIgnoreCase(attributeId))
			{
				attribute.voiceCommetPath=path;
				application.saveCurrentMoveIn();        
			}
		}
	}

	
	private void updateUI()
	{
		getAttributeVoiceComments();
		adapter = new MoveInAudioAdapter(getActivity(), contentList);
		mGrid.setAdapter(adapter);
	}

	/**
	 * Returns null when the query gives no cursor, no row or no DATA column, otherwise the DATA
	 * column of the first row.
	 */
	public String getPath(Uri uri) 
	{
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) return null;
		int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		String path=columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
		cursor.close();
		return path;
	}
}
