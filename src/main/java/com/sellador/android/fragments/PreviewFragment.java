/*
 * A dialog that lists the current move-out from the application object in a list with pinned
 * section headers. onCreateView styles the window and builds the list. onStart then sizes the
 * window once it is shown: its width is a part of the screen width, and it fills the full height.
 */
package com.sellador.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.adapters.PreviewAdapter;

import de.halfbit.pinnedsection.PinnedSectionListView;

public class PreviewFragment extends DialogFragment {

    /**
     * The arguments bundle stays empty; the data comes from the application object instead.
     */
    public static PreviewFragment newInstance() {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Dialog width is a configured percentage of the screen width
            int width = getResources().getDisplayMetrics().widthPixels * getResources().getInteger(R.integer.preview_screen_screen_presense) / 100;
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // Feature requests must come before the window gets its content, which the dialog sets
            // only after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.preview_frame_border);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View v = inflater.inflate(R.layout.preview_layout, container, false);
        PinnedSectionListView list = v.findViewById(R.id.preview_list);
        list.setShadowVisible(true);
        YottaApplication app = (YottaApplication) getActivity().getApplication();
        // The adapter gets the move-out at creation time, so later changes to it are not shown
        // until the dialog is rebuilt.
        list.setAdapter(new PreviewAdapter(getActivity(), app.getCurrentMoveOut()));
        return v;
    }
}
