package com.sellador.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.sellador.android.R;

/**
 * Dialog asking for the comment that goes with a PO decision (approve, review or reject). Submit
 * hands the status and the comment back to the listener; an empty comment is refused and the
 * dialog stays open.
 */
public class POCommentsFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Returns the status the dialog was opened for and the typed comment.
     */
    public interface POActivityListener {
        void onPoActivity(int statusId, String comment);
    }

    private int statusId;
    private POActivityListener listener;
    private EditText comment;

    public static POCommentsFragment newInstance() {
        return new POCommentsFragment();
    }

    /**
     * Not kept in the arguments, so a dialog recreated by the system has no listener.
     */
    public void setPoEssentials(int statusId, POActivityListener listener) {
        this.statusId = statusId;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View view = inflater.inflate(R.layout.po_comments_layout, container, false);
        ((TextView) view.findViewById(R.id.po_comment_title)).setText(getTitle());
        comment = view.findViewById(R.id.po_comment_txt);
        Button submit = view.findViewById(R.id.po_comment_submit);
        submit.setOnClickListener(this);
        view.findViewById(R.id.po_comment_cancel).setOnClickListener(this);
        return view;
    }

    /**
     * The status ids are PodetailsFragment's APPROVED, REVIEW and REJECTED.
     */
    private int getTitle() {
        if (statusId == PodetailsFragment.APPROVED) {
            return R.string.approve_po;
        } else if (statusId == PodetailsFragment.REVIEW) {
            return R.string.review_po;
        }
        return R.string.reject_po;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.po_comment_submit) {
            String notes = comment.getText().toString().trim();
            if (TextUtils.isEmpty(notes)) {
                Toast.makeText(getActivity(), R.string.no_po_review_error, Toast.LENGTH_SHORT).show();
                return;
            }
            if (listener != null) {
                listener.onPoActivity(statusId, notes);
            }
            dismiss();
        } else if (v.getId() == R.id.po_comment_cancel) {
            dismiss();
        }
    }
}
