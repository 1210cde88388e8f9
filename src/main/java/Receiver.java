/**
 * Receiver of documents loaded by InternetConnection
 */
public interface Receiver { 
    /**
     * Called when document is loaded
     * @param url URL of this document
     * @param data document content
     * @param len document length
     */
    void received(String url, byte[] data, int len);

    /**
     * Called if connection failed
     */
    void failure(String url);
}
