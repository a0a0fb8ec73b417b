/*
 * Builds one row per attribute of the current move-in area, where the user rates the attribute as
 * good or as a problem and opens its comments, media and work order. Each change is written back
 * to the move-in held by YottaApplication. setAreaAttributes swaps in the matching room type from
 * the move-in's own list, so edits change that move-in. View tags link the parts of a row: the
 * radio group holds its row, the row holds its attribute, and the result button holds its radio
 * group. Rows are rebuilt on resume after a delay, after a comment is added and when the media
 * screen returns, and scroll position is kept per room type id.
 */
package com.sellador.android.fragments.movein;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.movein.MoveInMediaActivity;
import com.sellador.android.activities.movein.MoveInWorkOrderActivity;
import com.sellador.android.fragments.BaseFragment;
import com.sellador.android.model.movein.MoveIn;
import com.sellador.android.model.movein.MoveInRoomType;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;
import com.sellador.android.model.movein.MoveInWorkOrder;

import java.util.ArrayList;
import java.util.List;

/**
 This class is having common functionalities are
 
 1. Setting the value to Rating bar
 2. Adding the comments 
 3. Opening media and work orders for an attribute
 4. Update the move In
 
 */

public class MoveInAreaDetailsFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, AddCommentFragment.ApproverCommentsListener 

{
	
	/**
	 * Request codes that onActivityResult branches on: MEDIA_UPDATE for the media screen and
	 * CAPTURE_WORKORDER for the work order screen.
	 */
	private final static int MEDIA_UPDATE=993;
	private final static int CAPTURE_AUDIO_MOVEOUT=991;

	private final static int CAPTURE_WORKORDER=994;

	/**
	 * This is a result code, not a request code: coming back from the work order screen, it makes
	 * onActivityResult drop the attribute's work order.
	 */
	private final static int DELETE_CAPTURE_WORKORDER=101;
	

	private ScrollView 			 attributeScrollView;
	private LinearLayout 	    attributeHolder;
	private LayoutInflater       inflater;
	private YottaApplication     application;
	/**
	 * Room type whose attributes are shown; after setAreaAttributes it is the instance inside
	 * currentMoveIn.roomTypes when the ids match.
	 */
	private MoveInRoomType         currentArea;
	private MoveIn                 currentMoveIn;
	/**
	 * Attribute whose work order screen was opened last; onActivityResult writes the returned work
	 * order onto it.
	 */
	private MoveInRoomTypeAttributes selectedAttribute;
	private ProgressBar       progressBar;



	public MoveInAreaDetailsFragment() 
	{
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		// Kept for setAreaAttributes, which inflates rows long after onCreateView's inflater
		// parameter has gone out of scope.
		inflater = (LayoutInflater) activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
         application = (YottaApplication) requireActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View v=inflater.inflate(R.layout.move_in_area_details_layout, container, false);
		attributeScrollView = (ScrollView) v.findViewById(R.id.move_out_area_scroll_view);
		attributeHolder  = (LinearLayout) v.findViewById(R.id.move_out_area_attribute_holder);		
		progressBar  = (ProgressBar) v.findViewById(R.id.attribute_loader);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// loadContent delays the rebuild by a second, so the stored height is pushed first and the
		// actual scrollTo happens in the post inside setAreaAttributes.
		setSavedScrollState();
        loadContent();
		
	}


	@Override
	public void onPause() 
	{
		super.onPause();
		// Stores the scroll offset under the area's roomTypeId so a later rebuild can scroll back;
		// skipped before any area has been loaded.
		if(currentArea!=null)
		{
		application.setScrollHeight(currentArea.roomTypeId, attributeScrollView.getScrollY());
		}
	}

	private void setSavedScrollState()
	{
		if(currentArea!=null)
		{
			final String id=currentArea.roomTypeId;
			if(attributeScrollView!=null&&application!=null)
			{
				application.setScrollHeight(application.getScroolHeight(id));

			}
		}

	}

