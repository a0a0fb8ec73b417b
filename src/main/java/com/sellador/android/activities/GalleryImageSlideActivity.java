package com.sellador.android.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.fragments.AttributeImageSlidePageFragment;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.views.HackyViewPager;

import java.util.ArrayList;

/**
 * Pages through an attribute's photos ("ATTRIBUTE_IMAGES": local paths, or the move-in's URLs in
 * move-in mode), opening on "PREVIEW_PAGE". Outside preview and move-in mode each page offers
 * the image editor.
 */
public class GalleryImageSlideActivity extends BaseActivity {

    private ArrayList<String> imagePaths;
    private boolean isReadOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_image_slide_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        imagePaths = getIntent().getStringArrayListExtra("ATTRIBUTE_IMAGES");
        if (imagePaths == null) {
            imagePaths = new ArrayList<>();
        }
        // Move-in photos are the tenant's remote copies, so they are never edited here.
        isReadOnly = getIntent().getBooleanExtra("IS_IN_PREVIEW_MODE", false)
                || getIntent().getBooleanExtra("IS_MOVEIN_MODE", false);
        setAttributeTitle(getIntent().getStringExtra("moveOutAreaUnitAttributeId"));

        HackyViewPager pager = findViewById(R.id.gallery_image_pager);
        pager.setAdapter(new SlidePagerAdapter(getFragmentManager()));
        pager.setCurrentItem(getIntent().getIntExtra("PREVIEW_PAGE", 0));
    }

    private void setAttributeTitle(String attributeId) {
        MoveOutRoomType area = ((YottaApplication) getApplication()).getCurrentMOUnitArea();
        if (area == null || area.attributes == null) {
            return;
        }
        for (MoveOutRoomTypeAttributes attribute : area.attributes) {
            if (attribute.attributeId.equalsIgnoreCase(attributeId)) {
                getSupportActionBar().setTitle(attribute.description);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The pages are framework fragments, so this pages them through the framework fragment
     * manager; only the page shown contributes its menu.
     */
    private class SlidePagerAdapter extends PagerAdapter {

        private final FragmentManager fragmentManager;
        private FragmentTransaction transaction;
        private Fragment primaryPage;

        SlidePagerAdapter(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            String tag = "gallery:" + container.getId() + ":" + position;
            Fragment page = fragmentManager.findFragmentByTag(tag);
            if (page != null) {
                transaction.attach(page);
            } else {
                page = AttributeImageSlidePageFragment.create(imagePaths.get(position), isReadOnly);
                transaction.add(container.getId(), page, tag);
            }
            if (page != primaryPage) {
                page.setMenuVisibility(false);
            }
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            transaction.detach((Fragment) object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            Fragment page = (Fragment) object;
            if (page != primaryPage) {
                if (primaryPage != null) {
                    primaryPage.setMenuVisibility(false);
                }
                page.setMenuVisibility(true);
                primaryPage = page;
            }
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            if (transaction != null) {
                transaction.commitAllowingStateLoss();
                transaction = null;
                fragmentManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return ((Fragment) object).getView() == view;
        }
    }
}
