/*
 * Hosts a move-out inspection screen: onCreate sets up the layout and action bar, keeps the
 * fragment manager and application in static fields, and starts a permission chain that asks for
 * external-storage read access and, once that is granted, record-audio access, closing the
 * activity if either is refused. On the first onResume it shows a MoveOutInspectionFragment for
 * the intent's "moveOutId", and onMoveOutSelected shows another for a chosen move-out. Camera
 * capture writes into a file from MediaUtils, exposed through a FileProvider URI and granted to
 * each resolving camera app. Attribute helpers search the application's current unit area by
 * MOVE_OUT_AREA_UNIT_ATTRIBUTE_ID, and saving moves an OPEN move-out to PENDING before persisting
 * it through the application.
 */
package com.sellador.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.enums.MediaType;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.fragments.MoveOutInspectionFragment;
import com.sellador.android.listeners.MoveOutClickListener;
import com.sellador.android.model.ImageAttachments;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.model.Profile;
import com.sellador.android.utils.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MoveOutDetailsFragmentActivity extends BaseActivity implements MoveOutClickListener
{
	/**
	 * Log tag; used by insertAttributeImagePath.
	 */
	private static final String TAG = MoveOutDetailsFragmentActivity.class.getSimpleName();

	/**
	 * Static and reassigned by every onCreate, so the static getCurrentAttribute can reach the
	 * application; a newer instance overwrites what an older one stored.
	 */
	private static FragmentManager			staticFragmentmanager;
	private static YottaApplication			application;
	/**
	 * Per-instance guard so the first fragment is added once, not again after every return from
	 * the camera or a permission dialog.
	 */
	private boolean							isFirstTime			= true;
	/**
	 * Key compared case-insensitively with attributeId by the two attribute lookups; while it is
	 * null neither finds a match, since equalsIgnoreCase(null) is false.
	 */
	private static String					MOVE_OUT_AREA_UNIT_ATTRIBUTE_ID;
	/**
	 * Shown when onResume queues the first fragment and hidden again by onAttachFragment.
	 */
	private ProgressBar						pb;

	protected static final int				REQUEST_TAKE_PHOTO	= 1;

	/**
	 * Absolute path of the most recently prepared photo file, overwritten by both
	 * dispatchTakePictureIntent and createImageFile.
	 */
	protected String						mCurrentPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.empty_framelayout);

		pb = findViewById(R.id.move_out_fragment_activity_progress);

		staticFragmentmanager = getSupportFragmentManager();
		application = (YottaApplication) getApplication();

		restoreActionBar();

		// onResume adds the fragment whether or not this permission chain has finished, since the
		// dialogs do not block it.
		checkStoragePermission();
	}

	public void restoreActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);

		// The null check covers an attachment that happens before onCreate has looked up pb.
		if(pb != null)
			pb.setVisibility(View.GONE);
	}

	private void checkStoragePermission()
	{
		// Below API 23 permissions are granted at install time, so neither runtime check runs.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int readCheckPermission = checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

			// Only after storage read access is granted is the audio check started, so the two
			// requests run one after the other.
			if(readCheckPermission == PackageManager.PERMISSION_GRANTED)
			{
				checkVoicePermission();
			} else
			{
				// With no rationale due, a non-cancellable dialog explains the need and its button
				// sends the request; otherwise the request goes straight out. Code 101 is matched
				// in onRequestPermissionsResult.
				if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.permission_media_storage);
					builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
						}
					});
					builder.setCancelable(false);
					builder.show();
				} else
				{
					requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
				}
			}

		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(isFirstTime)
		{
			MoveOutInspectionFragment moveOutInspectionFragment = new MoveOutInspectionFragment();
			Bundle args = new Bundle();
			// Forwarded from the launching intent; null when the extra is absent.
			args.putString("moveOutId", getIntent().getStringExtra("moveOutId"));
			moveOutInspectionFragment.setArguments(args);

			if(pb != null)
				pb.setVisibility(View.VISIBLE);

			navigateFragment(moveOutInspectionFragment, MoveOutInspectionFragment.class.getSimpleName(), null, false);
			// Cleared only after navigation is issued, so later resumes leave the existing
			// fragment in place.
			isFirstTime = false;
		}

	}

	private void updateUI()
	{

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		int itemId = item.getItemId();
		if(itemId == android.R.id.home)
		{
			// Home pops one entry of getSupportFragmentManager()'s back stack if it has any,
			// otherwise closes the activity.
			if(getSupportFragmentManager().getBackStackEntryCount() > 0)
				getSupportFragmentManager().popBackStack();
			else
				finish();
		}

		// Falls through to super even for Home, so the base class also sees the event.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMoveOutSelected(MoveOut moveOut)
	{
		MoveOutInspectionFragment moveOutInspectionFragment = new MoveOutInspectionFragment();
		Bundle args = new Bundle();
		// Unlike onResume, the id comes from the selected MoveOut instead of the intent.
		args.putString("moveOutId", moveOut.moveOutId);
		moveOutInspectionFragment.setArguments(args);

		navigateFragment(moveOutInspectionFragment, MoveOutInspectionFragment.class.getSimpleName(), null, true);

	}

	/**
	 * Linear scan of the current area's attributes; the first case-insensitive id match is
	 * returned, or null when nothing matches.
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
	 * Same scan as getCurrentAttribute, returning the match's description, or "" when no attribute
	 * matches.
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

	protected void dispatchTakePictureIntent(int actionCode, String moveOutAreaId, String attributeId)
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Nothing happens when no installed app can handle ACTION_IMAGE_CAPTURE.
		if(takePictureIntent.resolveActivity(getPackageManager()) != null)
		{
			File photoFile = MediaUtils.createFile(MoveOutDetailsFragmentActivity.this, MediaType.PICTURE);
			mCurrentPhotoPath = photoFile.getAbsolutePath();
			Log.d(MoveOutDetailsFragmentActivity.class.getSimpleName(), mCurrentPhotoPath);

			if(photoFile != null)
			{
				Uri photoURI = getContentUriForFile(photoFile);
				grantPermissions(takePictureIntent, photoURI);
				// EXTRA_OUTPUT makes the camera write the full-size image to this URI; the result
				// comes back under actionCode.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, actionCode);
			}
		}
	}

	/**
	 * Grants read and write on the URI to every package whose activity matches the intent with
	 * MATCH_DEFAULT_ONLY, so whichever camera app is chosen can write the photo.
	 */
	private void grantPermissions(Intent intent, Uri photoURI)
	{
		List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo resolveInfo : resInfoList)
		{
			String packageName = resolveInfo.activityInfo.packageName;
			grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	/**
	 * Creates <external
	 * files>/SellaDorRecords/YottaImageRecords/<areaId>/<roomTypeId>/<attributeId>/<userId><yyyyMMdd_HHmmss>_<random>.jpg.
	 * java.io.File collapses the doubled slash from the format string, and the timestamp keeps the
	 * prefix above the three characters createTempFile requires.
	 */
	private File createImageFile(String moveOutAreaId, String attributeId) throws IOException
	{
		Profile myProfile = ((YottaApplication) getApplication()).getProfile();
		// The 15-character timestamp plus userId and "_" forms the prefix; createTempFile then
		// inserts a random number before ".jpg".
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = myProfile.userId + timeStamp + "_";
		String rootPath = getExternalFilesDir(null).getAbsolutePath();

		String path = String.format("SellaDorRecords/%s/%s/%s/%s", "/YottaImageRecords", moveOutAreaId,
				((YottaApplication) getApplication()).getCurrentMOUnitArea().roomTypeId, attributeId);

		File myDir = new File(rootPath, path);
		// mkdirs creates every missing level of the nested path in one call.
		if(!myDir.exists())
			myDir.mkdirs();

		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				myDir /* directory */
		);
		mCurrentPhotoPath = image.getAbsolutePath();
		Log.d(MoveOutDetailsFragmentActivity.class.getSimpleName(), mCurrentPhotoPath);
		return image;
	}

	/**
	 * Only delegates to super; this class does nothing itself with the capture result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Uri getContentUriForFile(File file)
	{
		// The authority must match a FileProvider declared in the manifest, or getUriForFile
		// throws IllegalArgumentException.
		return FileProvider.getUriForFile(MoveOutDetailsFragmentActivity.this, "com.sellador.android", file);
	}

	// Adds a new image attachment to the current attribute and saves the move-out
	private void insertAttributeImagePath(String attributeImagePath)
	{
		// getCurrentAttribute is re-run on every pass; each attribute whose id matches it gets a
		// new attachment with isUploaded set to false.
		for(int i = 0; i < application.getCurrentMOUnitArea().attributes.size(); i++)
		{
			MoveOutRoomTypeAttributes currentAttribute = getCurrentAttribute();
			if(currentAttribute != null && application.getCurrentMOUnitArea().attributes.get(i).attributeId == currentAttribute.attributeId)
			{
				// The list is created on first use, so an attribute without images starts with
				// null.
				if(application.getCurrentMOUnitArea().attributes.get(i).imageAttachments == null)
					application.getCurrentMOUnitArea().attributes.get(i).imageAttachments = new ArrayList<>();

				ImageAttachments image = new ImageAttachments();
				Log.i(TAG, "path " + attributeImagePath);
				image.attributeImagePath = attributeImagePath;
				image.isUploaded = false;

				application.getCurrentMOUnitArea().attributes.get(i).imageAttachments.add(image);
			}
		}

		// Saves once after the loop, even when no attribute matched.
		saveMo();
	}

	private void saveMo()
	{
		// Only OPEN becomes PENDING; any other state is left as it is before saving.
		if(application.getCurrentMoveOut().moveOutstate == MoveOutType.OPEN)
			application.getCurrentMoveOut().moveOutstate = MoveOutType.PENDING;
		application.saveCurrentMoveout();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode == 101)
		{
			// An empty grantResults, as when the request is interrupted, counts as a denial and
			// closes the activity.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				checkVoicePermission();
			else
			{
				// User refused to grant permission.
				Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
				finish();
			}

		} else if(requestCode == 103)
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// granted
			} else
			{
				// User refused to grant permission.
				Toast.makeText(this, R.string.permission_voice_denied, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		// super runs last, so the base class sees every result after this handling.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Same pattern as the storage check for RECORD_AUDIO with request code 103; when the
	 * permission is already held nothing further happens.
	 */
	private void checkVoicePermission()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(checkPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			{
				if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.permission_record_audio);
					builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							requestPermissionAccess(Manifest.permission.RECORD_AUDIO, 103);
						}
					});
					builder.setCancelable(false);
					builder.show();
				} else
				{
					requestPermissionAccess(Manifest.permission.RECORD_AUDIO, 103);
				}
			}

		}
	}
}
