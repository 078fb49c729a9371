/*
 * Robolectric tests for the my-notes list, the album and the gallery. setUp stores three notes,
 * then for the first two only creates a folder named by id with cover.png, 0.png, 1.png and
 * content.json and marks them downloaded, so the third is stored but not downloaded. Each test
 * then checks what a screen lists, which intent a click starts and what deleting a note leaves
 * behind.
 */
package com.calterio.riben.travellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.riben.travellog.activity.AlbumActivity;
import com.calterio.riben.travellog.activity.ContentActivity;
import com.calterio.riben.travellog.activity.GalleryActivity;
import com.calterio.riben.travellog.activity.MineActivity;
import com.calterio.riben.travellog.database.BookInfo;
import com.calterio.riben.travellog.database.DbCreate;
import com.calterio.riben.travellog.database.DbMannager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My notes, the album and the gallery, over notes laid out as the reader's download lays them. */
@RunWith(RobolectricTestRunner.class)
public class MyNotesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.clearNotes();
        new DbCreate().createDb();
        ArrayList<BookInfo> list = new ArrayList<BookInfo>();
        list.add(new BookInfo("1001", "京都红叶五日", "小林", "2026-11-20", "京都", "u", false));
        list.add(new BookInfo("1002", "东京美食地图", "阿泽", "2026-11-25", "东京", "u", false));
        list.add(new BookInfo("1003", "北海道滑雪记", "雪人", "2026-12-01", "札幌", "u", false));
        new DbMannager().updateBookInfo(list);
        // Only these two ids get files and the downloaded flag.
        for (String id : new String[] {"1001", "1002"}) {
            new File(TestSupport.NOTES + id).mkdirs();
            for (String name : new String[] {"cover.png", "0.png", "1.png", "content.json"}) {
                // Every file name gets a copy of the same drawable.
                Files.copy(Paths.get("src/main/res/drawable/album_bg_portrait.png"), Paths.get(TestSupport.NOTES + id, name));
            }
            new DbMannager().updateBookDownState(id, true);
        }
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void myNotesListsDownloadedNotesAndDeletesOneButItsCover() {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        ListView list = (ListView) mine.findViewById(R.id.mine_list_view);
        // The two downloaded notes are listed and the third is left out.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is note 1002, the newer of the two downloaded notes.
        assertEquals("东京美食地图", ((TextView) row.findViewById(R.id.item_title)).getText());
        list.performItemClick(row, 0, 0);
        Intent intent = next(mine);
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1002", intent.getStringExtra("id"));
        assertEquals("东京", intent.getStringExtra("mdd"));
        assertTrue(intent.getBooleanExtra("isDown", false));

        // The delete icon stays hidden until edit mode is switched on.
        assertEquals(View.GONE, row.findViewById(R.id.delete_image).getVisibility());
        mine.findViewById(R.id.edit_bt).performClick();
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete_image).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.del_btn).getVisibility());
        // Clicking the delete icon switches its background to mine_del_2.
        row.findViewById(R.id.delete_image).performClick();
        assertEquals(R.drawable.mine_del_2, shadowOf(row.findViewById(R.id.delete_image).getBackground()).getCreatedFromResId());
        // Deleting removes every file of the note but cover.png and clears its flag, leaving one
        // downloaded note.
        row.findViewById(R.id.del_btn).performClick();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("[cover.png]", java.util.Arrays.toString(new File(TestSupport.NOTES + "1002").list()));
        assertEquals(1, new DbMannager().getInfoList(2).size());
        // A click on the remaining row starts no activity at this point.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull(next(mine));
    }

    @Test
    public void albumShowsFramedFirstPicturesThreeToARowAndOpensTheGallery() {
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        ListView list = (ListView) album.findViewById(R.id.album_list);
        // Two downloaded notes make one row of three slots.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(TestSupport.showsPicture(row.findViewById(R.id.image1)));
        assertTrue(TestSupport.showsPicture(row.findViewById(R.id.image2)));
        // The third slot has no note, so it shows no picture.
        assertFalse(TestSupport.showsPicture(row.findViewById(R.id.image3)));

        // The empty slot starts nothing; the second slot holds the older note, 1001.
        row.findViewById(R.id.image3).performClick();
        assertNull(next(album));
        row.findViewById(R.id.image2).performClick();
        Intent intent = next(album);
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("id"));
        assertEquals("京都红叶五日", intent.getStringExtra("title"));
        assertEquals("京都", intent.getStringExtra("mdd"));
    }

    @Test
    public void galleryShowsTheNotesPicturesAndOpensTheReader() {
        Intent intent = new Intent().putExtra("id", "1001").putExtra("title", "京都红叶五日").putExtra("author", "小林")
                .putExtra("postDate", "2026-11-20").putExtra("isDown", true).putExtra("mdd", "京都");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        Gallery pictures = (Gallery) gallery.findViewById(R.id.gallery);
        // Of the note's four files, the gallery shows two pictures.
        assertEquals(2, pictures.getAdapter().getCount());
        assertTrue(TestSupport.showsPicture(pictures.getAdapter().getView(1, null, pictures)));
        assertEquals("京都红叶五日", ((TextView) gallery.findViewById(R.id.gallery_title)).getText());
        // The content line joins author, post date and destination with spaces.
        assertEquals("小林 2026-11-20 京都", ((TextView) gallery.findViewById(R.id.gallery_content)).getText());

        gallery.findViewById(R.id.look).performClick();
        Intent read = next(gallery);
        assertEquals(ContentActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1001", read.getStringExtra("id"));
        assertTrue(read.getBooleanExtra("isDown", false));
        // Opening the reader leaves the gallery open; only back finishes it.
        assertFalse(gallery.isFinishing());
        gallery.findViewById(R.id.back_bt).performClick();
        assertTrue(gallery.isFinishing());
    }
}
