package com.calterio.riben.travellog;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: an empty notes folder, and waiting for background work. */
public final class TestSupport {
    /**
     * The app's notes folder; clearing it keeps earlier tests' downloads from counting.
     */
    public static final String NOTES = "/sdcard/mfw/travelDiary/riben/";

    private TestSupport() {
    }

    public static void clearNotes() {
        delete(new File(NOTES));
    }

    private static void delete(File f) {
        // Children first, since a folder must be empty to be deleted; a missing folder lists null
        // and nothing happens.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds; each round idles the main looper so results
        // posted by background threads run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Whether the image view has a picture to draw. */
    public static boolean showsPicture(View view) {
        Drawable d = ((ImageView) view).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
    }

    /** Lets background threads that the test does not wait on settle. */
    public static void settle() throws InterruptedException {
        // About half a second, so work posted after a test's last check runs before the server
        // stops.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
