/*
 * Walks the tab bar around all four pages, home, mine, album and setting, and back to home,
 * checking on each that its own tab button is disabled and that the next one starts the expected
 * activity.
 */
package com.calterio.riben.travellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calterio.riben.travellog.activity.AlbumActivity;
import com.calterio.riben.travellog.activity.MainPageActivity;
import com.calterio.riben.travellog.activity.MineActivity;
import com.calterio.riben.travellog.activity.SettingActivity;
import com.calterio.riben.travellog.database.DbCreate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class TabBarTest {
    private TravelServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearNotes();
        new DbCreate().createDb();
        // A fresh notes folder, database and server for each run, with checkupdate.php offering
        // version 1.
        server = TravelServer.startAsProxy();
        server.updateVer = 1;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
        server.stop();
    }

    /** On this page its own tab is disabled; the tab `next` opens the page `expected`. */
    private static Activity check(Activity page, int ownTab, int next, Class<?> expected) throws Exception {
        assertFalse(page.findViewById(ownTab).isEnabled());
        assertTrue(page.findViewById(next).isEnabled());
        page.findViewById(next).performClick();
        // The started intent is only recorded by the shadow; the next page is then built from that
        // same intent, so any extras it carries reach it.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected.asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void eachTabOpensItsPageWithItsOwnTabDisabled() throws Exception {
        // Starts on the home page, whose own tab is youji_bt.
        Activity page = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        page = check(page, R.id.youji_bt, R.id.mine_bt, MineActivity.class);
        page = check(page, R.id.mine_bt, R.id.album_bt, AlbumActivity.class);
        page = check(page, R.id.album_bt, R.id.more_bt, SettingActivity.class);
        // The last step only checks that the setting page's youji_bt leads home; the home page it
        // builds is not checked further.
        check(page, R.id.more_bt, R.id.youji_bt, MainPageActivity.class);
    }
}
