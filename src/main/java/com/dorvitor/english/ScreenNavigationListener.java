/*
 * Looks up the picked position in the screen_classes string array and starts the activity named
 * there; picking this screen's own position starts nothing and returns false.
 */
package com.dorvitor.english;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * Opens the screen chosen from the action bar's navigation list, unless it is the one showing.
 */
final class ScreenNavigationListener implements ActionBar.OnNavigationListener {

    private final Activity activity;

    /**
     * This screen's own position in the navigation list.
     */
    private final int index;

    ScreenNavigationListener(Activity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (itemPosition == index) {
            return false;
        }
        // The navigation list and screen_classes must share order and length, since the position
        // indexes the array directly; a longer list would throw ArrayIndexOutOfBoundsException.
        String[] classes = activity.getResources().getStringArray(R.array.screen_classes);
        activity.startActivity(new Intent().setClassName(activity, classes[itemPosition]));
        return true;
    }
}