	private void setAreaAttributes()
	{

		progressBar.setVisibility(View.VISIBLE);
		Bundle bundle=this.getArguments();
		application = (YottaApplication) requireActivity().getApplication();
		if(bundle!=null&&application!=null)
		{
			// Defaults to an empty string, so a missing argument matches no room type and
			// currentArea stays as the application gave it.
			String  areaId = bundle.getString("moveInAreaUnitId","");
			currentArea = application.getCurrentMoveInUnitArea();
			currentMoveIn = application.getCurrentMoveIn();
			// Without both objects there is nothing to show, so the host activity is closed after
			// a toast.
			if(currentArea == null||currentMoveIn == null) 
			{
				shortToast(getString(R.string.unknown_app_state));
				requireActivity().finish();
				return;

			}

			
				// Replaces currentArea only when the argument id matches, ignoring case, both a
				// room type in the move-in and the application's area. Attribute edits then change
				// the object inside currentMoveIn, which updateMoveIn hands back to the
				// application.
				for(MoveInRoomType moveInAreaUnitType:currentMoveIn.roomTypes)
				{
					if(moveInAreaUnitType.roomTypeId.equalsIgnoreCase(areaId)&&areaId.equalsIgnoreCase(currentArea.roomTypeId))
					{
						currentArea = moveInAreaUnitType;
					}
				}
			
			for(MoveInRoomTypeAttributes moveInAreaUnitTypeAttribute:currentArea.attributes)
			{
				View parent = inflater.inflate(R.layout.move_in_area_detail_item, attributeHolder,false);
				TextView tv = (TextView)parent.findViewById(R.id.move_out_attribute_name);
				tv.setText(moveInAreaUnitTypeAttribute.description);

				RadioGroup rg = (RadioGroup)parent.findViewById(R.id.move_out_area_detail_item_ratting);

				// Read-only move-ins get no rating listener and no row tag, so onCheckedChanged
				// never runs for them.
				if(currentMoveIn.isDataEditable) {
					rg.setOnCheckedChangeListener(this);
					rg.setTag(parent);
				}	
				// A rated attribute shows the result button instead of the group. For state 2,
				// getCheckedIdforState gives ic_report_active and report_problem. INVISIBLE keeps
				// the group's space in the row.
				if(moveInAreaUnitTypeAttribute.state>0)
				{

				    rg.setVisibility(View.INVISIBLE);

					RadioButton rb = (RadioButton)parent.findViewById(R.id.move_out_area_detail_item_result);

					List<Integer> values = getCheckedIdforState(moveInAreaUnitTypeAttribute.state);

					rb.setTag(rg);
					rb.setVisibility(View.VISIBLE);
					rb.setText(values.get(1));
					rb.setButtonDrawable(values.get(0));
					if(currentMoveIn.isDataEditable)
						rb.setOnClickListener(this);

				}

				parent.setTag(moveInAreaUnitTypeAttribute);

				ImageButton comment = (ImageButton)parent.findViewById(R.id.move_in_area_detail_add_comment);	
				// The empty-comment icon is used only when both the comment and the approval
				// comment are empty.
				comment.setBackgroundResource((TextUtils.isEmpty(moveInAreaUnitTypeAttribute.comments)&& TextUtils.isEmpty(moveInAreaUnitTypeAttribute.approvalComments))?R.drawable.ic_comments_active:R.drawable.ic_comments_added);
				comment.setTag(moveInAreaUnitTypeAttribute);	

				ImageButton  image = (ImageButton)parent.findViewById(R.id.move_in_area_detail_add_image);
				image.setTag(moveInAreaUnitTypeAttribute);

				ImageButton  wo = (ImageButton)parent.findViewById(R.id.move_in_area_detail_workorder);
				wo.setTag(moveInAreaUnitTypeAttribute);
				// The work order button exists only for state 2, the problem rating; its icon
				// shows whether workOrderData is already set.
				if(moveInAreaUnitTypeAttribute.state == 2) 
				{
					wo.setVisibility(View.VISIBLE);
					wo.setBackgroundResource(moveInAreaUnitTypeAttribute.workOrderData == null?R.drawable.wo_drawable:R.drawable.wo_added_drawable);
					wo.setOnClickListener(this);
				} else {
					wo.setVisibility(View.GONE);
				}

				// Media counts as present when there is at least one image, or a non-empty video
				// or voice path.
				boolean hasMedia = moveInAreaUnitTypeAttribute.imageAttachments != null && moveInAreaUnitTypeAttribute.imageAttachments.size()>0
						|| !TextUtils.isEmpty(moveInAreaUnitTypeAttribute.videoCommentPath) || !TextUtils.isEmpty(moveInAreaUnitTypeAttribute.voiceCommetPath);
				image.setBackgroundResource(hasMedia ? R.drawable.icn_camera_enable : R.drawable.icn_camera_disable);
	
				comment.setOnClickListener(this);
				image.setOnClickListener(this);

				attributeHolder.addView(parent);
			}
		}
		// Posted so the scroll runs after the rows just added, using the height stored for this
		// roomTypeId.
		attributeScrollView.post(new Runnable() 
		{
			public void run() 
			{
				if(currentArea!=null)
				{
					final String  id=currentArea.roomTypeId;
					if(attributeScrollView != null&&application!=null)
						attributeScrollView.scrollTo(0,application.getScroolHeight(id) );
				}
			}
		});
		progressBar.setVisibility(View.GONE);

	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// values holds drawable, string and state at indices 0, 1 and 2. For checkedId -1 it is 0,
		// 0, -1, so the state becomes -1 while the views stay as they are.
		List<Integer> values = getResourcesInfo(checkedId);
		View view = (View)group.getTag();
		MoveInRoomTypeAttributes  moveInAreaUnitTypeAttribute = (MoveInRoomTypeAttributes)view.getTag();
		RadioButton rb = (RadioButton)view.findViewById(R.id.move_out_area_detail_item_result);
		rb.setTag(group);

		// When a rating is picked, the group is swapped for the result button, which is tagged
		// with the group so resetView can swap back.
		if(checkedId != -1) 
		{
			group.setVisibility(View.GONE);
			rb.setButtonDrawable(values.get(0));
			rb.setVisibility(View.VISIBLE);
			rb.setText(values.get(1));
			rb.setOnClickListener(this);
		} 



		moveInAreaUnitTypeAttribute.state = values.get(2);

		updateMoveIn();

	}

