/*
 * Checks JsonParser.makeHttpRequest on three URLs: a service of the replacement server gives a
 * JSON object with a message key, an image URL gives null because the body is not JSON, and a
 * loopback port with no server gives null instead of throwing.
 */
package alvedex.it.yougotour;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import alvedex.it.yougotour.util.JsonParser;
import alvedex.stub.server.ReplacementServer;

/** JsonParser, which every web-service call goes through: a JSON reply, else null. */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void answersTheJsonReplyAndNullForAnythingElse() {
        ReplacementServer.ensureStarted();
        JsonParser parser = new JsonParser();
        ArrayList<NameValuePair> none = new ArrayList<>();
        assertTrue(parser.makeHttpRequest("http://ws.cityguide.example/app/cldapi/ws/get_distanze", none).has("message"));
        assertNull(parser.makeHttpRequest("http://ws.cityguide.example/img/avatar1.png", none));   // not JSON
        assertNull(parser.makeHttpRequest("http://127.0.0.1:9/app/cldapi/ws/get_distanze", none)); // no server there
    }
}
