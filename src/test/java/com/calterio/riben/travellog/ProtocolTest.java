/*
 * Checks the app's wire rules without a network: how RequestData escapes text and signs the data
 * object, how ResponseData and its subclasses read the ret flag and the server's message, and
 * which answer strings ListResult rejects with ResponseDataException.
 */
package com.calterio.riben.travellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calterio.riben.travellog.connect.MD5;
import com.calterio.riben.travellog.connect.request.Feedback;
import com.calterio.riben.travellog.connect.request.RequestData;
import com.calterio.riben.travellog.connect.response.CheckUpdate;
import com.calterio.riben.travellog.connect.response.ListResult;
import com.calterio.riben.travellog.connect.response.ResponseData;
import com.calterio.riben.travellog.connect.response.ResponseDataException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the requests the app signs and of the answers it parses. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void requestIsSignedOverItsDataWithEscapesAsSent() throws Exception {
        // Non-ASCII characters become a backslash-u and four lower-case hex digits (京 is U+4EAC, é
        // is U+00E9) while ASCII passes through unchanged; null stays null.
        assertEquals("a\\u4eac-\\u00e9~", RequestData.enCodeString("a京-é~"));
        assertNull(RequestData.enCodeString(null));
        // The standard MD5 test vector for "abc", which getMD5ofStr returns in upper case.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", new MD5().getMD5ofStr("abc"));

        JSONObject request = new Feedback("京都", "me@example.com").toJsonObject("key");
        String data = request.getJSONObject("data").toString();
        // In the JSON text the escape's backslash is itself escaped, so the comment shows two
        // backslashes before each u.
        assertTrue(data.contains("\"comment\":\"\\\\u4eac\\\\u90fd\""));
        // The sign is the lower-case MD5 of that text with the doubled backslashes collapsed back,
        // as enCodeString produced it, followed by the key; TravelServer.signed undoes them the
        // same way before checking.
        String expected = new MD5().getMD5ofStr(data.replace("\\\\u", "\\u") + "key").toLowerCase();
        assertEquals(expected, request.getString("sign"));
    }

    @Test
    public void answersAreReadByRetWithTheServersMessageAsError() throws Exception {
        assertTrue(new ResponseData("{\"data\":{\"ret\":\"2\"}}").getRet());
        ResponseData refused = new ResponseData("{\"data\":{\"ret\":0,\"message\":\"邮箱或密码错误\"}}");
        assertFalse(refused.getRet());
        assertEquals("邮箱或密码错误", refused.getError());
        // A refused answer has none of the fields of a successful one, and is still read.
        assertNull(new CheckUpdate("{\"data\":{\"ret\":0}}").getVer());
        assertEquals("3", new CheckUpdate("{\"data\":{\"ret\":1,\"ver\":\"3\",\"intro\":\"i\",\"url\":\"u\"}}").getVer());
        assertNull(new ListResult().getList());
    }

    @Test
    public void malformedAnswersAreRejected() {
        // Null, empty, non-JSON, no data wrapper, a ret that is not a number, and a list item
        // carrying only an id must each throw.
        for (String bad : new String[] {null, "", "not json", "{\"ret\":1}", "{\"data\":{\"ret\":\"x\"}}",
                "{\"data\":{\"ret\":1,\"list\":[{\"id\":\"1\"}]}}"}) {
            try {
                new ListResult(bad);
                fail("accepted " + bad);
            } catch (ResponseDataException e) {
                // expected
            }
        }
    }
}
