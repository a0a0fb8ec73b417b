package com.sellador.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sellador.android.R;
import com.sellador.android.model.PurchaseOrderStatusHistory;

import java.util.List;

/**
 * AndroidX dialog showing a note plus a purchase order's status history.
 */
public class ViewNotesCommentsFragment extends DialogFragment implements View.OnClickListener {

    private static final String PO_NOTES = "ponotes";
    /**
     * Static, so it is shared by every instance and holds whatever list the latest newInstance
     * call passed.
     */
    private static List<PurchaseOrderStatusHistory> history;

    public static ViewNotesCommentsFragment newInstance(String comment, List<PurchaseOrderStatusHistory> statusHistory) {
        ViewNotesCommentsFragment fragment = new ViewNotesCommentsFragment();
        Bundle args = new Bundle();
        args.putString(PO_NOTES, comment);
        // The comment goes in the arguments bundle, but the history goes into the static field.
        history = statusHistory;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View view = inflater.inflate(R.layout.view_comments_notes_layout, container, false);
        TextView comment = view.findViewById(R.id.po_notes);
        comment.setText(getArguments().getString(PO_NOTES));

        TextView poHistory = view.findViewById(R.id.po_history);
        // Each entry's toString output is appended with no separator; a null history throws here.
        for (PurchaseOrderStatusHistory statusHistory : history) {
            poHistory.append(statusHistory.toString());
        }

        Button ok = view.findViewById(R.id.po_ok);
        ok.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Cancelling rather than dismissing also runs any cancel listener on the dialog.
        getDialog().cancel();
    }
}
