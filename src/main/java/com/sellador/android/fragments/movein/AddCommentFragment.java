/*
 * Shows a tenant's text read-only above an editable approver text and returns the edited text
 * through a callback. The caller must call setEssentials before the view is built, because
 * onCreateView fills both fields from the stored strings. On submit, onClick passes the attribute
 * id and the current approver text to the listener, if one is set, and then cancels the dialog.
 */
package com.sellador.android.fragments.movein;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sellador.android.R;

/**
 * This dialog fragment allow approver to add or edit the tenant input.
 *
 */
public class AddCommentFragment extends DialogFragment implements View.OnClickListener {

    private String attributeId;
    private String comments;
    private EditText approverComments;
    private String approverText;

    public interface ApproverCommentsListener {
        void commentsAdded(String attributeId, String comments);
    }

    /**
     * This listener is optional: onClick skips the callback when it is null but still closes the
     * dialog.
     */
    private ApproverCommentsListener commentsListener;

    // Sets the values shown in the dialog and the listener notified on submit
    void setEssentials(String attributeId, String comments, String approverText,
                       ApproverCommentsListener commentsListener) {
        this.commentsListener = commentsListener;
        this.attributeId = attributeId;
        this.comments = comments;
        this.approverText = approverText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this runs before the
        // layout is inflated. The null checks skip the styling when the fragment has no dialog
        // window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(
                    R.style.AddCommentDialogAnimation);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.movein_comment_layout, container, false);

        TextView tenantComments = (TextView) view.findViewById(R.id.tennant_comments);
        tenantComments.setText(comments);
        // The tenant text is shown disabled so it can be read but not changed. Only the approver
        // field is sent back.
        tenantComments.setEnabled(false);

        approverComments = (EditText) view.findViewById(R.id.approver_comments);
        approverComments.setText(approverText);

        Button submitBtn = (Button) view.findViewById(R.id.add_comment_submit_btn);
        submitBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {

        if (commentsListener != null) {
            // The text is read at click time, so any edits the user typed into the field are
            // included.
            commentsListener.commentsAdded(attributeId, approverComments.getText().toString());
        }
        // Submitting always closes the dialog, whether or not a listener received the text.
        getDialog().cancel();
    }
}
