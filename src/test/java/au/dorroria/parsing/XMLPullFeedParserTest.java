/*
 * Serves a fixed OPML document from the JDK's HttpServer on a loopback port.
 * XMLPullFeedParser.parse fetches it by URL and returns one FeedImage for each outline that
 * carries both an xmlUrl and an htmlUrl, nested ones included, in document order.
 */
package au.dorroria.parsing;

import static org.junit.Assert.assertEquals;

import au.obritor.FeedImage;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLPullFeedParserTest {

    /**
     * "No site" has no htmlUrl and "Category" has neither address. So only "One" and the nested
     * "Three" should come back, which makes two images.
     */
    private static final String OPML = "<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>Subscriptions</title></head><body>"
            + "<outline><title>One</title><xmlUrl>http://one.example/rss</xmlUrl><htmlUrl>http://one.example/</htmlUrl></outline>"
            + "<outline><title>No site</title><xmlUrl>http://two.example/rss</xmlUrl></outline>"
            + "<outline><title>Category</title><outline><title>Three</title><xmlUrl>http://three.example/atom</xmlUrl>"
            + "<htmlUrl>http://three.example/</htmlUrl></outline></outline>"
            + "</body></opml>";

    @Test
    public void eachOutlineWithASiteBecomesAFeedImage() throws Exception {
        // Port 0 lets the system choose a free port, and the test reads it back from getAddress
        // when it builds the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/subscriptions.opml", ex -> {
            byte[] body = OPML.getBytes(StandardCharsets.UTF_8);
            // Sending the exact length lets the client read the body to its end; close() then
            // finishes the exchange.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            ArrayList<FeedImage> images = new XMLPullFeedParser("http://127.0.0.1:" + server.getAddress().getPort() + "/subscriptions.opml").parse();
            assertEquals(2, images.size());
            assertEquals("One", images.get(0).getTitle());
            assertEquals("http://one.example/rss", images.get(0).getRssUrl());
            assertEquals("http://one.example/", images.get(0).getHtmlUrl());
            assertEquals("Three", images.get(1).getTitle());
            assertEquals("http://three.example/atom", images.get(1).getRssUrl());
        } finally {
            // Stops at once even when an assertion failed, so no server is left running.
            server.stop(0);
        }
    }
}
