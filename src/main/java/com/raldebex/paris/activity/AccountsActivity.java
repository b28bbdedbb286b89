/*
 * Signs the user in to the forum server with a Google account on the device, then makes sure a
 * pseudo exists for it. The connect screen lists the com.google accounts, or offers to add one.
 * Connect saves the chosen name and requests an "ah" token; the callback stores the token in
 * authToken and starts ConnectTask, which calls the login URL without following redirects and
 * saves the SACSID cookie from the 302 reply. On success, CheckPseudo asks the server whether the
 * account exists and, if not, shows a pseudo dialog. A failed login invalidates the token, and
 * SendError reports progress strings throughout.
 */
package com.raldebex.paris.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldebex.paris.R;
import com.raldebex.paris.service.UpdateUser;
import com.raldebex.paris.utils.AsyncTaskNetwork;
import com.raldebex.paris.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.params.HttpClientParams;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles all account-related functionality.
 *
 * <p>These include the user choosing a user account (if none have been chosen previously),
 * authenticating the account with the server and obtaining a cookie for the production
 * server.
 */
public class AccountsActivity extends Activity {

    private static final String TAG = "AccountsActivity";

    /**
     * Name for auth cookie
     */
    private static final String AUTH_COOKIE_NAME = "SACSID";

    /**
     * Index of the checked account row; 0 preselects the first account, and Connect overwrites it
     * with the list's checked position.
     */
    private int mAccountSelectedPosition = 0;

    private boolean mPendingAuth = false;

    /**
     * Set by ConnectTask to "SACSID=<value>" and read for that task's result. It keeps its earlier
     * value, null on a first attempt, when no such cookie arrives.
     */
    private String authCookie;
    /**
     * Written by the getAuthToken callback in register and read afterwards by ConnectTask, both to
     * build the login URL and to invalidate the token on failure.
     */
    private String authToken;

