/*
 * Robolectric tests for the home page: the first start loading notes from TravelServer into the
 * list and the database, offline use from what was stored, the upgrade prompt, DbMannager keeping
 * download flags, the check that keeps cover folders inside the notes folder, and a stored cover
 * whose download fails. Each test starts with cleared notes and a new proxy server; tearDown lets
 * pending work settle before stopping it.
 */
package com.calterio.riben.travellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.riben.travellog.activity.ContentActivity;
import com.calterio.riben.travellog.activity.MainPageActivity;
import com.calterio.riben.travellog.database.BookInfo;
import com.calterio.riben.travellog.database.DbCreate;
import com.calterio.riben.travellog.database.DbMannager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private TravelServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearNotes();
        server = TravelServer.startAsProxy();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
        server.stop();
    }

    /**
     * Builds a new view for the row and joins a slot's destination text and info text with a
     * space; each row holds up to three notes in slots 1 to 3.
     */
    private static String row(ListView list, int row, int mdd, int info) {
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(mdd)).getText() + " " + ((TextView) v.findViewById(info)).getText();
    }

    @Test
    public void firstStartShowsNewestNotesThenServesThemOfflineAndOpensTheReader() throws Exception {
        server.updateVer = 1;
        MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.small_list);
        // A progress dialog appears while the notes load and is dismissed once the list fills.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The three notes from the server fit in one row.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The info text is the title in quotes; slots fill left to right in the database's
        // newest-first order.
        assertEquals("大阪 \"大阪一日游\"", row(list, 0, R.id.mdd1, R.id.info1));
        assertEquals("札幌 \"北海道滑雪记\"", row(list, 0, R.id.mdd2, R.id.info2));
        assertEquals("东京 \"东京美食地图\"", row(list, 0, R.id.mdd3, R.id.info3));
        // The cover is written into a folder named by the note id.
        assertTrue(new File(TestSupport.NOTES + "1004/cover.png").length() > 0);
        assertEquals(3, new DbMannager().getInfoList(1).size());

        // With the server stopped, the second activity can only fill its list from the database
        // and stored covers.
        server.stop();
        MainPageActivity offline = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        TestSupport.settle();
        ListView offlineList = (ListView) offline.findViewById(R.id.small_list);
        assertEquals("札幌 \"北海道滑雪记\"", row(offlineList, 0, R.id.mdd2, R.id.info2));

        // Clicking a slot's picture opens the reader with that note's fields as extras; isDown is
        // false because the note's content was never downloaded.
        offlineList.getAdapter().getView(0, null, offlineList).findViewById(R.id.image1).performClick();
        Intent intent = shadowOf(offline).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1004", intent.getStringExtra("id"));
        assertEquals("大阪一日游", intent.getStringExtra("title"));
        assertEquals("阿梅", intent.getStringExtra("author"));
        assertEquals("2026-12-05", intent.getStringExtra("postDate"));
        assertEquals("大阪", intent.getStringExtra("mdd"));
        assertFalse(intent.getBooleanExtra("isDown", true));
    }

    @Test
    public void newerServerVersionOffersTheUpgradeAndEqualOneDoesNot() throws Exception {
        server.updateVer = 1;
        // An update version equal to VER_CODE leaves no alert showing.
        Robolectric.buildActivity(MainPageActivity.class).setup();
        TestSupport.settle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest instanceof AlertDialog && latest.isShowing());

        // A higher server version raises an alert naming the new version, and its positive button
        // starts ACTION_VIEW on the app download URL.
        server.updateVer = 2;
        MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(upgrade).getMessage().toString().contains("新版本2"));
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.travel-guide.example/app/travellog.apk", view.getDataString());
    }

    @Test
    public void storedNotesKeepTheirDownloadFlagAndOnlyDownloadedOnesAreListedAsMine() {
        new DbCreate().createDb();
        DbMannager db = new DbMannager();
        ArrayList<BookInfo> list = new ArrayList<BookInfo>();
        // Trace: note "1" is stored not downloaded, marked downloaded, then stored again with a
        // new title and a false flag; the update leaves is_down alone, so it reads back edited and
        // downloaded.
        list.add(new BookInfo("1", "old", "a", "2026-01-01", "京都", "u", false));
        list.add(new BookInfo("2", "new", "b", "2026-02-01", "东京", "u", false));
        db.updateBookInfo(list);
        db.updateBookDownState("1", true);
        list.set(0, new BookInfo("1", "old, edited", "a", "2026-01-01", "京都", "u", false));
        db.updateBookInfo(list);

        ArrayList<BookInfo> all = db.getInfoList(1);
        // Note "2" has the later post date, so it comes first.
        assertEquals("2", all.get(0).getId());
        assertEquals("old, edited", all.get(1).getTitle());
        assertTrue(all.get(1).getIsDown());
        ArrayList<BookInfo> mine = db.getInfoList(2);
        assertEquals(1, mine.size());
        assertEquals("1", mine.get(0).getId());
    }

    @Test
    public void coverFolderCheckRejectsIdsThatLeaveTheNotesFolder() throws Exception {
        server.updateVer = 1;
        MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        // The method is private, so it is reached by reflection; the id must name a folder inside
        // the notes folder, so parent steps and null are refused.
        java.lang.reflect.Method check = MainPageActivity.class.getDeclaredMethod("isInsideCoverDir", String.class);
        check.setAccessible(true);
        assertTrue((Boolean) check.invoke(home, "1004"));
        assertFalse((Boolean) check.invoke(home, "../riben2"));
        assertFalse((Boolean) check.invoke(home, ".."));
        assertFalse((Boolean) check.invoke(home, (Object) null));
    }

    /** Lets the main looper's clock run, so the screen is laid out and the list builds its rows. */
    private static void drawFrames() throws InterruptedException {
        // Each of the 20 passes advances the main looper 50 ms and sleeps 50 ms, about a second in
        // all, so background threads can post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a missing file then decodes to no picture
    public void aStoredNotesCoverThatFailsIsTriedOnce() throws Exception {
        server.updateVer = 1;
        // One note is stored beforehand with a cover URL under /zip/gone.zip on the local server.
        new DbCreate().createDb();
        ArrayList<BookInfo> stored = new ArrayList<BookInfo>();
        stored.add(new BookInfo("1004", "大阪一日游", "阿梅", "2026-12-05", "大阪",
                "http://127.0.0.1:" + server.port() + "/zip/gone.zip", false));
        new DbMannager().updateBookInfo(stored);
        MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.small_list);
        // Waits until the server's three notes are stored.
        TestSupport.waitFor(() -> new DbMannager().getInfoList(1).size() == 3);
        drawFrames();
        // The adapter must be the same object after more frames, so the failing cover did not
        // cause the list to be rebuilt again.
        Object adapter = list.getAdapter();
        drawFrames();
        assertSame(adapter, list.getAdapter());
        // No loading dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
