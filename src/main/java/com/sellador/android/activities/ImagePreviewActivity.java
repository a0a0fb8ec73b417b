/*
 * Shows a swipeable pager of images, either the current work order's before or after media or the
 * attachments of one move-in attribute, starting at the page given in the intent. Each source
 * entry contributes its local path when that is not empty, otherwise its remote URL, and the
 * adapter creates one ImagePreviewFragment per entry. The pager's locked state is saved and
 * restored across recreation when the pager is a HackyViewPager.
 */
package com.sellador.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.fragments.ImagePreviewFragment;
import com.sellador.android.model.ImageAttachments;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;
import com.sellador.android.model.workorder.Image;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.views.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

public class ImagePreviewActivity extends AppCompactBaseActivity {

	// Arg for loading selected page
	private int previewPosition = 0;

	// Arg for Media Mode
	private String mediaMode = "MEDIA_BEFORE";
	/** Preview page to show images for move in */
	private boolean showMoveInImages;

	/** List of work order Images to preview */
	private List<String> imageList;

	/**
	 * Bundle key for the pager's locked flag.
	 */
	private static final String ISLOCKED_ARG = "isLocked";

	private ScreenSlidePagerAdapter mPagerAdapter;
	private ViewPager mPager;

	/** Current work order object */
	private WorkOrder workOrder;

	private MenuItem menuLockItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.showMoveInImages = getIntent().getBooleanExtra("MOVEIN_IMAGES", false);
		this.previewPosition = getIntent().getIntExtra("PREVIEW_PAGE", 0);
		this.mediaMode = getIntent().getStringExtra("MEDIA_MODE");

		// The list must be filled before the adapter is set, because getCount reads its size.
		this.imageList = new ArrayList<>();

		setupActionBar();

		if (showMoveInImages) {
			getMoveInImages();
		}
		else {
			getWorkOrderImages();
		}
		this.mPager = findViewById(R.id.image_preview_pager);
		this.mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		this.mPager.setAdapter(this.mPagerAdapter);
		// ViewPager clamps the index to the page range, so an index past the end opens the last
		// page.
		this.mPager.setCurrentItem(this.previewPosition);

		if (savedInstanceState != null) {
			((HackyViewPager) mPager).setLocked(savedInstanceState.getBoolean(ISLOCKED_ARG, false));
		}
	}

	private void getWorkOrderImages() {
		workOrder = ((YottaApplication) getApplication()).getCurrentWorkOrder();
		setActionBarColor(workOrder);
		// Any mode other than MEDIA_BEFORE, compared ignoring case, selects the after images.
		if (mediaMode.equalsIgnoreCase("MEDIA_BEFORE")) {
			for (Image image : workOrder.media.images.beforeImages) {

				// TextUtils.isEmpty treats both null and an empty string as empty, so either one
				// falls back to the remote path.
				if (TextUtils.isEmpty(image.localPath)) {
					imageList.add(image.awsPath);
				}
				else {
					imageList.add(image.localPath);
				}
			}
		}
		else {
			for (Image image : workOrder.media.images.afterImages) {

				if (TextUtils.isEmpty(image.localPath)) {
					imageList.add(image.awsPath);
				}
				else {
					imageList.add(image.localPath);
				}
			}
		}
	}

	private void getMoveInImages() {

		String moveInAreaunitAttributeId = getIntent().getStringExtra("moveInAreaUnitAttributeId");
		for (MoveInRoomTypeAttributes room : ((YottaApplication) getApplication()).getCurrentMoveInUnitArea().attributes) {

			// Every attribute whose id matches, ignoring case, adds all its attachments; no match
			// leaves the pager empty.
			if (room.attributeId.equalsIgnoreCase(moveInAreaunitAttributeId)) {
				for (ImageAttachments image : room.imageAttachments) {
					if (TextUtils.isEmpty(image.attributeImagePath)) {
						imageList.add(image.awsImageUrl);
					}
					else {
						imageList.add(image.attributeImagePath);
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * FragmentPagerAdapter keeps the fragments it creates, so getItem runs only when a page has no
	 * fragment yet.
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return ImagePreviewFragment.create(imageList.get(position));
		}

		@Override
		public int getCount() {
			return imageList.size();
		}
	}

	private boolean isViewPagerActive() {
		// True only when the pager exists and supports locking.
		return (mPager != null && mPager instanceof HackyViewPager);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (isViewPagerActive()) {
			outState.putBoolean(ISLOCKED_ARG, ((HackyViewPager) mPager).isLocked());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.image_preview_layout;
	}

	@Override
	protected int getToolbarResource() {
		return R.id.activity_main_toolbar;
	}

}
