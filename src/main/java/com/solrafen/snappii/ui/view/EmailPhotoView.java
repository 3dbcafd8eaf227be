/*
 * Turns a configured email-photo button into a view that, when an activity result comes back,
 * copies the picture into app storage and opens a mail chooser with it attached. createView maps
 * the control type to a button style and copies the frame and id. The host forwards results to
 * onActivityResult, which claims only results whose control id matches and acts only on RESULT_OK.
 * sendPhoto picks the image source from the activityResultType extra and builds an ACTION_SEND
 * intent from the configured control's subject and address.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.common.io.Files;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.EmailPhotoButton;

import java.io.File;
import java.io.InputStream;

public class EmailPhotoView extends SCustomButtonView implements WaitActivityResult {

    public EmailPhotoView(Context context, ButtonType buttonType) {
        super(context, buttonType);
    }

    public static EmailPhotoView createView(Context context, EmailPhotoButton photoButton) {
        ControlType controlType = photoButton.getControlType();
        ButtonType buttonType;

        // Only text and image button types are accepted; any other control type throws
        // IllegalArgumentException.
        switch (controlType) {
            case BUTTON_TEXT:
                buttonType = ButtonType.TEXT_BUTTON;
                break;
            case BUTTON_IMAGE:
                buttonType = ButtonType.IMAGE_BUTTON;
                break;
            default:
                throw new IllegalArgumentException("Invalid type of control: " + controlType);

        }

        EmailPhotoView result = new EmailPhotoView(context, buttonType);
        result.setFrame(photoButton.getFrame());
        result.setControlId(photoButton.getControlId());
        result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return result;
    }

    @Override
    public boolean onActivityResult(SBundle data) {
        // Returns true for a matching id even when the result was cancelled, so the caller knows
        // the result was claimed by this view.
        boolean isValidRequest = getControlId().equals(data.getControlId());

        if (isValidRequest) {
            switch (data.getResultCode()) {
                case Activity.RESULT_OK:
                    sendPhoto(data);
                    break;
                default:
                    break;
            }
        }

        return isValidRequest;
    }

    private void sendPhoto(SBundle data) {
        try {
            FileManager fileManager = SnappiiApplication.getInstance().getFileManager();

            // The stored file name comes from the current millisecond timestamp with a jpg
            // extension.
            File outForImageFile = fileManager.fileToStorage(getControlId(), Long.toString(System.currentTimeMillis()), "jpg");

            Uri outputUri = null;
            Bundle resultExtras = data.getBundle();
            String resultType = resultExtras.getString("activityResultType");
            // Camera results carry the image location as a URI string in the output extra; that
            // file is copied into storage and then deleted.
            if ("takePhotoOption".equals(resultType)) {
                String outputFromIntent = resultExtras.getString("output");
                File cameraImageFile = new File(Uri.parse(outputFromIntent).getPath());
                Files.copy(cameraImageFile, outForImageFile);
                // The return value of delete is ignored, so if it fails the camera file stays
                // where it was.
                cameraImageFile.delete();
                outputUri = Uri.fromFile(outForImageFile);
            } else if ("chooseLibraryOption".equals(resultType)) {
                // Library picks are read as a stream from the URI held in the nested result data.
                InputStream is = getContext().getContentResolver().openInputStream(data.getData().getData());
                fileManager.writeStreamToFile(is, outForImageFile);
                outputUri = Uri.fromFile(outForImageFile);
            }

            // Any other or missing activityResultType leaves outputUri null, so nothing is sent
            // and no message is shown.
            if (outputUri != null) {
                // Assumes the control registered under this id is an EmailPhotoButton; any other
                // type throws here and is logged and shown.
                EmailPhotoButton control = (EmailPhotoButton) SnappiiApplication.getConfig().getControlById(getControlId());
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, control.getSubject());
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{control.getEmailAddress()});
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Photo from Android device");
                sendIntent.putExtra(Intent.EXTRA_STREAM, outputUri);
                sendIntent.setType("image/jpeg");
                // The view's context must be an Activity here, because the chooser is started
                // through it.
                Activity target = (Activity) getContext();
                target.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
