package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

// A TextView that ends text cut by its line limit with an ellipsis.
public class EllipsizingTextView extends TextView {

    public EllipsizingTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
