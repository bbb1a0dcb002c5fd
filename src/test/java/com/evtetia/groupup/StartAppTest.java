/*
 * Launches whatever the package manager names as the launcher activity, then keeps following the
 * intent that each finishing activity starts, until an activity stays up or starts nothing
 * further. start builds each activity from its component's class name. The test can also draw the
 * final window into a bitmap and write it out.
 */
package com.evtetia.groupup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a person does: the manifest's launcher activity through GroupUpApplication,
 * following the screens it hands on to. With -Dscreenshot=FILE the screen shown is saved as a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTest {

    @Test
    public void launcherShowsTheFirstScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // A package without a launcher activity returns null here, which fails the test at once.
        assertNotNull(launch);
        Activity shown = start(launch);
        Intent next;
        // getNextStartedActivity takes the intent off Robolectric's queue, so each hop is followed
        // once; the loop stops at an activity that is not finishing or that started nothing.
        while (shown.isFinishing() && (next = shadowOf(shown).getNextStartedActivity()) != null) {
            shown = start(next);
        }
        String file = System.getProperty("screenshot");
        // An empty property value is treated the same as an absent one.
        if (file != null && !file.isEmpty()) {
            View root = shown.getWindow().getDecorView();
            // The decor view is measured and laid out at exactly 1080 by 1920, so the drawing
            // fills the bitmap of the same size.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component on the intent; the class is loaded by name and must be an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // As on a device, an activity that finishes in onCreate is not started or resumed.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        // One pass of the main looper, since the condition is already true.
        waitFor("the screen to settle", () -> true);
        return controller.get();
    }
}
