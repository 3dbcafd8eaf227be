/*
 * Fills a notification screen from three string extras of the starting intent: "text" always goes
 * into the text view, while "url" and "image" each hide their own view when blank. The image is
 * not loaded here; its string and the target view go to the application's drawable manager through
 * fetchDrawableOnThread.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.SnappiiApplication;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows a push message: its text, its image and its link.
 */
public class NotificationViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_view);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.notification_text)).setText(intent.getStringExtra("text"));

        String url = intent.getStringExtra("url");
        TextView link = (TextView) findViewById(R.id.notification_url);
        link.setText(url);
        // isBlank counts null, "" and whitespace-only as blank, so a missing "url" extra hides the
        // link row instead of leaving an empty line.
        link.setVisibility(StringUtils.isBlank(url) ? View.GONE : View.VISIBLE);

        String image = intent.getStringExtra("image");
        ImageView imageView = (ImageView) findViewById(R.id.notification_image);
        // Only a blank image hides the view; a non-blank one keeps the view visible and leaves
        // filling it to the drawable manager.
        if (StringUtils.isBlank(image)) {
            imageView.setVisibility(View.GONE);
        } else {
            SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(image, imageView);
        }
    }
}
