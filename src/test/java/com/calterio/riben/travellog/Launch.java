/*
 * Runs whichever activity the manifest marks as launcher, found through the package manager rather
 * than named, against a TravelServer proxy. It idles the main looper until the home list has rows,
 * prints each filled slot, then draws the window's decor view into a bitmap and writes it as a
 * PNG. The server is stopped at the end.
 */
package com.calterio.riben.travellog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.TravelServer;

/**
 * The start: runs the launcher activity against the server stand-in, prints the notes that the
 * home page shows and saves a picture of the screen as target/home.png. Notes and the database
 * stay in /sdcard/mfw/travelDiary/riben between starts, as on a phone.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        TravelServer server = TravelServer.startAsProxy();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.small_list);
        // Idles at least 20 passes, about a second, and keeps going while the list is empty, up to
        // 200 passes, about ten seconds; if it is still empty, nothing is printed.
        for (int i = 0; i < 200 && (i < 20 || list.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            View v = list.getAdapter().getView(row, null, list);
            for (int[] slot : new int[][] {{R.id.mdd1, R.id.info1}, {R.id.mdd2, R.id.info2}, {R.id.mdd3, R.id.info3}}) {
                String mdd = ((TextView) v.findViewById(slot[0])).getText().toString();
                // An empty destination marks an unused slot in a partly filled row.
                if (mdd.length() > 0) {
                    System.out.println("row " + row + ": " + mdd + " " + ((TextView) v.findViewById(slot[1])).getText());
                }
            }
        }
        View screen = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; createBitmap throws on a zero width or height, so
        // layout must have run during the idling above.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/home.png");
        server.stop();
    }
}
