/*
 * Opens one activity, chosen by the screen system property, with AudioService bound in the same
 * process. It then creates and starts each service the activity asked for, lays the window out at
 * 480 × 800, prints its visible texts and writes the drawn window as a PNG. Nothing is asserted:
 * the output goes to standard output and to the target directory.
 */
package com.solrefen.offline.henzproduction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): opens one screen with Robolectric as the host, runs the services
 * it starts, prints the texts it shows and saves a picture under target/.
 * Run with: mvn -q test -Dtest=StartScreen -Dscreen=Audio584337
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio584337");
        // The property names a class in this package; a class that is not an Activity makes
        // asSubclass throw ClassCastException.
        Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName()
                + "." + screen).asSubclass(Activity.class);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Service audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService receives this one service's binder instead of a new instance.
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));

        // setup takes the activity through create, start and resume, so any services it starts are
        // queued on the shadow application.
        Activity activity = Robolectric.buildActivity(screenClass).setup().get();
        // Runs at most 20 rounds, each starting one queued service; in an empty round the loop
        // waits 100 ms and idles the main looper so that posted work can queue more starts.
        for (int round = 0; round < 20; round++) {
            Intent started = shadowApp.getNextStartedService();
            if (started == null) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                // After round 5 an empty queue ends the loop; for example, if nothing is queued
                // from round 0 onward, the loop leaves at round 6.
                if (shadowApp.peekNextStartedService() == null && round > 5) break;
                continue;
            }
            Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class);
            // Each queued intent gets a fresh service instance, with round + 1 as its start id.
            Robolectric.buildService(serviceClass, started).create().startCommand(0, round + 1);
        }
        // A last idle delivers anything the started services posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // Measures and lays out at exactly 480 × 800, the same size as the bitmap, so the whole
        // window fills the picture.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        System.out.println("== " + screen + ": " + activity.getTitle());
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File picture = new File("target", "screen-" + screen + ".png");
        // Creates target when it does not exist, so the FileOutputStream can open the file.
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + picture.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and prints each non-empty text; a view that is not VISIBLE
     * is skipped together with all of its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
