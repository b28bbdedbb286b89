/*
 * Shows a dialog for posting a community message with an optional link. Two counters track the
 * message length, and Save rejects a blank or whitespace-only message with a toast. Otherwise it
 * starts an AsyncTask that locks the inputs, reads the text and device id on the UI thread, and
 * sends them through UpdateCommunity.addCommunity in the background, treating an empty returned
 * string as success. On success the list fragment registered through the static setFragment is
 * told to synchronize and the dialog closes; on failure the returned text is shown, and either way
 * the inputs are unlocked.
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
import com.raldebex.paris.service.UpdateCommunity;

public class AddCommunityDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener,
DialogInterface.OnDismissListener {

    private EditText editTextMessage;
    private EditText editTextLink;
    private TextView nbCar1;
    private TextView nbCar2;
    private Button save;
    private Context context;
    private AddCommunityDialogFragment dialog;

    /**
     * Static, so it is shared by every instance and outlives any one dialog. It must hold a
     * FragmentCommunity for a successful post, since onPostExecute casts it to that type.
     */
    private static MyContentListFragment fragment;

    public static AddCommunityDialogFragment newInstance() {
        return new AddCommunityDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // dialog and context are captured when the view is built; onPostExecute uses them to
        // dismiss and to show the error toast.
        dialog = this ;
        context = this.getActivity();
        getDialog().setTitle(R.string.community_add_a_message);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.add_community, container, false);

        this.editTextMessage = (EditText)view.findViewById(R.id.edit_message);
        this.editTextLink = (EditText)view.findViewById(R.id.edit_link);

        this.nbCar1 = (TextView)view.findViewById(R.id.lbl_nb_car);
        this.nbCar2 = (TextView)view.findViewById(R.id.lbl_nb_car2);

        this.save = (Button) view.findViewById(R.id.btn_save);


        // Watch for text changes.
        this.editTextMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // display nb char
                nbCar1.setText("(" + editTextMessage.length() + "/500)");
                // Both counters show the same text, for example "(12/500)" after twelve
                // characters; the 500 is fixed text.
                nbCar2.setText("(" + editTextMessage.length() + "/500)");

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

                // check message not empty
                if(editTextMessage.getText() == null
                        || TextUtils.getTrimmedLength(editTextMessage.getText().toString())==0){
                    valid = false;
                    Toast toast = Toast.makeText(getActivity(), R.string.error_message_community_2, Toast.LENGTH_SHORT);
                    toast.show();
                }

                // Each valid click creates a new task; repeats are blocked by disabling the button
                // in onPreExecute.
                if(valid) new AddCommunity().execute();
            }
        });



        return view;
    }

    private class AddCommunity extends AsyncTask<Void, Void, Boolean> {

        private String messageText;
        private String linkText;
        private String error;
        private String deviceId = null;
        /**
         * Runs on the UI thread before doInBackground, so view values are copied into task fields
         * here instead of being read off the UI thread. If the telephony lookup throws, deviceId
         * stays null and is passed on as null.
         */
        @Override
        protected void onPreExecute() {
            // prevent multi-click
            save.setEnabled(false);
            editTextMessage.setFocusable(false);
            editTextMessage.setClickable(false);
            messageText = editTextMessage.getText().toString();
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
            error = UpdateCommunity.addCommunity(getActivity(), messageText, linkText, deviceId);
            // Success only when the returned text is empty; any other text becomes the toast in
            // onPostExecute.
            return (error.equals("") ? true : false);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if(success) {
                // With no registered fragment, a successful post leaves the dialog open with its
                // inputs re-enabled.
                if (fragment != null) {
                    ((FragmentCommunity) fragment).synchronize();
                    dialog.dismiss();
                }
            }else{
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
            editTextMessage.setFocusable(true);
            editTextMessage.setClickable(true);
            editTextLink.setFocusable(true);
            editTextLink.setClickable(true);
            // allow click again
            save.setEnabled(true);
        }
    }

    public static MyContentListFragment getFragment() {
        return fragment;
    }

    public static void setFragment(MyContentListFragment fragment) {
        AddCommunityDialogFragment.fragment = fragment;
    }


}
