/*
 * Builds the dialog once in onCreateDialog from the application's current user. Save builds an
 * edited copy and hands it to the static save, which runs the update request on an AsyncTask. Back
 * on the main thread it either stores the user the request returned or shows the exception's
 * message as a long toast. Cancel only closes the dialog.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

/**
 * Edits the logged-in user's name and e-mail; Save sends them to the processor and stores the
 * user it returns.
 */
public class UpdateUserFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once when the dialog is created; Save copies its identity fields from this same
        // object.
        final UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
        // A null root is passed because setView attaches the view to the dialog later.
        View view = getActivity().getLayoutInflater().inflate(R.layout.update_user_layout, null);
        final EditText name = (EditText) view.findViewById(R.id.user_name);
        final EditText email = (EditText) view.findViewById(R.id.user_email);
        name.setText(user.getName());
        email.setText(user.getEmail());
        return new AlertDialog.Builder(getActivity())
                .setTitle(Utils.getLocalString("updateProfile", "Update profile"))
                .setView(view)
                .setPositiveButton(Utils.getLocalString("saveButton", "Save"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A copy, so a failed save leaves the stored user as it was.
                        UserLoginInfo changed = new UserLoginInfo();
                        // Only name and email come from the fields; user name, token and the
                        // anonymous flag are copied unchanged.
                        changed.setUserName(user.getUserName());
                        changed.setToken(user.getToken());
                        changed.setAnonymous(user.isAnonymous());
                        changed.setName(name.getText().toString());
                        changed.setEmail(email.getText().toString());
                        save(changed);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .create();
    }

    /**
     * Static and bound to the application, not the fragment, because an AlertDialog button
     * dismisses the dialog as it is clicked; the task and its toast must not rely on a fragment
     * that is going away.
     */
    private static void save(final UserLoginInfo user) {
        final SnappiiApplication app = SnappiiApplication.getInstance();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return new NewSnappiiRequestor(app.getProcessorUrl()).updateUser(user);
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof UserLoginInfo) {
                    // The stored user becomes the object the request returned, not the local copy
                    // that was sent.
                    app.setUserInfo((UserLoginInfo) result);
                } else {
                    // The application context is enough for a toast, so the message can still
                    // appear after the dialog has closed.
                    Toast.makeText(app, ((Exception) result).getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
