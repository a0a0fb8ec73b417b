/*
 * Shows a work order's attached media as tabbed ViewPager pages, titled from a string array, with
 * the action bar coloured from the application's current work order. The pager is built by
 * updateUI only once storage access is settled. Below Android M it is built at once. Otherwise
 * read access is requested with code 101, and when that is granted write access is requested with
 * code 102. Denial at either step shows a toast and closes the screen. On each page change the new
 * page's fragment is resumed and the previous one paused, tracked through currentPos.
 */
package com.sellador.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.sellador.android.R;
import com.sellador.android.adapters.WorkOrderMediaViewPagerAdapter;
import com.sellador.android.fragments.FragmentLifeCycle;
import com.sellador.android.views.SlidingTabLayout;

public class WorkOrderMediaActivity extends AppCompactBaseActivity implements ViewPager.OnPageChangeListener {
    private WorkOrderMediaViewPagerAdapter adapter;
    private ViewPager mViewPager;
    private SlidingTabLayout tabs;
    /**
     * Starting tab index, taken from the MEDIA_MODE_VALUE extra and defaulting to 0.
     */
    int mode;
    /**
     * Index of the page last shown. onPageSelected reads it to find the fragment to pause, then
     * updates it.
     */
    int currentPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // findViewById is called right after super.onCreate, so the pager view must be available
        // once the base class has run.
        mViewPager = findViewById(R.id.work_order_media_view_pager);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.work_order_media);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        checkStoragePermission();
        setActionBarColor(getApp().getCurrentWorkOrder());
    }

    private void updateUI() {
        final String[] titles = getResources().getStringArray(R.array.medias_attached);
        mode = getIntent().getIntExtra("MEDIA_MODE_VALUE", 0);
        adapter = new WorkOrderMediaViewPagerAdapter(getSupportFragmentManager(), titles);
        mViewPager.setAdapter(adapter);
        // The listener is registered before setCurrentItem(mode), so jumping to a nonzero starting
        // tab goes through onPageSelected and updates currentPos.
        mViewPager.addOnPageChangeListener(this);
        tabs =  findViewById(R.id.pager_title_strip);
        tabs.setDistributeEvenly(true);

        //Custom styling of tabs.
        tabs.setTabViewTextColor(ContextCompat.getColor(this, R.color.gray));
        tabs.setTabViewSelectedTextColor(ContextCompat.getColor(this, R.color.moveout_title_color));
        tabs.setViewPager(mViewPager);
        mViewPager.setCurrentItem(mode);
    }

    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadPermission = checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWritePermission = checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED || hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                // In both branches only read access is requested here. When no rationale is due, a
                // non-cancelable dialog explains the need first, and its button makes the same
                // request.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.permission_media_storage);
                    builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            } else {
                updateUI();
            }
        } else {
            updateUI();
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Both items come from the adapter as FragmentLifeCycle. The incoming page is resumed
        // before the outgoing one, at currentPos, is paused.
        FragmentLifeCycle fragmentToShow = adapter.getItem(position);
        FragmentLifeCycle fragmentToHide = adapter.getItem(currentPos);

        fragmentToShow.onResumeFragment();
        fragmentToHide.onPauseFragment();
        currentPos = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation closes the screen, and the item is still passed to the superclass
            // afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Chains the two requests: a grant for 101 asks for write access with code 102, and a grant
     * for 102 finally builds the UI. An empty result array counts as a denial.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
            } else {
                Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateUI();
            } else {
                Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected int getLayoutResource() {return R.layout.workorder_media_layout;}

    @Override
    protected int getToolbarResource() {return R.id.activity_main_toolbar;}

}
