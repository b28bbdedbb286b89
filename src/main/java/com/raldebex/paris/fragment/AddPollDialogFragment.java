/*
 * Shows a dialog where the user types a poll and sends it to the server. Each edit refreshes a
 * character counter. On save, the text is checked for being non-blank, and then the AddPoll task
 * sends it through UpdatePolls.addPoll together with the device ID. After a successful send, the
 * list fragment stored through the static setFragment is synchronized and the dialog closes.
 * setFragment must therefore be called before showing the dialog; otherwise a successful send
 * leaves the dialog open.
 */
package com.raldebex.paris.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldebex.paris.R;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.service.UpdatePolls;

public class AddPollDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener,
		DialogInterface.OnDismissListener {

	private TextView nbCar;
	private EditText editTextPoll;
	private Button save;
	private Context context;

	/**
	 * Static, so every instance shares it. onPostExecute casts it to FragmentPolls, so it must
	 * hold one when a send succeeds.
	 */
	private static MyContentListFragment fragment;
	private AddPollDialogFragment dialog;

	
	public static AddPollDialogFragment newInstance() {
		return new AddPollDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so the inner AddPoll task can dismiss this dialog when it finishes.
		this.dialog = this;
		this.context = this.getActivity();
		this.getDialog().setTitle(R.string.community_add_a_poll);
		
		View v = inflater.inflate(R.layout.add_poll, container, false);
		this.editTextPoll = (EditText) v.findViewById(R.id.edit_poll);
		this.nbCar = (TextView) v.findViewById(R.id.lbl_nb_car);
		this.save = (Button) v.findViewById(R.id.btn_save);
		
		this.editTextPoll.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the current length against 200, for example "(12/200)" after twelve
				// characters.
				nbCar.setText("("+editTextPoll.length()+"/200)");
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		this.save.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	boolean ok = true;
	            	
	            	// Poll Content
	            	if(( editTextPoll.getText() == null ) || (TextUtils.getTrimmedLength(editTextPoll.getText().toString()) == 0)){
	            		ok = false;
		                Toast toast = Toast.makeText(getActivity(), R.string.error_message_poll_1, Toast.LENGTH_SHORT);
		                toast.show();
	            	}
	            	
	            	if(ok){
	            		new AddPoll().execute();
	            	}
	            }
	        });
		return v;
	}
	
	private class AddPoll extends AsyncTask<Void, Void, Boolean>  {
		private String pollText;
		private String error;
		private String deviceId = null;

		@Override
		protected void onPreExecute() {
			// Input is locked while the send runs, so the text cannot change and a second tap
			// cannot start another send. onPostExecute unlocks it.
			save.setEnabled(false);
			editTextPoll.setFocusable(false);
			editTextPoll.setClickable(false);

			// Read on the UI thread before doInBackground starts, so the background work never
			// touches the view.
			this.pollText = editTextPoll.getText().toString();
			try {
				// If the device ID cannot be obtained for any reason, it stays null and the poll
				// is still sent.
				TelephonyManager mngr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = mngr.getDeviceId();
			} catch (Exception e) {
				deviceId = null;
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Send the poll
			error = UpdatePolls.addPoll(getActivity(), pollText, deviceId);
			// addPoll returns an empty string on success; any other text is the error message that
			// onPostExecute shows as a toast.
			return error.equals("") ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Refresh the polls and close the dialog
			if (success) {
				// With no registered fragment, a successful send neither refreshes a list nor
				// closes the dialog.
				if(fragment!=null){
					UpdatePolls.lastUpdate = null;
					((FragmentPolls) fragment).synchronize();
					dialog.dismiss();
				}
			} else {
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			}
			// The controls are re-enabled after both outcomes, so after an error the user can edit
			// the text and retry.
			editTextPoll.setFocusable(true);
			editTextPoll.setClickable(true);
			save.setEnabled(true);
		}
	}


	public static MyContentListFragment getFragment() {
		return fragment;
	}

	public static void setFragment(MyContentListFragment fragment) {
		AddPollDialogFragment.fragment = fragment;
	}
	
}
