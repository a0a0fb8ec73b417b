/*
 * Shared helpers for the app's fragments: swapping a fragment into a container, reaching the
 * host's support action bar, showing toasts, loading OpenSans typefaces from assets and applying
 * one across a view tree, and fetching the YottaApplication. Several helpers guard against a
 * detached fragment, so getActionBar and getApplication can return null.
 */
package com.sellador.android.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;

public class BaseFragment extends Fragment {
    protected static final int REQUEST_TAKE_PHOTO = 1;
    private static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Replaces whatever sits in the target container with the given fragment. A container of 0
     * means the activity's default R.id.container, and a null bundle leaves the fragment's
     * existing arguments untouched. The commit is asynchronous, so the new fragment is not yet
     * attached when this returns.
     */
    protected void navigateFragment(Fragment fragment, String tag, Bundle bundle, int container, boolean backstack) {
        if (container == 0) {
            container = R.id.container;
        }
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        FragmentTransaction tr = getFragmentManager().beginTransaction();
        tr.replace(container, fragment);
        // Back pops this replacement only when backstack is set, restoring the previous fragment;
        // the tag names that back-stack entry.
        if (backstack) {
            tr.addToBackStack(tag);
        }
        tr.commit();
    }




    /**
     * When the fragment is detached, getActivity() is null and the call through it throws; the
     * exception is caught and the method returns null.
     */
    protected ActionBar getActionBar() {
        ActionBar actionBar = null;
        try {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return actionBar;
    }

    /**
     * The resource-id form uses the application context, while the other three toast helpers pass
     * the activity directly. A NullPointerException while building or showing the toast is logged
     * and swallowed.
     */
    protected void   shortToast(int resId) {
        try {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(resId), Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    protected void longToast(int resId) {
        try {
            Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    protected void shortToast(String message) {
        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    protected void longToast(String message) {
        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    /**
     * Each call reads the font file from assets and builds a new Typeface; a missing or unreadable
     * file is logged and yields null.
     */
    public Typeface getOpenSansLightTypeFace() {
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/OpenSans-Light.ttf");
        } catch (Exception e) {
            Log.e(TAG, "Exception in getOpenSansLightTypeFace" + e.getMessage());
        }
        return typeface;
    }

    public Typeface getOpenSansSemiBoldTypeFace() {
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/OpenSans-Semibold.ttf");
        } catch (Exception e) {
            Log.e(TAG, "Exception in getOpenSansLightTypeFace" + e.getMessage());
        }
        return typeface;
    }

    public void setFont(ViewGroup group, Typeface font) {
        int count = group.getChildCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = group.getChildAt(i);
            // EditText and Button both extend TextView, so the cast holds for all three checks;
            // any other ViewGroup is walked recursively, and non-text leaf views are left alone.
            if (v instanceof TextView || v instanceof EditText || v instanceof Button)
                ((TextView) v).setTypeface(font);
            else if (v instanceof ViewGroup)
                setFont((ViewGroup) v, font);
        }
    }

    /**
     * Returns null when the fragment has no host activity.
     */
    protected YottaApplication getApplication() {
        YottaApplication application = null;
        if (getActivity() != null)
            application = (YottaApplication) getActivity().getApplication();

        return application;
    }
}
