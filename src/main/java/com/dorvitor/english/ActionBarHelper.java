package com.dorvitor.english;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * The action bar that every screen shares: "up" to the parent (the launcher's button grid), the
 * navigation list of the launcher's screens with this screen selected, and the common menu items.
 * A screen is known by its index in the launcher's list (R.array.screen_classes); its title is the
 * entry at the same index of R.array.screen_titles.
 */
public final class ActionBarHelper {

    private ActionBarHelper() {
    }

    /**
     * The index of the screen in the launcher's list, or -1 when it is not listed.
     */
    public static int getThemeId(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.screen_classes);
        return Arrays.asList(classes).indexOf(context.getClass().getName());
    }

    /**
     * The title of the screen at index; the app's name for an index outside the list.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.screen_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }

    public static void setupActionBar(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * Shows the launcher's screens as the action bar's navigation list, with the screen at index
     * selected; choosing another one opens it. A screen that is not listed shows its own title.
     */
    public static void applyTheme(Activity activity, ActionBar actionBar, int index) {
        if (index < 0) {
            actionBar.setDisplayShowTitleEnabled(true);
            return;
        }
        ArrayAdapter<String> titles = new ArrayAdapter<String>(actionBar.getThemedContext(),
                R.layout.sherlock_spinner_item,
                activity.getResources().getStringArray(R.array.screen_titles));
        titles.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(titles, new ScreenNavigationListener(activity, index));
        actionBar.setSelectedNavigationItem(index);
    }

    /**
     * Selects the screen at index again, after another one was chosen from the list.
     */
    public static void updateActionBar(ActionBar actionBar, int index) {
        if (index >= 0) {
            actionBar.setSelectedNavigationItem(index);
        }
    }

    public static void inflateCommonMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.common_options_menu, menu);
    }

    /**
     * Home goes up to the parent activity (the launcher when none is declared) and closes this
     * one; settings opens the preferences. Other items are left to the caller.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            String parent = getParentActivityName(activity);
            if (parent == null) {
                parent = AudioLauncher.class.getName();
            }
            activity.startActivity(new Intent().setClassName(activity, parent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
            return true;
        } else if (id == R.id.settings) {
            activity.startActivity(new Intent(activity, PodcastPreferences.class));
            return true;
        }
        return false;
    }

    /**
     * The parent activity declared in the manifest, or null. Before API 16 it is read from the
     * android.support.PARENT_ACTIVITY meta-data.
     */
    public static String getParentActivityName(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(), PackageManager.GET_META_DATA);
            if (Build.VERSION.SDK_INT >= 16) {
                return info.parentActivityName;
            }
            String parent = info.metaData == null ? null
                    : info.metaData.getString("android.support.PARENT_ACTIVITY");
            if (parent != null && parent.startsWith(".")) {
                parent = activity.getPackageName() + parent;
            }
            return parent;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
