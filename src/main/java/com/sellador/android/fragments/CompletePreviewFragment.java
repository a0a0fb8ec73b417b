/*
 * A dialog that previews the move-out currently held by YottaApplication in a pinned-section list
 * backed by PreviewAdapter.
 */
package com.sellador.android.fragments;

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

public class CompletePreviewFragment extends DialogFragment {

    /**
     * Attaches an empty argument bundle; all content comes from the application when the view is
     * created.
     */
    public static CompletePreviewFragment newInstance() {
        CompletePreviewFragment dialog = new CompletePreviewFragment();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, which happens
        // after onCreateView returns; the null check skips this when the fragment is embedded
        // rather than shown as a dialog.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View v = inflater.inflate(R.layout.preview_layout, container, false);
        PinnedSectionListView listView = (PinnedSectionListView) v.findViewById(R.id.preview_list);
        listView.setShadowVisible(true);
        YottaApplication application = (YottaApplication) getActivity().getApplication();
        PreviewAdapter adapter = new PreviewAdapter(getActivity(), application.getCurrentMoveOut());
        listView.setAdapter(adapter);

        return v;
    }
}