	/**
	 * Hands the changed move-in back to the application; every rating, comment and work order
	 * change in this class ends here.
	 */
	private void updateMoveIn() 
	{
		application.setCurrentMoveIn(currentMoveIn);
	}

	@Override
	public void commentsAdded(String attributeId, String comments)
	{

		saveComment(attributeId, comments);
		// The offset is stored before loadContent so the delayed rebuild scrolls back to where the
		// user was.
		if(currentArea!=null)
		{
			application.setScrollHeight(currentArea.roomTypeId, attributeScrollView.getScrollY());
		}
		loadContent();
		setSavedScrollState();
		updateMoveIn();
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton,boolean isChecked)
	{
		// Sends the result button's check change through resetView, which ignores any other view
		// id.
		resetView(compoundButton);
	}

	private void resetView(View v)
	{
		// Only the result button carries its radio group as tag; other views pass through
		// untouched.
		if(v.getId() == R.id.move_out_area_detail_item_result)
		{
			RadioGroup rg = (RadioGroup)v.getTag();
			if(rg != null) 
			{

				View view = (View)rg.getTag();
				
			    rg.setVisibility(View.VISIBLE);
				
				v.setVisibility(View.INVISIBLE);

				// The listener is detached while the check is cleared so clearCheck does not
				// re-enter onCheckedChanged; the state is reset to -1 by hand below instead.
				rg.setOnCheckedChangeListener(null);		
				
			    rg.clearCheck();

	            rg.setOnCheckedChangeListener(this);
	            
				((MoveInRoomTypeAttributes)view.getTag()).state = -1;

				updateMoveIn();
			}
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.move_out_area_detail_item_result: 
		{
			resetView(v);
		}	
		break;
		case R.id.move_in_area_detail_add_comment: 
		{
			addAttributeComment((MoveInRoomTypeAttributes)v.getTag());

		}
		break;
		case R.id.move_in_area_detail_add_image: 
		{
			addAttributeImageActions(v);

		}
		break;
		case R.id.move_in_area_detail_workorder: 
		{
			this.addWorkOrder((MoveInRoomTypeAttributes)v.getTag());
		}
		break;
		}

	}

	private void addWorkOrder(MoveInRoomTypeAttributes attribute) 
	{
		this.selectedAttribute = attribute;
		// The existing order, or null, is passed through the application for the work order screen
		// to read.
		if(attribute.workOrderData != null) 
		application.setMoveInWorkOrder(attribute.workOrderData);
		else
	    application.setMoveInWorkOrder(null);
		

		Intent intent = new Intent(requireActivity(), MoveInWorkOrderActivity.class);
		// The attribute id is sent under the key moveOutAreaUnitAttributeId.
		intent.putExtra("moveOutAreaUnitAttributeId", attribute.attributeId);
		startActivityForResult(intent,CAPTURE_WORKORDER);
	}

	private void addAttributeImageActions(View v) 
	{
		MoveInRoomTypeAttributes moveInAreaUnitTypeAttribute = (MoveInRoomTypeAttributes)v.getTag();
		Intent intent = new Intent(requireActivity(),MoveInMediaActivity.class);
		intent.putExtra("moveInAreaUnitAttributeId", moveInAreaUnitTypeAttribute.attributeId);
		startActivityForResult(intent,MEDIA_UPDATE);

	}

