/*
 * Fetches or reads XML and rebuilds it as a W3C DOM Document by replaying XmlPullParser events.
 * parseString, parseStream and parseStreamWithCharset each set up a namespace-aware pull parser
 * and hand it to buildDocument, which builds the tree. loadAsync wraps the stream path in an
 * AsyncLoadTask. That task downloads the URL on AsyncTask's thread pool, parses it in the
 * background and reports through LoadListener: parsedSuccessfully with the Document, or
 * failedToParse with an error code and the caught Throwable.
 */
package jp.lorlevik.fluctsdk.internal.xml;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML(String Data | InputStream) Parser
 */
public class DocumentLoader {

    /**
     * AsyncLoadTask calls these from onPostExecute and onCancelled, which AsyncTask runs on the
     * main thread.
     */
    public interface LoadListener {
        void parsedSuccessfully(Document document);

        void failedToParse(int error, Throwable throwable);
    }

    public static class AsyncLoadTask extends AsyncTask<String, Void, Document> {

        public final DocumentLoader loader;

        public final LoadListener listener;

        /**
         * Set in doInBackground just before the task cancels itself, and read by onCancelled to
         * pick the error code. If the task is cancelled from outside, it is still null, so
         * onCancelled reports code 3 with a null Throwable.
         */
        public Throwable failure;

        public AsyncLoadTask(DocumentLoader loader, LoadListener listener) {
            this.loader = loader;
            this.listener = listener;
        }

        @Override
        public Document doInBackground(String... strings) {
            HttpURLConnection conn = null;
            try {
                // Only the first argument is used. A malformed URL, a connect failure and a parse
                // error all end in the catch below.
                URL url = new URL(strings[0]);
                conn = (HttpURLConnection)url.openConnection();
                // Connect and read each time out after 2000 ms; a timeout raises
                // SocketTimeoutException, which onCancelled maps to code 1.
                conn.setConnectTimeout(2 * 1000 /* ms */);
                conn.setReadTimeout(2 * 1000 /* ms */);
                conn.setInstanceFollowRedirects(true);
                conn.connect();
                // getInputStream throws for HTTP error statuses, and onCancelled reports that as
                // code 3 unless it is a timeout.
                return loader.parseStream(conn.getInputStream());
            } catch (Throwable t) {
                // Cancelling instead of returning normally makes AsyncTask call onCancelled rather
                // than onPostExecute, so a failure never reaches parsedSuccessfully with a null
                // document.
                this.failure = t;
                this.cancel(true);
                return null;
            } finally {
                if (conn != null) {
                    // Runs on both paths, after parsing has already consumed the stream.
                    conn.disconnect();
                }
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            // 1: timeout, 2: malformed XML, 3: any other failure
            int err = 3;
            if (this.failure instanceof SocketTimeoutException) {
                err = 1;
            } else if (this.failure instanceof XmlPullParserException) {
                err = 2;
            }
            listener.failedToParse(err, this.failure);
        }

        @Override
        public void onPostExecute(Document document) {
            super.onPostExecute(document);
            // Reached only when doInBackground returned without cancelling, so the document came
            // from parseStream.
            this.listener.parsedSuccessfully(document);
        }
    }

    public Document parseString(String xmlString) throws XmlPullParserException, ParserConfigurationException, IOException {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(new StringReader(xmlString));
        return buildDocument(parser);
    }

    public Document parseStream(InputStream inputStream) throws XmlPullParserException, ParserConfigurationException, IOException {
        // Always decodes as UTF-8; parseStreamWithCharset takes another charset name.
        return parseStreamWithCharset(inputStream, "UTF-8");
    }

    public Document parseStreamWithCharset(
            InputStream inputStream,
            String charSet
    ) throws XmlPullParserException, ParserConfigurationException, IOException {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(inputStream, charSet);
        return buildDocument(parser);
    }

    public void loadAsync(String xmlUrl, LoadListener listener) {
        // THREAD_POOL_EXECUTOR lets several loads run in parallel instead of queuing on
        // AsyncTask's default serial executor.
        new AsyncLoadTask(this, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlUrl);
    }

    /**
     * Rebuilds pull-parser events as a DOM tree. Events other than START_TAG, END_TAG and TEXT are
     * ignored.
     */
    public Document buildDocument(XmlPullParser parser) throws ParserConfigurationException, IOException, XmlPullParserException {
        // An empty Document is the root, and currentNode tracks the node whose children are being
        // read.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Node currentNode = document;
        int ev;
        while ((ev = parser.next()) != XmlPullParser.END_DOCUMENT) {
            Node newNode;
            switch(ev) {
                case XmlPullParser.START_TAG:
                    // With namespace awareness on, getName and getAttributeName return local
                    // names, so prefixes are not kept in the tree.
                    newNode = document.createElement(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        ((Element)newNode).setAttribute(
                                parser.getAttributeName(i),
                                parser.getAttributeValue(i)
                        );
                    }
                    currentNode.appendChild(newNode);
                    currentNode = newNode;
                    break;
                case XmlPullParser.TEXT:
                    // Text that is only whitespace between tags trims to empty and is dropped; any
                    // other text is stored trimmed.
                    String value = parser.getText().trim();
                    if (value.length() > 0) {
                        currentNode.setTextContent(value);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Each closing tag moves back to the parent, so balanced input returns
                    // currentNode to the document by END_DOCUMENT.
                    currentNode = currentNode.getParentNode();
                    break;
            }
        }
        // Merges adjacent text nodes and applies DOM normalisation to the whole tree before it is
        // returned.
        document.normalizeDocument();
        return document;
    }
}
