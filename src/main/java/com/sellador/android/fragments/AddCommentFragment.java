/*
 * Dialog with one text box for writing a comment on an attribute. setEssentials supplies the
 * attribute id, the starting text and the callback before the dialog is shown. Pressing submit
 * passes the id and the current text to the callback and cancels the dialog.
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
import androidx.fragment.app.Fragment;

import com.sellador.android.R;

public class AddCommentFragment extends DialogFragment implements View.OnClickListener {

	private TextView commentsTxt;
	private String comments;
	private CommentsListener commentsListener;
	private String attributeId;

	public interface CommentsListener {
		void commentsAdded(String attributeId, String givenComments);
	}

	/**
	 * These values are not put in the arguments bundle. A dialog recreated by the system gets the
	 * attribute id back from its saved state, its listener from the screen's fragments on submit,
	 * and the typed text with its views.
	 */
	void setEssentials(String attributeId, String comments,
			CommentsListener commentsListener) {
		this.commentsListener = commentsListener;
		this.attributeId = attributeId;
		this.comments = comments;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			attributeId = savedInstanceState.getString("attributeId");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("attributeId", attributeId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The title feature has to be requested before the dialog's content is set, so it happens
		// before the view is returned. getDialog is null when the fragment is not shown as a
		// dialog.
		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().requestFeature(
					Window.FEATURE_NO_TITLE);
			getDialog().setCanceledOnTouchOutside(true);
			getDialog().getWindow().setWindowAnimations(
					R.style.AddCommentDialogAnimation);
		}

		View view = inflater.inflate(R.layout.add_comment_layout, container,
				false);
		commentsTxt = (TextView) view.findViewById(R.id.add_comment_txt);
		// On first show this is the text passed to setEssentials; a null text leaves the box
		// empty.
		commentsTxt.setText(comments);
		((Button) view.findViewById(R.id.add_comment_submit_btn))
				.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (commentsListener == null) {
			// When several fragments implement the listener, the last one in the list is used.
			// With none, submit only closes the dialog.
			for (Fragment fragment : getFragmentManager().getFragments()) {
				if (fragment instanceof CommentsListener) {
					commentsListener = (CommentsListener) fragment;
				}
			}
		}
		if (commentsListener != null) {
			commentsListener.commentsAdded(attributeId, commentsTxt.getText()
					.toString());
		}
		// The dialog closes whether or not a listener was found.
		getDialog().cancel();
	}
}
