/*
 * Launches the app's launcher activity under Robolectric with native graphics and accepts any
 * dialog it shows on start. It can then follow one list entry into the next screen. Before that
 * click it binds the cache and player services by hand so the opened screen can connect to them.
 * Whatever screen ends up current is printed as its visible text, then measured, laid out and
 * drawn into a 480 by 800 PNG.
 */
package com.dorvitor.english;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the app in its host, Robolectric. Starts the launcher as the home screen would,
 * stands in for the media decoder, prints what the screen shows and writes its picture to
 * target/start.png. With -Dopen=N it then taps the launcher's entry N and shows that screen.
 * Run: mvn test -Dtest=Start [-Dopen=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Every media source reports a duration of 180000 ms (three minutes) with no preparation
        // delay, so players can prepare without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(AudioLauncher.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is reported. Its positive button is tapped and the
        // looper idled so the screen behind it carries on.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        String open = System.getProperty("open");
        if (open != null) {
            // The host binds the screens to the services, as the system does.
            Intent cache = new Intent(activity, AudioCacheService.class);
            // The cache service is registered for this exact intent, and the player by component
            // name. Each binder comes from a freshly created service.
            shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(cache,
                    cache.getComponent(), Robolectric.buildService(AudioCacheService.class, cache).create().get().onBind(cache));
            Intent player = new Intent(activity, AudioService.class);
            shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(player.getComponent(),
                    Robolectric.buildService(AudioService.class, player).create().get().onBind(player));
            ListView list = ((AudioLauncher) activity).getListView();
            // The property must parse as an int and is used as the list position, with no row view
            // and id 0. The click must start an activity, because the class built next is taken
            // from that intent.
            list.performItemClick(null, Integer.parseInt(open), 0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(root, "  ");
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Measuring with EXACTLY specs and laying out at the same bounds makes the decor view fill
        // the 480 by 800 bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped along with all of its children. Text is printed
        // depth-first with the same indent at every level, and empty text is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
