/*
 * Builds the login form in onCreateView, labels it with localized strings and wires its button. A
 * click disables the button, hides any old error and starts an AsyncTask with the typed user name
 * and password. The result comes back as either a UserLoginInfo or the caught exception, and
 * onPostExecute branches on its type on the main thread. The listener is optional and must be set
 * before the click to be told.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

/**
 * Signs in with user name and password through the processor. On success the user is stored and
 * the listener told; on failure the error is shown and nobody is stored.
 */
public class LoginFragment extends DialogFragment {

    private LoginListener loginListener;

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog returns null when the fragment is embedded instead of shown as a dialog, and
        // then there is no title to set.
        if (getDialog() != null) {
            getDialog().setTitle(Utils.getLocalString("loginButton", "Login"));
        }
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        final EditText userName = (EditText) view.findViewById(R.id.login_user_name);
        final EditText password = (EditText) view.findViewById(R.id.login_password);
        final TextView error = (TextView) view.findViewById(R.id.login_error);
        final Button login = (Button) view.findViewById(R.id.login_button);
        userName.setHint(Utils.getLocalString("userNameHint", "User name"));
        password.setHint(Utils.getLocalString("passwordHint", "Password"));
        login.setText(Utils.getLocalString("loginButton", "Login"));
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling blocks a second request while one runs; onPostExecute enables the
                // button again whatever the outcome.
                login.setEnabled(false);
                error.setVisibility(View.GONE);
                new AsyncTask<String, Void, Object>() {
                    @Override
                    protected Object doInBackground(String... params) {
                        try {
                            // params[0] is the user name and params[1] the password, in the order
                            // they are passed to execute below.
                            return new NewSnappiiRequestor(SnappiiApplication.getInstance().getProcessorUrl()).login(params[0], params[1]);
                        } catch (Exception e) {
                            // Returning the exception as the result carries the failure to
                            // onPostExecute, where the views may be touched.
                            return e;
                        }
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        login.setEnabled(true);
                        if (result instanceof UserLoginInfo) {
                            UserLoginInfo info = (UserLoginInfo) result;
                            // The user is stored before the listener runs, so the listener already
                            // finds the new user in SnappiiApplication.
                            SnappiiApplication.getInstance().setUserInfo(info);
                            if (loginListener != null) {
                                loginListener.onLogin(info);
                            }
                            // The request can end at any time, even after the activity has saved
                            // its state; allowing state loss keeps the dismiss from throwing then.
                            dismissAllowingStateLoss();
                        } else {
                            String message = ((Exception) result).getMessage();
                            // When the exception has no message, the localized "Login failed" text
                            // is shown instead.
                            error.setText(message != null ? message : Utils.getLocalString("loginErrorMessage", "Login failed"));
                            error.setVisibility(View.VISIBLE);
                        }
                    }
                }.execute(userName.getText().toString(), password.getText().toString());
            }
        });
        return view;
    }
}
