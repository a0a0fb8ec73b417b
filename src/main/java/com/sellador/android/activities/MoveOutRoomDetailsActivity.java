/*
 * Hosts MoveOutAreaDetailsFragment for the move-out id and area unit id passed in the intent, and
 * titles the action bar with the description of the application's current unit area, closing the
 * screen when there is none. Static references to the application and fragment manager serve
 * static attribute lookups keyed by MOVE_OUT_AREA_UNIT_ATTRIBUTE_ID. Adding an image to the
 * matching attribute is followed by a save that moves an OPEN move-out to PENDING, and Home closes
 * the activity.
 */
package com.sellador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.fragments.MoveOutAreaDetailsFragment;
import com.sellador.android.model.ImageAttachments;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;

import java.util.ArrayList;

public class MoveOutRoomDetailsActivity extends BaseActivity
{

	/**
	 * Static and reassigned by every onCreate so the static getCurrentAttribute can reach the
	 * application; a newer instance overwrites these.
	 */
	private static FragmentManager		staticFragmentmanager;
	private static YottaApplication		application;
	private boolean						isFirstTime			= true;
	private static String				MOVE_OUT_AREA_UNIT_ATTRIBUTE_ID;
	private MoveOut						currentMoveout;
	private ProgressBar					pb;
	/**
	 * roomTypeId holds the "moveOutAreaUnitId" extra and is forwarded to the fragment under that
	 * same key.
	 */
	private String						currentMoveOutId, roomTypeId;

	protected static final int			REQUEST_TAKE_PHOTO	= 1;

	protected String					mCurrentPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_framelayout);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		currentMoveOutId = getIntent().getStringExtra("moveOutId");
		roomTypeId = getIntent().getStringExtra("moveOutAreaUnitId");

		staticFragmentmanager = getSupportFragmentManager();
		application = (YottaApplication) getApplication();

		pb = findViewById(R.id.move_out_fragment_activity_progress);
		// Hidden at once, so this screen shows no loading state.
		pb.setVisibility(View.GONE);

		navigateToDetailsFragment();
	}

	private void navigateToDetailsFragment()
	{
		Bundle bundle = new Bundle();
		bundle.putString("moveOutId", currentMoveOutId);
		bundle.putString("moveOutAreaUnitId", roomTypeId);

		MoveOutAreaDetailsFragment fragment = new MoveOutAreaDetailsFragment();
		fragment.setArguments(bundle);
		// The fragment is queued before the area check, and finish() then closes the activity when
		// no current unit area exists.
		navigateFragment(fragment, MoveOutAreaDetailsFragment.class.getSimpleName(), null, false);

		MoveOutRoomType moveOutAreaUnit = application.getCurrentMOUnitArea();
		if(moveOutAreaUnit != null)
			getSupportActionBar().setTitle(moveOutAreaUnit.description);
		else
			finish();

	}

	/**
	 * First case-insensitive id match among the current area's attributes, or null when none
	 * matches or the key is null.
	 */
	private static MoveOutRoomTypeAttributes getCurrentAttribute()
	{
		for(int i = 0; i < application.getCurrentMOUnitArea().attributes.size(); i++)
		{
			if(application.getCurrentMOUnitArea().attributes.get(i).attributeId.equalsIgnoreCase(MOVE_OUT_AREA_UNIT_ATTRIBUTE_ID))
				return application.getCurrentMOUnitArea().attributes.get(i);
		}

		return null;
	}

	/**
	 * Same scan, returning the description, or "" when nothing matches.
	 */
	private String getCurrentAttributeName()
	{
		for(int i = 0; i < application.getCurrentMOUnitArea().attributes.size(); i++)
		{
			if(application.getCurrentMOUnitArea().attributes.get(i).attributeId.equalsIgnoreCase(MOVE_OUT_AREA_UNIT_ATTRIBUTE_ID))
				return application.getCurrentMOUnitArea().attributes.get(i).description;
		}
		return "";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only delegates to super; nothing is handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == android.R.id.home)
		{
			// Home always closes the activity; super is still called afterwards.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	// Adds a new image attachment to the current attribute and saves the move-out
	private void insertAttributeImagePath(String attributeImagePath)
	{
		for(int i = 0; i < application.getCurrentMOUnitArea().attributes.size(); i++)
		{
			MoveOutRoomTypeAttributes currentAttribute = getCurrentAttribute();
			// getCurrentAttribute is re-run on every pass; each attribute whose id matches it gets
			// a new attachment with isUploaded set to false.
			if(currentAttribute != null && application.getCurrentMOUnitArea().attributes.get(i).attributeId == currentAttribute.attributeId)
			{
				if(application.getCurrentMOUnitArea().attributes.get(i).imageAttachments == null)
					application.getCurrentMOUnitArea().attributes.get(i).imageAttachments = new ArrayList<>();

				ImageAttachments image = new ImageAttachments();
				image.attributeImagePath = attributeImagePath;
				image.isUploaded = false;

				application.getCurrentMOUnitArea().attributes.get(i).imageAttachments.add(image);
			}
		}

		// Saves once after the loop, whether or not an attachment was added.
		saveMo();
	}

	private void saveMo()
	{
		// Only OPEN is promoted to PENDING; any other state is left unchanged before the save.
		if(application.getCurrentMoveOut().moveOutstate == MoveOutType.OPEN)
			application.getCurrentMoveOut().moveOutstate = MoveOutType.PENDING;
		application.saveCurrentMoveout();
	}

}
