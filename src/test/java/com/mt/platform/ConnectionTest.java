/*
 * Tests Connection against the local PlatformServer that GameTestCase starts, where the host list
 * names a dead port first and the live server second. The post tests check the whole round trip:
 * the request's encrypted content and its hash, and the reply's decryption into a DataResponse.
 * The get tests check that bodies are trimmed and that a missing file gives an empty answer.
 */
package com.mt.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mt.platform.data.DataResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends GameTestCase {

    @Test
    public void sendHTTPPostSkipsTheDeadHostAndReturnsTheAnswer() throws Exception {
        Connection connection = new Connection();
        // The test expects the dead host to be passed over. The server echoes the decrypted
        // request content, so level 3 and the APIKey that come back must have been in the
        // encrypted request.
        DataResponse response = connection.sendHTTPPost(connection.LINK + "/any",
                new JSONObject().put("timestamp", "1700000000").put("level", 3));
        assertEquals("success", response.result);
        assertEquals("OK", response.msg);
        assertEquals(3, response.content.getInt("level"));
        assertEquals("game-api-key", response.content.getString("APIKey"));
    }

    @Test
    public void sendHTTPPostSendsTheProtocolFieldsAndRefusesAnAnswerWithAWrongHash() throws Exception {
        final String[] sent = new String[1];
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Keeps the decoded form field so the assertions below can open the request that was
            // sent.
            sent[0] = URLDecoder.decode(form.substring("body=".length()), StandardCharsets.UTF_8);
            byte[] answer;
            try {
                String enc = Util.encrypt(new JSONObject().put("timestamp", 1).put("content", new JSONObject())
                        .put("result", "success").put("msg", "OK").toString());
                // The hash covers "-2" while the inner timestamp is 1, so the hash does not match,
                // and the test expects the client to leave every field null.
                answer = Util.encrypt(new JSONObject().put("h", Util.get_MD5(enc + "-2")).put("content", enc).toString())
                        .getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        api.start();
        try {
            // Replaces the host list with this one server, so the post is expected to reach it
            // instead of PlatformServer.
            write("platformList.txt", "http://127.0.0.1:" + api.getAddress().getPort() + "\r\n");
            Connection connection = new Connection();
            DataResponse response = connection.sendHTTPPost(connection.LINK + "/any", new JSONObject().put("timestamp", "42"));
            assertNull(response.content);
            assertNull(response.result);
            assertNull(response.msg);

            JSONObject body = new JSONObject(sent[0]);
            String content = body.getString("content");
            assertEquals("game-api-key", new JSONObject(Util.decrypt(content)).getString("APIKey"));
            // The request hash is the MD5 of the encrypted content, a dash and the request's own
            // timestamp, here "-42".
            assertEquals(Util.get_MD5(content + "-42"), body.getString("hash"));
            assertEquals(Util.dapetinkunci(activity), body.getString("kon"));
            assertEquals("en", body.getString("contentLanguage"));
            assertEquals("1.0", body.getString("version"));
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void sendHTTPGetGOOGLEDNSReadsTheFirstHostThatAnswers() throws Exception {
        write("mirror.txt", "  mirrored text \n");
        Connection connection = new Connection();
        assertEquals("mirrored text", connection.sendHTTPGetGOOGLEDNS(connection.LINK + "/mirror.txt"));
        // A 404 is expected to give an empty string rather than null or an exception.
        assertEquals("", connection.sendHTTPGetGOOGLEDNS(connection.LINK + "/missing.txt"));
    }

    @Test
    public void sendHTTPGetReturnsTheTrimmedBodyOrNothing() throws Exception {
        write("page.txt", "\n page \n");
        assertEquals("page", new Connection().sendHTTPGet(server.getUrl() + "/page.txt"));
        assertEquals("", new Connection().sendHTTPGet(server.getUrl() + "/missing.txt"));
    }
}
