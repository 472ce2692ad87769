package com.dorvitor.english;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Link movement for dialog texts: opens a tapped link, and shows a message when no app can open it.
 */
final class LinkMovementHelper extends LinkMovementMethod {

    private static LinkMovementHelper instance;

    private final String failedToOpen;

    private LinkMovementHelper(String failedToOpen) {
        this.failedToOpen = failedToOpen;
    }

    /** Drops the instance made for an earlier dialog, so that the next one gets its own message. */
    static void prepare() {
        instance = null;
    }

    static MovementMethod create(String failedToOpen) {
        if (instance == null) {
            instance = new LinkMovementHelper(failedToOpen);
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(widget.getContext(), failedToOpen, Toast.LENGTH_LONG).show();
            return true;
        }
    }
}