	private void addAttributeComment(MoveInRoomTypeAttributes attribute)
	{
		AddCommentFragment addComment = new AddCommentFragment();
		// Passes this fragment as the listener, so the dialog reports back through commentsAdded.
		addComment.setEssentials(attribute.attributeId,attribute.comments,attribute.approvalComments, this);
		if(getFragmentManager() != null) addComment.show(getFragmentManager(),"dialog");

	}

	/**
	 * Maps a saved state to the same drawable, text and state triple that getResourcesInfo gives
	 * for a radio id; any state other than 1 or 2 gives an empty list.
	 */
	private List<Integer> getCheckedIdforState(int state) {
		List<Integer> values = new ArrayList<Integer>();
		switch (state) 
		{
		case 1: 
		{
			values.add(R.drawable.ic_good_active); // image
			values.add(R.string.good); // Text
			values.add(1);             // State value 
		}
		break;
		case 2: 
		{
			values.add(R.drawable.ic_report_active); // image
			values.add(R.string.report_problem); // Text
			values.add(2);             // State value 
		}
		break;
		}
		return values;
	}

	/**
	 * Maps a radio button id to drawable, string and state: good gives state 1 and need cleaning
	 * gives state 2. Any id not listed gives an empty list.
	 */
	private List<Integer> getResourcesInfo(int checkedId)
	{
		List<Integer> values = new ArrayList<Integer>();
		switch (checkedId) 
		{
		case R.id.move_out_area_detail_item_good: 
		{
			values.add(R.drawable.ic_good_active); // image
			values.add(R.string.good); // Text
			values.add(1);             // State value 
		}	
		break;
		case R.id.move_out_area_detail_item_need_cleaning: 
		{
			values.add(R.drawable.ic_report_active); // image
			values.add(R.string.report_problem); // Text
			values.add(2);             // State value 
		}	
		break;

		case -1:
		{
			// selection cleared
			values.add(0);    
			values.add(0); 
			values.add(-1);    

		}
		break;

		default:
		break;
		}
		return values;

	}

	private void saveComment(String attributeId, String comment) 
	{
		// Stores the text in approvalComments of each attribute whose id equals attributeId,
		// matched case-sensitively.
		for(MoveInRoomTypeAttributes attribute:currentArea.attributes)
			if(attribute.attributeId.equals(attributeId)) 
			{
				attribute.approvalComments = comment;
				updateMoveIn();
			}
		updateMoveIn();

	}

	private void saveVoicePath(String attributeId, String path) 
	{

		for(MoveInRoomTypeAttributes attribute:currentArea.attributes)
			if(attribute.attributeId.equals(attributeId)) 
			{
				attribute.voiceCommetPath = path;
				updateMoveIn();
			}

	}

	/**
	 * Rebuilds rows after a 1000 ms delay on the main looper, unless the fragment has left its
	 * activity by then. removeAllViews runs first so repeated resumes don't stack duplicate rows.
	 */
	private void loadContent() 
	{

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    attributeHolder.removeAllViews();
                    setAreaAttributes();

                }
            }, 1000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == CAPTURE_AUDIO_MOVEOUT)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				String path = data.getStringExtra("VOICE_PATH");
				saveVoicePath(selectedAttribute.attributeId,path);
			} 
			else if(resultCode == 299) 
			{
				saveVoicePath(selectedAttribute.attributeId,null);
			}
		}
		else
		if(requestCode == MEDIA_UPDATE)
		{
                  // The media screen can add or remove attachments, so rows are rebuilt at once to
                  // refresh the camera icon, whatever the result code.
                  attributeHolder.removeAllViews();
                  setAreaAttributes();
			
		} else if( requestCode == CAPTURE_WORKORDER) {
			if(resultCode == Activity.RESULT_OK) 
			{
			 // The work order screen leaves its result in the application. It is linked to the
			 // attribute's checklist detail id, and the shared slot is then emptied so the next
			 // screen starts clean.
			 MoveInWorkOrder wo = application.getMoveInWorkOrder();
				wo.moveInCheckListDetailId = this.selectedAttribute.moveInCheckListDetailId;
				this.selectedAttribute.workOrderData = wo;
				updateMoveIn();
				application.setMoveInWorkOrder(null);
			} else if(resultCode == DELETE_CAPTURE_WORKORDER) {
				this.selectedAttribute.workOrderData = null;
				updateMoveIn();
				application.setMoveInWorkOrder(null);
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
