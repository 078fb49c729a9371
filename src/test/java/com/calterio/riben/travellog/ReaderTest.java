/*
 * Opens note 1002 in ContentActivity against TravelServer and checks what the list shows online
 * and, after downloading, offline, plus the reply and like flows with their sign-in prompts.
 * Dialogs and background loads are awaited through TestSupport.waitFor on the main looper; each
 * test starts from an empty notes folder, a database holding the one note, and no signed-in user.
 * The last test runs DownloadThread directly against a small local HttpServer.
 */
package com.calterio.riben.travellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.riben.travellog.activity.ContentActivity;
import com.calterio.riben.travellog.activity.LoginActivity;
import com.calterio.riben.travellog.activity.ReplyActivity;
import com.calterio.riben.travellog.connect.download.DownloadInfo;
import com.calterio.riben.travellog.connect.download.DownloadListener;
import com.calterio.riben.travellog.connect.download.DownloadThread;
import com.calterio.riben.travellog.database.BookInfo;
import com.calterio.riben.travellog.database.DbCreate;
import com.calterio.riben.travellog.database.DbMannager;
import com.calterio.riben.travellog.global.Global;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.TravelServer;

/** The note reader: online and offline, download, reply and like. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private TravelServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearNotes();
        // The database is created before the row for 1002 is stored, marked as not downloaded
        // until the download test changes it.
        new DbCreate().createDb();
        ArrayList<BookInfo> list = new ArrayList<BookInfo>();
        list.add(new BookInfo("1002", "东京美食地图", "阿泽", "2026-11-25", "东京", "u", false));
        new DbMannager().updateBookInfo(list);
        server = TravelServer.startAsProxy();
        // Clearing preTravellog removes isLogin, so every test starts signed out.
        RuntimeEnvironment.getApplication().getSharedPreferences("preTravellog", Context.MODE_PRIVATE).edit()
                .clear().commit();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
        server.stop();
    }

    private static ContentActivity open(String id, boolean isDown) {
        // The extras mirror the stored row; with isDown true the reader loads the note from its
        // folder, which is how the offline read works with the server stopped.
        Intent intent = new Intent().putExtra("id", id).putExtra("title", "东京美食地图").putExtra("isDown", isDown)
                .putExtra("author", "阿泽").putExtra("postDate", "2026-11-25").putExtra("mdd", "东京");
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
    }

    /** The list's rows after its header: paragraphs as text, pictures as "picture" once shown. */
    private static String rows(ContentActivity reader) {
        ListView list = (ListView) reader.findViewById(R.id.content_listview);
        StringBuilder sb = new StringBuilder();
        // Row 0 is the header, so rows start at 1. A row without content_txt is a picture row,
        // which reads "empty" until its bitmap arrives; that is why the tests wait for the whole
        // string instead of reading it once.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.content_txt);
            sb.append(text != null ? text.getText()
                    : TestSupport.showsPicture(row.findViewById(R.id.image)) ? "picture" : "empty").append('|');
        }
        return sb.toString();
    }

    /**
     * Three paragraphs, each followed by its picture, in the order TravelServer.content builds
     * them: paragraph i, then picture i.
     */
    private static final String NOTE_1002 = "筑地的早市从五点开始。|picture|银座的寿司店要提前预约。|picture|新宿的拉面排队很长。|picture|";

    private static AlertDialog alert(String message) throws Exception {
        // Matches only a showing AlertDialog with exactly this message, so a dialog left from an
        // earlier step can't satisfy it; waitFor gives up after ten seconds.
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void signIn() {
        // The server's record is uid 7, password and name; the reply and like requests carry
        // Global's e-mail and password, which TravelServer.user matches against this record, while
        // isLogin in preTravellog marks the app as signed in.
        server.users.put("ko@example.com", new String[] {"7", "secret", "小林"});
        RuntimeEnvironment.getApplication().getSharedPreferences("preTravellog", Context.MODE_PRIVATE).edit()
                .putBoolean("isLogin", true).commit();
        Global.USER_EMAIL = "ko@example.com";
        Global.USER_PASSWD = "secret";
    }

    @Test
    public void readsANoteOnlineWithItsPicturesAndShowsAFailureForAnUnknownOne() throws Exception {
        ContentActivity reader = open("1002", false);
        TestSupport.waitFor(() -> NOTE_1002.equals(rows(reader)));
        assertEquals("东京美食地图", ((TextView) reader.findViewById(R.id.content_title_txt)).getText());
        assertEquals("阿泽 2026-11-25 东京", ((TextView) reader.findViewById(R.id.content_info_txt)).getText());
        // Reading online also stores the pictures in the note's folder; 2.png is the third.
        assertTrue(new File(TestSupport.NOTES + "1002/2.png").exists());

        // TravelServer answers an unknown id with ret 0 and its own message, but the reader shows
        // its own failure text instead.
        open("9999", false);
        alert("获取游记内容失败");
    }

    @Test
    public void downloadedNoteIsKeptInItsFolderAndReadsTheSameOffline() throws Exception {
        ContentActivity reader = open("1002", false);
        TestSupport.waitFor(() -> NOTE_1002.equals(rows(reader)));
        // Deleting the pictures cached by the online read makes the checks below prove they came
        // from the download.
        for (String name : new String[] {"0.png", "1.png", "2.png"}) {
            new File(TestSupport.NOTES + "1002/" + name).delete();
        }
        reader.findViewById(R.id.down_bt).performClick();
        // The download button turning disabled is the end signal the test waits for.
        TestSupport.waitFor(() -> !reader.findViewById(R.id.down_bt).isEnabled());
        for (String name : new String[] {"content.json", "0.png", "1.png", "2.png"}) {
            assertTrue(name, new File(TestSupport.NOTES + "1002/" + name).exists());
        }
        // The zip has been unpacked into the folder and then removed.
        assertFalse(new File(TestSupport.NOTES + "1002/note.zip").exists());
        assertTrue(new DbMannager().getInfoList(2).get(0).getIsDown());

        server.stop();
        ContentActivity offline = open("1002", true);
        // The offline rows must be complete as soon as any appear, pictures included, since they
        // are compared right away.
        TestSupport.waitFor(() -> rows(offline).length() > 0);
        assertEquals(NOTE_1002, rows(offline));
    }

    @Test
    public void replyNeedsTextAndASignedInUser() throws Exception {
        ContentActivity reader = open("1002", false);
        reader.findViewById(R.id.reply_bt).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), intent.getComponent().getClassName());
        ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
        // An empty reply is refused before the sign-in check.
        reply.findViewById(R.id.reply_bt).performClick();
        alert("请输入回复内容");
        ((EditText) reply.findViewById(R.id.edit_reply)).setText("写得真好");
        reply.findViewById(R.id.reply_bt).performClick();
        // With text but no user, the prompt's positive button opens LoginActivity.
        alert("请先登录").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(LoginActivity.class.getName(), shadowOf(reply).getNextStartedActivity().getComponent().getClassName());

        signIn();
        // Now the request goes out; TravelServer records it as note id, decoded e-mail and decoded
        // reply text.
        reply.findViewById(R.id.reply_bt).performClick();
        alert("回复成功").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("1002:ko@example.com:写得真好", server.replies.get(0));
        assertTrue(reply.isFinishing());
    }

    @Test
    public void likeCountsOncePerUser() throws Exception {
        ContentActivity reader = open("1002", false);
        reader.findViewById(R.id.finish_dianping_btn).performClick();
        // Signed out, the like is stopped in the app and the server records nothing.
        alert("请先登录");
        assertTrue(server.likes.isEmpty());

        signIn();
        reader.findViewById(R.id.finish_dianping_btn).performClick();
        // This text is the message field TravelServer adds to its ok answer.
        alert("喜欢成功");
        assertEquals(1, server.likes.size());
        // A second like from the same uid is refused by TravelServer, whose likes set holds "note
        // id:uid", and its refusal message is shown as sent; the count stays at one.
        reader.findViewById(R.id.finish_dianping_btn).performClick();
        alert("你已经喜欢过这篇游记了");
        assertEquals(1, server.likes.size());
    }

    /** Downloads url to target on this thread; tells how the listener heard it end. */
    private static String download(String url, String target) {
        // run() is called directly, so the download happens on the test thread and end holds the
        // last callback's result when it returns; "no answer" means neither onComplete nor
        // onException ran.
        final String[] end = {"no answer"};
        new DownloadThread(new DownloadInfo("t", url, target + ".tmp", target), new DownloadListener() {
            public void onStarted(DownloadInfo info) {
            }

            public void onProgressUpdate(long currentSize, long totalSize) {
            }

            public void onException(DownloadInfo info, String message) {
                end[0] = "failed";
            }

            public void onComplete(DownloadInfo info) {
                end[0] = "complete";
            }
        }).run();
        return end[0];
    }

    @Test
    public void downloadsEndAtTheStreamsEndWhenTheLengthIsUnknownAndFailOnErrorStatuses() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", ex -> {
            byte[] body = "札幌的雪".getBytes(StandardCharsets.UTF_8);
            boolean found = ex.getRequestURI().getPath().equals("/note.zip");
            // the note is sent in chunks, with no length; the error page with its length
            ex.sendResponseHeaders(found ? 200 : 404, found ? 0 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
        String base = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
        String dir = TestSupport.NOTES + "downloads/";
        try {
            // With no Content-Length, the download must end at the end of the stream and still
            // report complete.
            assertEquals("complete", download(base + "note.zip", dir + "a"));
            assertEquals("札幌的雪", new String(Files.readAllBytes(Paths.get(dir + "a")), StandardCharsets.UTF_8));
            Files.write(Paths.get(dir + "e.tmp"), new byte[] {1, 2}); // an earlier, broken off download
            // The handler ignores any Range header and always answers 200 with the whole body, so
            // the file must hold only that body, not the two stale bytes followed by it.
            assertEquals("complete", download(base + "note.zip", dir + "e"));
            assertEquals("札幌的雪", new String(Files.readAllBytes(Paths.get(dir + "e")), StandardCharsets.UTF_8));
            // A 404 must report failure and leave no file under the target name, even though the
            // error page has a body.
            assertEquals("failed", download(base + "gone.zip", dir + "b"));
            assertFalse(new File(dir + "b").exists());
        } finally {
            web.stop(0);
        }
    }
}
