/*
 * Checks the game's HTTP helper against a throwaway HttpServer on a loopback port. Each test calls
 * GetJNI or PostJNI with a request id, then waits until the native side has received as many
 * Response or Fail callbacks as requests were made. It then checks that callback's arguments
 * against what the server's handler recorded. Headers and file names added beforehand are expected
 * to apply to the next request only.
 */
package com.galreto.httpHelper;

import static com.galreto.NativeGame.count;
import static com.galreto.NativeGame.idleUntil;
import static com.galreto.NativeGame.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galreto.GameTest;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The game's GET and POST against a local server. */
public class FbnHttpObjectTest extends GameTest {

    private HttpServer server;
    private String url;
    /**
     * Volatile because the handler writes these on the server's own thread, while the test thread
     * reads them once the callback has arrived.
     */
    private volatile Headers seenHeaders;
    private volatile byte[] seenBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so runs don't collide, and backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seenHeaders = exchange.getRequestHeaders();
            seenBody = exchange.getRequestBody().readAllBytes();
            // Only the path /missing gets a 404 with a fixed body; every other path gets 200 and a
            // body naming the method, e.g. "answer to POST".
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] answer = (missing ? "no such page" : "answer to " + exchange.getRequestMethod()).getBytes();
            // The exact body length is sent, so the response carries a fixed-length body rather
            // than a chunked one.
            exchange.sendResponseHeaders(missing ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // getAddress gives the port actually bound, not the 0 that was asked for.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Waits until Response plus Fail callbacks reach calls, counted over the whole test, so a
     * second request passes 2. Then it returns the named callback's last arguments: index 1 is the
     * request id, and for Response, index 2 is the body bytes.
     */
    private static Object[] answer(String callback, int calls) {
        idleUntil(() -> count("Response") + count("Fail") == calls);
        return last(callback);
    }

    @Test
    public void getSendsHeadersAndAnswersWithTheBody() {
        FbnHttpObject.addHeader("X-Game-Token", "t0k3n");
        FbnHttpObject.GetJNI(11, url + "/scores");

        Object[] response = answer("Response", 1);
        assertEquals(11, response[1]);
        assertArrayEquals("answer to GET".getBytes(), (byte[]) response[2]);
        assertEquals("t0k3n", seenHeaders.getFirst("X-Game-Token"));

        // The header added before the first GET is absent from this one, so an added header lasts
        // for one request.
        FbnHttpObject.GetJNI(12, url + "/scores");
        answer("Response", 2);
        assertNull(seenHeaders.getFirst("X-Game-Token"));
    }

    @Test
    public void getFailsOnAnotherStatusOrNoServer() throws Exception {
        FbnHttpObject.GetJNI(21, url + "/missing");
        assertEquals(21, answer("Fail", 1)[1]);

        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection is refused and the test expects Fail with id 22.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        FbnHttpObject.GetJNI(22, "http://127.0.0.1:" + closedPort + "/");
        assertEquals(22, answer("Fail", 2)[1]);
    }

    @Test
    public void postSendsThePlainBody() {
        FbnHttpObject.PostJNI(31, url + "/save", "score=10&name=ann");

        assertEquals(31, answer("Response", 1)[1]);
        assertEquals("score=10&name=ann", new String(seenBody));
    }

    @Test
    public void postWithFilesIsMultipartAndTheFilesAreForgottenAfter() throws Exception {
        File dir = Files.createTempDirectory("upload").toFile();
        File shot = new File(dir, "shot.png");
        File log = new File(dir, "game.log");
        Files.write(shot.toPath(), "PNGDATA".getBytes());
        Files.write(log.toPath(), "log line".getBytes());
        FbnHttpObject.addFileName(shot.getPath());
        // The empty name still takes a slot: parts are numbered by position, so the log becomes
        // attached_file_3 and no part 2 appears.
        FbnHttpObject.addFileName("");
        FbnHttpObject.addFileName(log.getPath());
        // With files queued, the body score=10&name=ann is split at & and =, and each pair becomes
        // a text/plain part ahead of the file parts.
        FbnHttpObject.PostJNI(41, url + "/report", "score=10&name=ann");

        assertEquals(41, answer("Response", 1)[1]);
        String boundary = "__---------------";
        assertEquals("multipart/form-data; boundary=" + boundary, seenHeaders.getFirst("Content-Type"));
        String part = "--" + boundary + "\r\n";
        String shotPart = part + "Content-Disposition: form-data; name=\"attached_file_1\"; filename=\"shot.png\"\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\nPNGDATA\r\n";
        assertEquals(part + "Content-Disposition: form-data; name=\"score\"\r\nContent-Type: text/plain\r\n\r\n10\r\n"
                + part + "Content-Disposition: form-data; name=\"name\"\r\nContent-Type: text/plain\r\n\r\nann\r\n"
                + shotPart
                + part + "Content-Disposition: form-data; name=\"attached_file_3\"; filename=\"game.log\"\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\nlog line\r\n"
                + "--" + boundary + "--", new String(seenBody));

        // The file list was cleared by the previous post, so this one goes out as a plain body
        // again.
        FbnHttpObject.PostJNI(42, url + "/report", "score=11");
        answer("Response", 2);
        assertEquals("score=11", new String(seenBody));

        FbnHttpObject.addFileName(shot.getPath());
        // An empty body yields no text parts, leaving only the file part and the closing boundary.
        FbnHttpObject.PostJNI(43, url + "/report", "");
        assertEquals(43, answer("Response", 3)[1]);
        assertEquals(shotPart + "--" + boundary + "--", new String(seenBody));
    }
}
