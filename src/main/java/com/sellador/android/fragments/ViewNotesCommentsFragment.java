/*
 * A dialog that shows a purchase order note above its status history, both read from the arguments
 * bundle, with an OK button that closes it. newInstance turns each history entry into its string
 * form, so the bundle holds only strings.
 */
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

import java.util.ArrayList;
import java.util.List;

public class ViewNotesCommentsFragment extends DialogFragment implements View.OnClickListener {

    private static final String PO_NOTES = "ponotes";
    private static final String PO_HISTORY = "pohistory";

    /**
     * statusHistory must not be null because it is iterated directly; an empty list leaves the
     * history view with no text.
     */
    public static ViewNotesCommentsFragment newInstance(String comment, List<PurchaseOrderStatusHistory> statusHistory) {
        ViewNotesCommentsFragment fragment = new ViewNotesCommentsFragment();
        Bundle args = new Bundle();
        args.putString(PO_NOTES, comment);
        // The history goes in the arguments bundle as each entry's text, so it stays with this
        // dialog when the system recreates it.
        ArrayList<String> history = new ArrayList<>();
        for (PurchaseOrderStatusHistory entry : statusHistory) {
            history.add(entry.toString());
        }
        args.putStringArrayList(PO_HISTORY, history);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window has no title, closes on an outside touch and uses the same animation style as
        // the other comment dialogs.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View view = inflater.inflate(R.layout.view_comments_notes_layout, container, false);
        TextView comment = view.findViewById(R.id.po_notes);
        // A null note leaves the note view empty.
        comment.setText(getArguments().getString(PO_NOTES));

        TextView poHistory = view.findViewById(R.id.po_history);
        // Each entry's toString output is appended with no separator.
        for (String statusHistory : getArguments().getStringArrayList(PO_HISTORY)) {
            poHistory.append(statusHistory);
        }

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
