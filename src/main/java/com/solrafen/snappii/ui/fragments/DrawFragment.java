/*
 * A fragment whose whole view is a DrawingView. Each touch-down starts a new subpath at the
 * finger, and each move extends it with straight segments. onDraw paints the one accumulated Path
 * with a round black stroke 8 pixels wide. The fragment also holds a control id given through
 * setControlId.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

// A canvas on which the finger draws strokes.
public class DrawFragment extends Fragment {

    private String controlId;

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh DrawingView is made each time the view is created, so strokes from an earlier
        // view are not kept.
        return new DrawingView(getActivity());
    }

    private static class DrawingView extends View {
        /**
         * One Path holds every stroke; the moveTo on each touch-down starts a separate subpath, so
         * a new stroke is not joined to the end of the last one.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DrawingView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The width is in pixels, before any canvas scaling.
            paint.setStrokeWidth(8);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps the form's ScrollView from taking the stroke.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A MOVE event can batch several earlier samples; adding them oldest first,
                    // before the current point, keeps fast strokes following the finger instead of
                    // cutting straight to the latest point.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(event.getX(), event.getY());
                    break;
                // Up, cancel and other actions are consumed without a redraw, since they add
                // nothing to the path.
                default:
                    return true;
            }
            invalidate();
            // Returning true, above all on ACTION_DOWN, is what makes the view go on receiving the
            // MOVE events of the same gesture.
            return true;
        }
    }
}
