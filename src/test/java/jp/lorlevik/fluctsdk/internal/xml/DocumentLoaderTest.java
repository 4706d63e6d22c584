/*
 * Checks DocumentLoader's synchronous parseString on a small VAST document and its loadAsync path
 * over LocalHttp. On loadAsync the listener gets either the parsed Document or an error code with
 * its cause: 1 with a socket timeout, 2 with a parse error, 3 for a 404 status.
 */
package jp.lorlevik.fluctsdk.internal.xml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.SocketTimeoutException;

import jp.lorlevik.fluctsdk.internal.LocalHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class DocumentLoaderTest {

    /**
     * The MediaFile text is wrapped in newlines and indentation so the test can check it comes
     * back trimmed.
     */
    private static final String VAST = "<VAST version=\"3.0\">\n"
            + "  <Ad id=\"a1\">\n"
            + "    <MediaFile type=\"video/mp4\">\n      http://127.0.0.1/v.mp4\n    </MediaFile>\n"
            + "  </Ad>\n</VAST>";

    private Document document;
    private int error;
    private Throwable failure;

    private final DocumentLoader.LoadListener listener = new DocumentLoader.LoadListener() {
        @Override
        public void parsedSuccessfully(Document parsed) {
            document = parsed;
        }

        @Override
        public void failedToParse(int err, Throwable throwable) {
            error = err;
            failure = throwable;
        }
    };

    /**
     * Each call starts and closes its own server; the wait ends on the first document or failure,
     * or after 10 s.
     */
    private void load(int status, String body, long delayMillis) throws Exception {
        try (LocalHttp http = new LocalHttp(status, body.getBytes(UTF_8), delayMillis)) {
            new DocumentLoader().loadAsync(http.url("/vast.xml"), listener);
            LocalHttp.runMainLooperUntil(() -> document != null || failure != null);
        }
    }

    @Test
    public void parseStringBuildsElementsAttributesAndTrimmedText() throws Exception {
        Document doc = new DocumentLoader().parseString(VAST);
        Element vast = doc.getDocumentElement();
        assertEquals("VAST", vast.getTagName());
        assertEquals("3.0", vast.getAttribute("version"));
        Element ad = (Element) vast.getElementsByTagName("Ad").item(0);
        assertEquals("a1", ad.getAttribute("id"));
        Element media = (Element) ad.getElementsByTagName("MediaFile").item(0);
        assertEquals("video/mp4", media.getAttribute("type"));
        assertEquals("http://127.0.0.1/v.mp4", media.getTextContent());
    }

    @Test
    public void loadAsyncParsesTheServedDocument() throws Exception {
        load(200, VAST, 0);
        assertNotNull(document);
        assertEquals("VAST", document.getDocumentElement().getTagName());
    }

    @Test
    public void loadAsyncFailuresCarryTheirErrorCodes() throws Exception {
        // The Ad element is closed by </VAST>, a mismatched tag, so parsing fails.
        load(200, "<VAST><Ad></VAST>", 0);
        assertEquals(2, error);
        assertTrue(failure instanceof XmlPullParserException);

        // Only failure is cleared: error is overwritten by the next result, and document was never
        // set in this test.
        failure = null;
        load(404, "missing", 0);
        assertEquals(3, error);
    }

    @Test
    public void loadAsyncTimesOutAfterTwoSeconds() throws Exception {
        // A 3 s server delay outlasts the loader's read timeout, which yields code 1.
        load(200, VAST, 3_000);
        assertEquals(1, error);
        assertTrue(failure instanceof SocketTimeoutException);
    }
}
