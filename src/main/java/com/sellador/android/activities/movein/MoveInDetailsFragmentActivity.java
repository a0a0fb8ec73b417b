/*
 * Shows the move-in checklist for the tenant unit id passed in the "moveInTennantUnitId" extra,
 * and lets the user approve or close that move-in. On Android M and later, onCreate starts a chain
 * of permission requests: read storage (code 101), then write storage (102), then record audio
 * (103), and any denial shows a toast and finishes the activity. onResume adds the checklist
 * fragment once, guarded by isFirstTime. Approval sends the application's current move-in to the
 * API, and on success posts a MoveInApproved event and runs clearMoveIn, which is also what
 * confirming the close dialog does.
 */
package com.sellador.android.activities.movein;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.AppCompactBaseActivity;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.MoveInDetailsResult;
import com.sellador.android.events.MoveInApproved;
import com.sellador.android.fragments.movein.MoveInCheckListFragment;
import com.sellador.android.model.movein.MoveIn;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoveInDetailsFragmentActivity extends AppCompactBaseActivity {
    protected static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Assigned in each onCreate; approveMoveIn, clearMoveIn and showMoveInApproveDialog read or
     * reset the shared current move-in through it. Being static, it is shared by every instance of
     * this activity.
     */
    private static YottaApplication application;
    /**
     * Cleared by updateUI, so onResume adds the checklist fragment only on the first resume and
     * not again after permission dialogs or other screens return here.
     */
    private boolean isFirstTime = true;
    /**
     * Null when the extra is absent; it is passed unchanged to
     * MoveInCheckListFragment.getInstance.
     */
    private String moveInTennantId;
    /**
     * Created in approveMoveIn and kept here so the asynchronous callbacks can cancel it.
     */
    private ProgressDialog progress;
    private ProgressBar pb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.move_in);
        }
        // Both uses of pb are null-checked, so the layout does not have to contain this view.
        pb = findViewById(R.id.move_out_fragment_activity_progress);
        application = ((YottaApplication) getApplication());
        moveInTennantId = getIntent().getStringExtra("moveInTennantUnitId");

        // On M and later, the rest of the chain continues in onRequestPermissionsResult. Below M
        // this call does nothing, so the voice permission check is skipped as well.
        checkStoragePermission();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every fragment attach hides the progress bar, including the checklist fragment added by
        // updateUI.
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
    }

    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadStoragePermission = checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWriteStoragePermission = checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Both storage permissions must be granted to skip ahead to the voice check. If either
            // one is missing, read is requested first, and write is requested only after read is
            // granted, under code 102.
            if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED || hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale returns false before the first request, so
                // an explanation dialog is shown then. When it returns true, the request is sent
                // directly.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setMessage(R.string.permission_media_storage);
                    dialog.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                        }
                    });
                    // The dialog cannot be dismissed, so the only way out of it is the permission
                    // request.
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                }
            } else {
                checkVoicePermission();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when a permission dialog closes. The flag keeps those later resumes
        // from stacking extra checklist fragments.
        if (isFirstTime)
            updateUI();
    }

    private void updateUI() {
        MoveInCheckListFragment fragment = MoveInCheckListFragment.getInstance(moveInTennantId);
        if (pb != null) {
            pb.setVisibility(View.INVISIBLE);
        }
        navigateFragment(fragment, MoveInCheckListFragment.class.getSimpleName(), null, false);
        isFirstTime = false;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.empty_moveinlayout;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_movein_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Approval always goes through a confirmation dialog first. The home button pops a
            // fragment or asks to close.
            case R.id.action_approve_movein:
                showMoveInApproveDialog();
                break;

            case android.R.id.home:
                closeMoveIn();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void approveMoveIn() {
        // When offline, only a toast is shown and no request is made.
        if (NetworkConnection.isConnectedToNetwork(this)) {
            MoveIn moveInToApprove = application.getCurrentMoveIn();
            // The progress dialog is created only when the field is still null; both callbacks
            // cancel it.
            if (progress == null) {
                progress = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
            }

            // The body is the application's current move-in. showMoveInApproveDialog only reaches
            // this point after checking that it is non-null.
            Call<MoveInDetailsResult> call = APIUtils.getAPIService().approveMoveIn(Utils.getTokenString(this), "application/json", "utf-8", moveInToApprove);
            call.enqueue(new Callback<MoveInDetailsResult>() {
                @Override
                public void onResponse(Call<MoveInDetailsResult> call, Response<MoveInDetailsResult> response) {
                    if (progress != null) progress.cancel();
                    // Success requires a 2xx code and a non-null body. The server message is shown
                    // only if present, then the event is posted and clearMoveIn finishes the
                    // activity.
                    if (response.isSuccessful() && response.body() != null) {
                        MoveInDetailsResult result = response.body();
                        if (result.message != null) {
                            longToast(result.message);
                        }
                        EventBus.getDefault().post(new MoveInApproved());
                        clearMoveIn();
                    } else if (response.code() == 401) {
                        if (hasTokenExpired()) {
                            showReLoginDialog(getString(R.string.authorization_expired));
                        }
                    } else {
                        shortToast(R.string.unknown_error_retry);
                    }
                }

                @Override
                public void onFailure(Call<MoveInDetailsResult> call, Throwable t) {
                    if (progress != null) progress.cancel();
                    shortToast(R.string.unknown_error_retry);
                }
            });

        } else {
            shortToast(R.string.no_internet_connection);
        }
    }

    private void closeMoveIn() {
        // With fragments on the back stack, home pops one of them; only at the root does it ask to
        // close the move-in.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            showMoveInCloseDialog();
        }
    }

    private void saveMo() {
        application.saveCurrentMoveIn();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // finishes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
            } else
            {
                Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkVoicePermission();
            } else
            {
                Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (requestCode == 103) {
            // A granted audio permission needs no further step, because the checklist is already
            // added from onResume.
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                Toast.makeText(this, R.string.permission_voice_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void checkVoicePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only RECORD_AUDIO is checked, and it is requested under code 103 after the storage
            // chain has completed.
            int permissionRecord = checkPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionRecord != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setMessage(R.string.permission_record_audio);
                    dialog.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionAccess(Manifest.permission.RECORD_AUDIO, 103);
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    requestPermissionAccess(Manifest.permission.RECORD_AUDIO, 103);
                }
            }
        }
    }

    /**
     * Resets the application's move-in and move-in area before finishing. This runs after a
     * successful approval and when the close dialog is confirmed.
     */
    private void clearMoveIn() {
        application.setCurrentMoveIn(null);
        application.setCurrentMoveInArea(null);
        finish();
    }

    private void showMoveInCloseDialog() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle(R.string.close_movein_title);
        alertbox.setMessage(R.string.close_movein_message);
        alertbox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                clearMoveIn();
            }

        });
        alertbox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }

        });
        alertbox.show();
    }

    private void showMoveInApproveDialog() {
        // The current move-in is null until it has been loaded, so approval is refused with a
        // loading toast.
        if (application.getCurrentMoveIn() != null) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle(R.string.approve_movein_title);
            alertbox.setMessage(R.string.approve_movein_message);
            alertbox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    approveMoveIn();
                }

            });
            alertbox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }

            });
            alertbox.show();
        } else {
            shortToast(R.string.movein_loading);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always asks for confirmation, unlike home, which first pops any stacked fragments.
        showMoveInCloseDialog();
    }
}
