/*
 * Shows MoveInAreaDetailsFragment for the area id in the "moveInAreaUnitId" extra and titles the
 * screen with the description of the application's current move-in area. If there is no current
 * area, the activity finishes. It also holds camera helpers: dispatchTakePictureIntent creates a
 * picture file through MediaUtils and wraps it in a FileProvider content URI. It then grants every
 * matching camera activity read and write access to that URI and starts the capture for a result.
 * The attribute lookups scan the current area's attributes for the id in
 * MOVE_IN_AREA_UNIT_ATTRIBUTE_ID.
 */
package com.sellador.android.activities.movein;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.AppCompactBaseActivity;
import com.sellador.android.enums.MediaType;
import com.sellador.android.fragments.movein.MoveInAreaDetailsFragment;
import com.sellador.android.model.movein.MoveInRoomType;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;
import com.sellador.android.utils.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MoveInRoomDetailsActivity extends AppCompactBaseActivity {
    protected static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Key that both attribute lookups compare, ignoring case, against each attribute's
     * attributeId.
     */
    private static String MOVE_IN_AREA_UNIT_ATTRIBUTE_ID;
    /**
     * Static and assigned in onCreate; the static getCurrentAttribute reads it, so an instance
     * must have been created first.
     */
    private static YottaApplication application;
    private boolean isFirstTime = true;

    private String roomTypeId;
    /**
     * Absolute path of the latest file made for a capture. It is set before the camera starts and
     * overwritten on each call.
     */
    protected String mCurrentPhotoPath;
    private ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.move_in);
        }

        roomTypeId = getIntent().getStringExtra("moveInAreaUnitId");
        application = ((YottaApplication) getApplication());
        pb = findViewById(R.id.move_out_fragment_activity_progress);
        // Called without a null check, so the layout must contain this progress bar.
        pb.setVisibility(View.GONE);

        navigateToDetailsFragment();
    }

    private void navigateToDetailsFragment() {
        Bundle extras = new Bundle();
        // The area id is handed to the fragment under the same key it arrived with.
        extras.putString("moveInAreaUnitId", roomTypeId);
        MoveInAreaDetailsFragment fragment = new MoveInAreaDetailsFragment();
        fragment.setArguments(extras);
        navigateFragment(fragment, MoveInAreaDetailsFragment.class.getSimpleName(), null, false);

        MoveInRoomType currentArea = application.getCurrentMoveInUnitArea();
        // The fragment has already been committed; finishing still closes the screen when the
        // application holds no current area.
        if (currentArea != null) {
            getSupportActionBar().setTitle(currentArea.description);
        } else {
            finish();
        }
    }


    /**
     * Returns the first attribute of the current area whose id matches, or null if none does. The
     * current area and each attributeId must be non-null, or the scan throws.
     */
    private static MoveInRoomTypeAttributes getCurrentAttribute() {
        MoveInRoomType currentArea = application.getCurrentMoveInUnitArea();
        for (MoveInRoomTypeAttributes attribute : currentArea.attributes) {
            if (attribute.attributeId.equalsIgnoreCase(MOVE_IN_AREA_UNIT_ATTRIBUTE_ID)) {
                return attribute;
            }
        }

        return null;
    }

    /**
     * Same scan as getCurrentAttribute, but it returns the matching attribute's description, or an
     * empty string instead of null when nothing matches.
     */
    private String getCurrentAttributeName() {
        MoveInRoomType currentArea = application.getCurrentMoveInUnitArea();
        for (MoveInRoomTypeAttributes attribute : currentArea.attributes) {
            if (attribute.attributeId.equalsIgnoreCase(MOVE_IN_AREA_UNIT_ATTRIBUTE_ID)) {
                return attribute.description;
            }
        }

        return "";
    }

    protected void dispatchTakePictureIntent(int requestCode, String mediaIds, String path) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle image capture, the method does nothing, without any message.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            String errorMessage = null;
            try {
                photoFile = createImageFile(mediaIds, path);
            } catch (IOException ex) {
                errorMessage = ex.getLocalizedMessage();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = getContentUriFromFilePath(photoFile);
                // Access is granted before the launch so the camera app can write to the content
                // URI.
                grantPermissionForIntent(takePictureIntent, photoURI);

                // With EXTRA_OUTPUT set, the camera writes the full image to the URI, and the
                // result for requestCode comes back through onActivityResult.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, requestCode);
            } else {
                // A failed file creation shows the exception's localized message; if the file is
                // null without an exception, nothing is shown.
                if (errorMessage != null) Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void grantPermissionForIntent(Intent intent, Uri photoURI) {
        // Every activity that matches with MATCH_DEFAULT_ONLY gets read and write access, because
        // any one of them may be chosen to take the picture.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }


    private Uri getContentUriFromFilePath(File imageFile) {
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its configured paths, or getUriForFile throws.
        return FileProvider.getUriForFile(this, "com.sellador.android", imageFile);
    }

    private File createImageFile(String mediaIds, String path) throws IOException {
        // The mediaIds and path arguments are not used; the file comes entirely from MediaUtils
        // for MediaType.PICTURE, and an IOException propagates to dispatchTakePictureIntent.
        File image = MediaUtils.createFile(this, MediaType.PICTURE);
        mCurrentPhotoPath = image.getAbsolutePath();
        Log.d(MoveInDetailsFragmentActivity.class.getSimpleName(), mCurrentPhotoPath);
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the activity directly, with no confirmation dialog.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.empty_framelayout;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }
}
