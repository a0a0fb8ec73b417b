/*
 * Shows tabbed media pages for one move-in area attribute, identified by the
 * "moveInAreaUnitAttributeId" and "moveInAreaUnitId" extras. On M and later, the pager is built
 * only after read storage (code 101) and then write storage (102) are granted. Below M, or when
 * both permissions are already held, it is built at once. Any denial or empty result shows a toast
 * and finishes the activity. The "MEDIA_MODE" extra picks the tab to open, and onPageSelected
 * records the tab the user moves to.
 */
package com.sellador.android.activities.movein;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.sellador.android.R;
import com.sellador.android.activities.AppCompactBaseActivity;
import com.sellador.android.adapters.movein.MoveInMediaViewPagerAdapter;
import com.sellador.android.views.SlidingTabLayout;

public class MoveInMediaActivity extends AppCompactBaseActivity implements ViewPager.OnPageChangeListener {
    private SlidingTabLayout tabs;
    private MoveInMediaViewPagerAdapter adapter;
    private ViewPager mViewPager;
    private String attributeId, areaId;
    /**
     * Read from "IS_IN_PREVIEW_MODE", false when absent, and passed on to the adapter.
     */
    private boolean isInPreview;
    /**
     * Index of the most recently selected tab, updated by onPageSelected; it starts at 0.
     */
    int currentPos = 0;
    /**
     * Initial tab index from "MEDIA_MODE"; when the extra is missing it is 0, which opens the
     * first tab.
     */
    int mode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attributeId = getIntent().getStringExtra("moveInAreaUnitAttributeId");
        areaId = getIntent().getStringExtra("moveInAreaUnitId");
        isInPreview = getIntent().getBooleanExtra("IS_IN_PREVIEW_MODE", false);
        // The pager is looked up before the permission check so that updateUI can use it on
        // whichever path calls it.
        mViewPager = findViewById(R.id.moveout_media_view_pager);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.work_order_media);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Each path through the permission flow calls updateUI at most once; a denial finishes the
        // activity instead.
        checkStoragePermission();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.movein_media_layout;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    private void updateUI() {
        String[] medias = getResources().getStringArray(R.array.medias_attached);
        mode = getIntent().getIntExtra("MEDIA_MODE",0);
        // Tab titles come from the medias_attached string array. The adapter also gets both ids
        // and the preview flag.
        adapter =  new MoveInMediaViewPagerAdapter(getSupportFragmentManager(),medias, attributeId, areaId, isInPreview);
        mViewPager.setAdapter(adapter);
        // Registered so that onPageSelected keeps currentPos in step with the visible page.
        mViewPager.addOnPageChangeListener(this);

        tabs = findViewById(R.id.pager_title_strip);
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(mViewPager);
        // The initial tab is selected after the tab strip is attached. For example, MEDIA_MODE 1
        // opens the second tab.
        mViewPager.setCurrentItem(mode);
    }

    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadStoragePermission = checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWriteStoragePermission = checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // If either storage permission is missing, read is requested first, and write follows
            // in onRequestPermissionsResult.
            if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED || hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setMessage(R.string.permission_media_storage);
                    dialog.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                        }
                    });
                    // The dialog cannot be dismissed, so the user must go through the permission
                    // request.
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                }
            } else {
                updateUI();
            }
        } else {
            updateUI();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pos) {
        currentPos = pos;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The UI is built only after the write permission is granted. Empty grantResults count as
        // a denial.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
            } else
            {
                Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateUI();
            } else
            {
                Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