    /**
     * Evaluated at construction, so every inner task and listener uses this activity as its
     * Context.
     */
    private Context mContext= this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the connect layout is passed here; setScreenContent sets the view before wiring it,
        // so the later findViewById calls find that layout's widgets.
        setScreenContent(R.layout.activity_account_connect);
        // Fire-and-forget network report: the task runs on its own and its result is ignored.
        new SendError().execute("Debug onCreate");

    }
    @Override
    protected void onResume() {
        super.onResume();
        if(mPendingAuth) {
            mPendingAuth = false;
        }
    }

    private void setConnectScreenContent() {

        // Returns one name per com.google account; an empty list leads to the add-account dialog
        // instead of the list.
        List<String> accountsList = getGoogleAccounts();
        // If there are no account, ask the user to add one or leave.
        if(accountsList.size() == 0) {
            new SendError().execute("Debug setContentScresn2");
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.needs_account);
            builder.setPositiveButton(R.string.add_account, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Opens the system settings screen for adding an account; this activity stays
                    // open behind it.
                    startActivity(new Intent("android.settings.ADD_ACCOUNT_SETTINGS"));
                }
            });
            builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder.setIcon(android.R.drawable.stat_sys_warning);
            builder.setTitle(R.string.attention);
            builder.show();
        } else {
            new SendError().execute("Debug setContentScresn2");

            final ListView listView = (ListView) findViewById(R.id.select_account);
            // Each row shows one account name, in the order getGoogleAccounts returned them.
            listView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.item_list_account, accountsList));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Checking a row up front means a row is already selected when Connect is pressed,
            // even if the user never taps the list.
            listView.setItemChecked(mAccountSelectedPosition, true);

            // connexion :
            Button connectButton = (Button) findViewById(R.id.connect);
            connectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    new SendError().execute("Debug onclick connectButton");
                    // Returns the adapter index of the checked row; for example, with the third
                    // account checked it is 2, and the name at index 2 is passed to register.
                    mAccountSelectedPosition = listView.getCheckedItemPosition();

                    // The account at the checked adapter position, whether its row is on screen or not.
                    register((String) listView.getItemAtPosition(mAccountSelectedPosition));
                }
            });

            Button exitButton = (Button) findViewById(R.id.exit);
            exitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                   finish();
                }
            });
        }
    }

    /**
     * Stores the chosen account and requests an auth token for it.
     *
     * @param accountName The account name to register with.
     */
    private void register(String accountName) {
        // Shared preferences from Util; the same store is read later by ConnectTask and the
        // disconnect screen.
        final SharedPreferences prefs = Util.getSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("accountName", accountName);
        // Ensure that we get a new auth cookie, since the account
        // has changed.
        editor.putString("authCookie", null);
        // commit writes synchronously, so the new name and the cleared cookie are stored before
        // the token request starts.
        editor.commit();

        new SendError().execute("Debug register 1");
        // Asynchronously get an auth token and use it for getting an auth cookie
        AccountManager mgr = AccountManager.get(mContext);
        // The account is looked up again by name. If none matches, for example because the account
        // was removed after the list was built, no token is requested, although the name has
        // already been saved.
        Account[] accts = mgr.getAccountsByType("com.google");
        for (Account acct : accts) {
            if (acct.name.equals(accountName)) {
                // The same account name is also stored under the key EMAIL_ADDRESS_COMMUNITY.
                prefs.edit().putString("EMAIL_ADDRESS_COMMUNITY", acct.name).commit();

                new SendError().execute("Debug register 2");
                // Passing the Activity lets AccountManager show the account's own consent prompt
                // when one is needed. Because the handler is null, the callback runs on the main
                // thread, so ConnectTask is started from there.
                mgr.getAuthToken(acct, "ah", null, this, new AccountManagerCallback<Bundle>() {

                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle bundle;
                        try {
                            // The future is already complete inside the callback, so getResult
                            // returns at once or throws one of the three exceptions caught below.
                            bundle = future.getResult();
                            authToken = bundle.get(
                                    AccountManager.KEY_AUTHTOKEN).toString();
                            // ConnectTask starts only after authToken has been assigned, because
                            // it builds its login URL from that field.
                            new ConnectTask().execute();


                        } catch (AuthenticatorException e) {
                            Log.w(TAG, "Got AuthenticatorException " + e);
                            Log.w(TAG, Log.getStackTraceString(e));
                            new SendError().execute(Log.getStackTraceString(e));
                        } catch (IOException e) {
                            Log.w(TAG,"Got IOException " + Log.getStackTraceString(e));
                            Log.w(TAG, Log.getStackTraceString(e));
                            new SendError().execute(Log.getStackTraceString(e));
                        } catch (OperationCanceledException e) {
                            Log.w(TAG, "Got OperationCanceledException " + e);
                            Log.w(TAG, Log.getStackTraceString(e));
                           new SendError().execute(Log.getStackTraceString(e));
                        }
                    }
                }, null);
                // Only the first account with a matching name is used.
                break;
            }
        }
    }

    /**
     * Invalidate authToken if is not valid
     */
    private void updateToken(String authToken) {
        try {
            new SendError().execute("Debug updateToken");
            AccountManager mgr = AccountManager.get(mContext);
            mgr.invalidateAuthToken("com.google", authToken);
        } catch (Exception e) {
            // Any failure while invalidating is only printed, so callers carry on as if the call
            // had succeeded.
            e.printStackTrace();
        }
    }
    /**
     * Shows the disconnect screen; disconnecting clears the auth cookie and the registration id.
     */
    private void setDisconnectScreenContent() {
        final SharedPreferences prefs = Util.getSharedPreferences(mContext);
        // Falls back to the text "error" when no account name was ever saved, and that text then
        // appears in the label.
        String accountName = prefs.getString("accountName", "error");

        TextView label = (TextView) findViewById(R.id.disconnect_text);
        String labelText = getResources().getString(R.string.disconnect_text);
        //Insert the account name into the label.
        labelText = String.format(labelText, accountName);
        label.setText(labelText);

        // disconnection :
        Button disconnectButton = (Button) findViewById(R.id.disconnect);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the auth cookie and the device registration id but keeps accountName. The
                // commit finishes before finish() closes the screen.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("authCookie", null);
                editor.putString("deviceRegistrationID", null);
                editor.commit();
                finish();
            }
        });

        Button exitButton = (Button) findViewById(R.id.exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Displays the main screen, with either the Login or the Logout
     * button, depending on the given layout.
     */
    private void setScreenContent(int layout) {
        // The layout must be set before the switch, because the setup methods look up widgets in
        // it. Any other layout is shown without wiring.
        setContentView(layout);
        switch (layout) {
            case R.layout.activity_account_connect:
                setConnectScreenContent();
                break;

            case R.layout.activity_account_disconnect:
                setDisconnectScreenContent();
                break;

            default:
                break;
        }
    }

    /**
     * Returns the names of the Google accounts on the device.
     */
    private List<String> getGoogleAccounts() {
        // Builds the list in the order AccountManager returns the accounts; it stays empty when
        // there are none.
        ArrayList<String> result = new ArrayList<String>();
        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account account : accounts) {
            result.add(account.name);
            // Sends one debug report per account found.
            new SendError().execute("Debug getGoogleAccounts");

        }
        return result;
    }

    /**
     * check pseudo
     */

    private void checkIfPseudoIsNeeded() {
        // Called from ConnectTask.onPostExecute only after a cookie has been obtained.
        new CheckPseudo().execute();
    }

    /*==================================*/
       /* Services                         */
    /*==================================*/
     // Sends a debug or error message to the server
    class SendError extends AsyncTaskNetwork<String,Void,Boolean> {

        @Override
        protected Boolean doInBackground(String... mess) {
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                // The message is URL-encoded into the query string; for example, "Debug onCreate"
                // becomes "Debug+onCreate". "UTF8" is accepted as an alias of UTF-8.
                URI uri = new URI(String.format("https://forums-server.example/secure/addError?message=%s", URLEncoder.encode(mess[0],"UTF8")));
                HttpGet method = new HttpGet(uri);
                HttpParams getParams = new BasicHttpParams();

                // The request is sent only for its effect on the server; redirects are not
                // followed and the response is never read.
                HttpClientParams.setRedirecting(getParams, false);

                // Apply the parameters to the GET request
                method.setParams(getParams);
                // Execute the GET call
                client.execute(method);


                return false;
            } catch (IOException e) {
                Log.w(TAG,"Got IOException " + e);
                Log.w(TAG, Log.getStackTraceString(e));
                return false;

            } catch (URISyntaxException e) {
                Log.w(TAG, "Got URISyntaxException " + e);
                Log.w(TAG, Log.getStackTraceString(e));
                return false;

            } finally {
                // Runs on every exit path, including exceptions not caught above, so the client's
                // connections are released.
                client.getConnectionManager().shutdown();
            }
        }


        @Override
        protected void onPostExecute(Boolean toConnect) {
        }

    }

    /**
     * Checks whether the user already has a pseudo, and asks for one if not.
     */
    class CheckPseudo extends AsyncTaskNetwork<Void,Void,Boolean> {

        /**
         * These fields are kept so that the text watcher and CheckPseudoAlreadyExist can reach the
         * dialog's views later.
         */
        private Dialog dialog;
        private TextView nbCar;
        private EditText pseudotext;

        @Override
        protected void onPreExecute() {
            // The dialog is built on the UI thread before the server check. It is shown only if
            // the check reports that there is no account.
            dialog = new Dialog(mContext);

            dialog.setContentView(R.layout.dialog_add_user);
            dialog.setTitle(R.string.choose_pseudo);

            nbCar = (TextView) dialog.findViewById(R.id.lbl_nb_car);
            pseudotext = (EditText) dialog.findViewById(R.id.edit_user);
            pseudotext.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Shows the current length against 20; for example, typing "abc" shows
                    // "(3/20)".
                    nbCar.setText("(" + pseudotext.length() + "/20)");
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            Button saveButton = (Button) dialog.findViewById(R.id.btn_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press of Save starts a new check with whatever text the field holds at
                    // that moment.
                    new CheckPseudoAlreadyExist().execute();
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... urls) {
            new SendError().execute("Debug CheckPseudo1");
            // without a pseudo the server answers "no account"
            if (UpdateUser.addUser(mContext, null).equals("no account")) {
                new SendError().execute("Debug CheckPseudo no account");
                // Any reply other than "no account" is treated as an existing account, which
                // closes the activity in onPostExecute.
                return false;
            } else {
                new SendError().execute("Debug CheckPseudo have account");
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                // The account already exists, so the sign-in flow is done and the activity closes.
                finish();
                new SendError().execute("Debug post true");
            } else {
                new SendError().execute("Debug post false");
                // No account yet: the user picks a pseudo in the dialog built in onPreExecute.
                dialog.show();
            }

        }

        /**
         * Encodes its result as one of three strings, "empty", "alreadyexist" or "ok", which
         * onPostExecute maps to a toast or to closing the activity.
         */
        class CheckPseudoAlreadyExist extends AsyncTaskNetwork<Void,Void,String> {

            private String name;

            @Override
            protected void onPreExecute() {
                // The text is read here, on the UI thread, because views must not be touched from
                // doInBackground.
                name = pseudotext.getText().toString();
            }

            @Override
            protected String doInBackground(Void... urls) {
                new SendError().execute("Debug CheckPseudoAlreadyExist1");
                // Only the exact empty string skips the server call; a pseudo of only spaces is
                // sent as it is.
                if (!name.equals("")) {
                    new SendError().execute("Debug CheckPseudoAlreadyExist2");
                    // The server's exact reply "pseudo already exist" means the name is taken; any
                    // other reply counts as success.
                    if (UpdateUser.addUser(mContext, name).equals("pseudo already exist")) {
                        new SendError().execute("Debug CheckPseudoAlreadyExist3");
                        return "alreadyexist";
                    } else {
                        new SendError().execute("Debug CheckPseudoAlreadyExist4");
                        return "ok";
                    }
                } else {
                    return "empty";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                new SendError().execute("Debug CheckPseudoAlreadyExist post");
                // On "empty" or "alreadyexist" a toast appears and the dialog stays open for
                // another try; "ok" closes the activity.
                if (result.equals("empty")) {
                    new SendError().execute("Debug CheckPseudoAlreadyExist post1");
                    Toast toast = Toast.makeText(mContext, R.string.pseudo_required, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (result.equals("alreadyexist")) {
                    new SendError().execute("Debug CheckPseudoAlreadyExist post2");
                    Toast toast = Toast.makeText(mContext, R.string.pseudo_already_exist, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    new SendError().execute("Debug CheckPseudoAlreadyExist post2");
                    finish();
                }
            }
        }

    }

    /**
     * Opens a connection to the server.
     *
     * <p>This will try to connect to the server using HTTPS only.
     *
     * <p>Also, saves the authentication cookie in the preferences.
     */
    class ConnectTask extends AsyncTaskNetwork<Void, Void, Boolean> {

        /**
         * Initialized when the task is constructed, which is on the main thread in the
         * getAuthToken callback.
         */
        final SharedPreferences prefs = Util.getSharedPreferences(mContext);

        @Override
        protected Boolean doInBackground(Void... params) {
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                new SendError().execute("Debug ConnectTask1");

                String continueURL = "https://forums-server.example/";

                URI uri = new URI("https://forums-server.example//_ah/login" + "?continue=" + URLEncoder.encode(continueURL, "UTF-8") +
                        "&auth=" + authToken);

                HttpGet method = new HttpGet(uri);
                HttpParams getParams = new BasicHttpParams();

                // Redirects are turned off so that the 302 reply itself is examined and its
                // cookies land in the client's cookie store. If redirects were followed, the
                // status seen would be that of the final page.
                HttpClientParams.setRedirecting(getParams, false);

                // Apply the parameters to the GET request
                method.setParams(getParams);
                // Execute the GET call and obtain the response
                new SendError().execute("Debug ConnectTask2");
                HttpResponse getResponse = client.execute(method);
                // Any status other than 302 counts as failure: the response body is reported, the
                // token is invalidated, and the task returns false.
                if (getResponse.getStatusLine().getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {
                    new SendError().execute("Debug ConnectTask != 302");
                    new SendError().execute(EntityUtils.toString(getResponse.getEntity()));
                    updateToken(authToken);
                    return false;
                } else {
                    new SendError().execute("Debug ConnectTask3");

                    // Only the first cookie named SACSID is taken. For a value "xyz", the stored
                    // string is "SACSID=xyz", which goes into the field and into the preferences.
                    for (Cookie cookie : client.getCookieStore().getCookies()) {
                        if (AUTH_COOKIE_NAME.equals(cookie.getName())) {
                            new SendError().execute("Debug ConnectTask4");

                            authCookie = AUTH_COOKIE_NAME + "=" + cookie.getValue();
                            prefs.edit().putString("authCookie", authCookie).commit();
                            if (authCookie == null || "".equals(authCookie)) {
                                new SendError().execute("Debug ConnectTask5");
                                updateToken(authToken);
                            }
                            break;
                        }
                    }
                }

            } catch (IOException e) {
                Log.w(TAG, "Got IOException " + e);
                Log.w(TAG, Log.getStackTraceString(e));
                new SendError().execute("Debug ConnectTask Got IOException");
                new SendError().execute(Log.getStackTraceString(e));
                return false;

            } catch (URISyntaxException e) {
                Log.w(TAG, "Got URISyntaxException " + e);
                Log.w(TAG, Log.getStackTraceString(e));
                new SendError().execute("Debug ConnectTask Got URISyntaxException");
                new SendError().execute(Log.getStackTraceString(e));
                return false;

            } finally {
                client.getConnectionManager().shutdown();
            }

            // True only when authCookie holds a non-empty string after the cookie scan.
            return (authCookie != null && !"".equals(authCookie) ? true : false);
        }

        @Override
        protected void onPostExecute(Boolean toConnect) {
            // A failed login invalidates the token so that the next Connect press fetches a new
            // one; success moves on to the pseudo check. This runs on the UI thread, where
            // CheckPseudo must be started.
            if(!toConnect){
                new SendError().execute("Debug ConnectTask onPostExecute false");
                updateToken(authToken);

            } else {
                new SendError().execute("Debug ConnectTask onPostExecute true");
                checkIfPseudoIsNeeded();
            }
        }

    }


}
