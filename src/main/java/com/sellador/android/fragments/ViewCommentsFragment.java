/*
 * A dialog, built on the platform DialogFragment, that shows a purchase order note passed in its
 * arguments and closes when its OK button is pressed.
 */
package com.sellador.android.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sellador.android.R;

public class ViewCommentsFragment extends DialogFragment implements View.OnClickListener {

    private static final String PO_NOTES = "ponotes";

    /**
     * The note is kept in the arguments bundle under "ponotes" so the system can restore it when
     * it recreates the dialog.
     */
    public static ViewCommentsFragment newInstance(String notes) {
        ViewCommentsFragment fragment = new ViewCommentsFragment();
        Bundle args = new Bundle();
        args.putString(PO_NOTES, notes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is requested before the view is inflated, since Window.requestFeature
        // must be called before content is added.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View view = inflater.inflate(R.layout.view_notes_layout, container, false);
        TextView comment = view.findViewById(R.id.po_notes);
        comment.setText(getArguments().getString(PO_NOTES));
        Button ok = view.findViewById(R.id.po_ok);
        ok.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Cancelling closes the dialog the same way as a touch outside it.
        getDialog().cancel();
    }
}
