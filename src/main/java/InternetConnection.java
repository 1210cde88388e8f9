import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * This class establish connection with server and returns to the client document content
 */
public class InternetConnection extends Thread { 
    String  url;    
    Receiver receiver;
    
    /**
     * Starting capacity of the growing buffer used when the content length is unknown.
     */
    static final int INIT_BUF_SIZE = 1024;
    /**
     * Once doubling would reach this size, the buffer grows by this many bytes instead of
     * doubling.
     */
    static final int BUF_SIZE_EXTENT = 16384;
    
    public void run() { 
        HttpConnection hc = null;
		InputStream is = null;
        try { 
            try { 
                hc = (HttpConnection)Connector.open(url); 
                hc.setRequestMethod(HttpConnection.GET); 
                hc.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
                is = hc.openInputStream(); 
                hc.getType();
                int len = (int)hc.getLength();                
                byte data[]; 
                // Connections of this exact class take a separate read path that keeps 4 spare
                // bytes beyond the data and stops on a single byte read of 0xFF.
                if ("com.mot.cldc.io.j2me.http.Protocol".equals(hc.getClass().getName())) { 
                    if (len >= 0) { 
                        data = new byte[len + 4];
                        // Loops until exactly len bytes are in; a negative read means the stream
                        // ended early. The return still runs the finally block, so the stream and
                        // connection are closed.
                        for (int rc, off = 0; off < len; off += rc) { 
                            rc = is.read(data, off, len - off); 
                            if (rc < 0) { 
                                receiver.failure(url); 
                                return;
                            }
                        }
                    } else { 
                        data = new byte[INIT_BUF_SIZE]; 
                        len = 0;
                        // At most data.length - len - 4 bytes are requested, so 4 bytes stay free
                        // at the end; the loop ends when read returns -1.
                        for (int rc; (rc = is.read(data, len, data.length - len - 4)) >= 0;) { 
                            if (rc == 1 && data[len] == (byte)-1) { 
                                break; // work-around for bug in MOTOROLA
                            }
                            len += rc; 
                            // Example: with 1024 bytes the buffer fills at len 1020 and grows to
                            // 2048; when len + 4 is 8192, doubling would reach 16384, so it grows
                            // to 24576 instead.
                            if (len + 4 == data.length) { 
                                byte newData[] = new byte[(len + 4)*2 < BUF_SIZE_EXTENT ? (len + 4)*2 : (len + 4 + BUF_SIZE_EXTENT)];
                                System.arraycopy(data, 0, newData, 0, len);
                                data = newData;
                            }
                        }
                    } 
                } else { 
                    if (len >= 0) { 
                        data = new byte[len];
                        for (int rc, off = 0; off < len; off += rc) { 
                            rc = is.read(data, off, len - off); 
                            if (rc < 0) { 
                                receiver.failure(url); 
                                return;
                            }
                        }
                    } else { 
                        data = new byte[INIT_BUF_SIZE]; 
                        len = 0;
                        // Unlike the branch above, each read may fill the buffer to its end;
                        // growth is triggered once fewer than 4 bytes remain.
                        for (int rc; (rc = is.read(data, len, data.length - len)) >= 0;) { 
                            len += rc; 
                            // Example: reading 1024 bytes into the initial buffer gives len 1024,
                            // and the buffer grows to (1024 + 4) * 2 = 2056.
                            if (len + 4 >= data.length) { 
                                byte newData[] = new byte[(len + 4)*2 < BUF_SIZE_EXTENT ? (len + 4)*2 : (len + 4 + BUF_SIZE_EXTENT)];
                                System.arraycopy(data, 0, newData, 0, len);
                                data = newData;
                            }
                        }
                    } 
                } 
                // The buffer can be longer than len, so the receiver must use only the first len
                // bytes.
                receiver.received(url, data, len);
            } finally { 
                if (is != null) { 
                    is.close(); 
                } 
                if (hc != null) { 
                    hc.close(); 
                }
            }
        } catch (Exception x) { 
            x.printStackTrace();
            System.out.println("Exception " + x);
            receiver.failure(url); 
        }
    }

    /**
     * Constructor of this thread
     * @param url url of document
     * @param r receiver of this document
     */
    InternetConnection(String url, Receiver r) {
        receiver = r;

        // Both fields are assigned before start(), so run sees them. A URL that already has the
        // prefix is used as given.
        this.url = url.startsWith("http://") ? url : "http://" + url;
        start();
    }
}
