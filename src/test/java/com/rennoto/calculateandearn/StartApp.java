/*
 * Resolves the package's launch intent, starts that activity in Robolectric and keeps following
 * whatever each finishing activity starts, so the loop ends on the screen that stays up. That
 * screen's window is then laid out at a fixed size, drawn into a bitmap, written as a PNG and its
 * class name printed. Native graphics mode is set so the draw produces real pixels.
 */
package com.rennoto.calculateandearn;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): starts the manifest's launcher in
 * Robolectric, follows it to the screen it opens and saves that screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        Activity screen = null;
        // An activity that finishes during setup hands over to the one it started; the loop stops
        // at the first screen left open, or at a finishing one that started nothing.
        while (launch != null) {
            screen = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            launch = screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
        }
        View decor = screen.getWindow().getDecorView();
        // A fixed 720 by 1280 layout gives the saved image the same size on any machine.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must already exist or
        // opening the stream throws.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen.getClass().getSimpleName() + " shown, saved to " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
