/*
 * Starts a local HTTP server that records the path and query of every request, points
 * CmapImageService's normal and large URLs at it, and saves cmaps through PrivServer. A cmap
 * carrying CMAP_WIDTH and CMAP_HEIGHT transients goes to the normal URL, and one without them goes
 * to the large URL. Each request carries a cmapUrl with the resource id and an auth token.
 */
package nlk.resio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

import org.junit.Test;

public class CmapImageServiceTest {

    @Test
    public void savedCmapReachesTheImageService() throws Exception {
        final Vector requests = new Vector();
        // Port 0 binds any free port, and the address is read back to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requests.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
                // A length of -1 tells HttpExchange there is no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        CmapImageService.setServiceURL(base + "/normal");
        CmapImageService.setLargeCmapServiceURL(base + "/large");
        PrivServer ps = PrivServer.getPrivServer();
        try {
            ResourceInfo small = new ResourceInfo(new ObjectId(), "small.cmap", PrivServer.CMAP_MIMETYPE, null);
            small.putTrans("CMAP_WIDTH", new Integer(800));
            small.putTrans("CMAP_HEIGHT", new Integer(600));
            ps.saveResource(new ObjectId(), small, "<cmap/>".getBytes());
            ResourceInfo unsized = new ResourceInfo(new ObjectId(), "unsized.cmap", PrivServer.CMAP_MIMETYPE, null);
            ps.saveResource(new ObjectId(), unsized, "<cmap/>".getBytes());

            // Both requests are already recorded right after the saves return, so the test does no
            // polling.
            assertEquals(2, requests.size());
            String first = (String) requests.elementAt(0);
            assertTrue(first, first.startsWith("/normal?cmapUrl=http://127.0.0.1:8600/rid=" + small.getResourceId() + "&cmapServerAuthToken="));
            String second = (String) requests.elementAt(1);
            assertTrue(second, second.startsWith("/large?cmapUrl=http://127.0.0.1:8600/rid=" + unsized.getResourceId() + "&cmapServerAuthToken="));
        } finally {
            server.stop(0);
        }
        // a service that refuses the connection is reported to the status mailer, not thrown
        ResourceInfo lost = new ResourceInfo(new ObjectId(), "lost.cmap", PrivServer.CMAP_MIMETYPE, null);
        // The server is stopped, so this save reaches no one. The request count stays at 2 and
        // nothing is thrown.
        ps.saveResource(new ObjectId(), lost, null);
        assertEquals(2, requests.size());
    }
}
