package com.sellador.android.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sellador.android.R;

public class WorkPerformedFragment extends DialogFragment implements View.OnClickListener{

	/**
	 * The listener interface for receiving the work performed notes
	 * when the work order is submitted. It is registered with
	 * setCompleteWorkOrderListener.
	 */
	public interface CompleteWorkOrderListener{
		
		/**
		 * On submit.
		 *
		 * @param notes the notes
		 */
		public void onSubmit(String notes);
	}
	
	/** The Constant PO_NOTES. */
	private static final String PO_NOTES = "ponotes";
	
	/** The work performed. */
	private EditText workPerformed;
	
	/** The listener. */
	private CompleteWorkOrderListener listener;
	
	/**
	 * Sets the complete work order listener.
	 *
	 * @param listener the new complete work order listener
	 */
	public void setCompleteWorkOrderListener(CompleteWorkOrderListener listener){
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is set, so the title is
		// removed here.
		if(getDialog() != null && getDialog().getWindow() != null){
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().setCanceledOnTouchOutside(true);
			getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
		}
		
		View view = inflater.inflate(R.layout.wo_work_performed, container, false);
		workPerformed = view.findViewById(R.id.work_performed);
		Button submit = view.findViewById(R.id.submit_workorder);
		submit.setOnClickListener(this);	
		
	
		return view;
	}
	
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.submit_workorder){
			String notes = workPerformed.getText().toString();
			// The dialog is cancelled even when the notes are empty, so the user must reopen it to
			// retry after the toast.
			if(TextUtils.isEmpty(notes)){
				Toast.makeText(getActivity(), R.string.no_work_performed, Toast.LENGTH_LONG).show();
			}else{
				// A listener must be set before a non-empty submit.
				listener.onSubmit(notes);
			}
			
			getDialog().cancel();
		}

	}
}
