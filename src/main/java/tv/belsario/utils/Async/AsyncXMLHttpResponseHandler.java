package tv.belsario.utils.Async;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler that streams the response into a SAX handler instead of keeping the bytes; results are
 * read from mParser after onSuccess.
 */
public abstract class AsyncXMLHttpResponseHandler<T extends DefaultHandler> implements IAsyncHttpResponseHandler {

    public T mParser;

    public AsyncXMLHttpResponseHandler(T parser) {
        mParser = parser;
    }

    public abstract void onSuccess(int statusCode, Header[] responseHeaders);

    /**
     * Executed to handle a failed HTTP response
     * @param responseHeaders - the headers sent in the HTTP response, if any
     * @param error - the cause of the failure
     */
    public abstract void onFailure(int statusCode, Header[] responseHeaders, Throwable error);

    /**
     * @see IAsyncHttpResponseHandler#sendSuccessMessage(int, Header[], byte[])
     */
    @Override
    public void sendSuccessMessage(int statusCode, Header[] responseHeaders, byte[] responseBody) {
        // The body argument is always null here because processResponseBody returns null.
        onSuccess(statusCode, responseHeaders);
    }

    /**
     * @see IAsyncHttpResponseHandler#sendFailureMessage(int, Header[], byte[], Throwable)
     */
    @Override
    public void sendFailureMessage(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
        onFailure(statusCode, responseHeaders, error);
    }

    /**
     * @see IAsyncHttpResponseHandler#processResponseBody(InputStream, int)
     */
    @Override
    public byte[] processResponseBody(InputStream input, int bufferSize) throws IOException {

        // With no stream the parser is never run, and onSuccess can still be called with mParser
        // untouched.
        if (input != null) {

            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Handlers match elements by their local name, which SAX reports only when
                // namespace-aware (a JVM's default parser is not).
                factory.setNamespaceAware(true);
                // Turns off external entity resolution where the parser supports it; a parser that
                // rejects these features is used as it is.
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // the parser does not support these features
                }
                SAXParser parser = factory.newSAXParser();
                // The SAX handler may throw SAXParserSuccessInterruptionException to stop early
                // once it has what it needs.
                parser.parse(input, mParser);
            } catch(SAXParserSuccessInterruptionException e) {
                /**
                 * this is to just halt the parsing after something meaningful has been done.
                 */
            } catch(Exception e) {
                // Any other parse or setup error becomes an IOException so it reaches onFailure.
                throw new IOException("SAX XML parser exception", e);
            } finally {
                input.close();
            }
        }
        // Nothing is buffered; parsed data lives in mParser.
        return null;
    }

    /**
     * This class is exclusively used as a way to interrupt the SAXParser once something
     * meaningful has been done (for example we found out information during header parsing), so
     * there is no need to continue with parsing
     */
    public static class SAXParserSuccessInterruptionException extends SAXException {
    }
}
