/*
 * Shows a dialog for adding a comment, with an optional link, to the poll held by a statically
 * registered FragmentPollComments. Save rejects a blank comment with a toast. Otherwise it resets
 * the fragment's lastPosition to 0 and starts an AsyncTask that locks the inputs, collects the
 * text and device id, and posts them through UpdatePollComments.addPollComment using the
 * fragment's pollId. A null or non-empty result counts as failure and is toasted. On success both
 * update timestamps are cleared, the fragment resynchronizes and the dialog closes; in every case
 * the inputs are unlocked again.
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
import com.raldebex.paris.service.UpdatePollComments;
import com.raldebex.paris.service.UpdatePolls;

public class AddPollCommentDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener,
DialogInterface.OnDismissListener {

    private EditText editTextPollComment;
    private EditText editTextLink;
    private TextView nbCar;
    private Button save;
    private Context context;
    private AddPollCommentDialogFragment dialog;

    /**
     * Static and shared by all instances. It must be set through setFragment before Save is
     * pressed, because the click handler and doInBackground dereference it directly for
     * lastPosition and pollId.
     */
    private static FragmentPollComments fragment;

    public static AddPollCommentDialogFragment newInstance() {
        return new AddPollCommentDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        dialog = this ;
        context = this.getActivity();
        getDialog().setTitle(R.string.community_add_a_poll_comment);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.add_poll_comment, container, false);

        this.editTextPollComment = (EditText)view.findViewById(R.id.edit_poll_comment);
        this.editTextLink = (EditText)view.findViewById(R.id.edit_poll_link);

        this.nbCar = (TextView)view.findViewById(R.id.lbl_nb_car);

        this.save = (Button) view.findViewById(R.id.btn_save);


        // Watch for text changes.
        this.editTextPollComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // display nb char
                nbCar.setText("(" + editTextPollComment.length() + "/500)");

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        this.save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                boolean valid = true;

                // check comment not empty
                if(editTextPollComment.getText() == null
                        || TextUtils.getTrimmedLength(editTextPollComment.getText().toString())==0){
                    valid = false;
                    Toast toast = Toast.makeText(getActivity(), R.string.error_message_poll_comment_1, Toast.LENGTH_SHORT);
                    toast.show();
                }

                if(valid){
                    // Set before the task starts, so lastPosition is 0 whatever the outcome of the
                    // post.
                    fragment.lastPosition = 0;
                    new AddPollComment().execute();

                }
            }
        });



        return view;
    }

    private class AddPollComment extends AsyncTask<Void, Void, Boolean> {

        private String pollCommentText;
        private String linkText;
        private String error;
        private String deviceId = null;
        /**
         * Runs on the UI thread before doInBackground. The button is disabled first so a second
         * tap cannot start another post, and then the field text is copied into task fields;
         * deviceId stays null if the telephony lookup throws.
         */
        @Override
        protected void onPreExecute() {
            // prevent multi-click
            save.setEnabled(false);
            editTextPollComment.setFocusable(false);
            editTextPollComment.setClickable(false);
            pollCommentText = editTextPollComment.getText().toString();
            editTextLink.setFocusable(false);
            editTextLink.setClickable(false);
            linkText = editTextLink.getText().toString();
            try{
                TelephonyManager tm  = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            }catch(Exception e){deviceId = null;}
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            error = UpdatePollComments.addPollComment(getActivity(), fragment.pollId, pollCommentText, linkText, deviceId);
            // A null result and any non-empty text both count as failure; only an empty string is
            // success.
            return (error != null && error.equals("") ? true : false);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if(success) {
                // With no registered fragment nothing is refreshed and the dialog stays open.
                if (fragment != null) {
                    // Both static lastUpdate values are cleared before synchronize() runs, so that
                    // call sees them unset.
                    UpdatePollComments.lastUpdate = null;
                    UpdatePolls.lastUpdate = null;
                    fragment.synchronize();
                    dialog.dismiss();
                }
            }else{
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
            editTextPollComment.setFocusable(true);
            editTextPollComment.setClickable(true);
            editTextLink.setFocusable(true);
            editTextLink.setClickable(true);
            // allow click again
            save.setEnabled(true);
        }
    }

    public static FragmentPollComments getFragment() {
        return fragment;
    }

    public static void setFragment(FragmentPollComments fragment) {
        AddPollCommentDialogFragment.fragment = fragment;
    }


}
