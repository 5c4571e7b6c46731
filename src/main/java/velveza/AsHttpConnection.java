/*
 * Opens one TCP connection to a host and exposes its streams and its closed state. The constructor
 * chooses once between a plain socket and a TLS socket. It connects at once, completes the TLS
 * handshake in the secure case, and sets a 5-second read timeout and 64 KiB buffers. Failures come
 * out as SocketException or IOException carrying only the original message. The enHttps flag set
 * at construction decides which socket field every later method uses, and only that field is ever
 * non-null.
 */
package velveza;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AsHttpConnection 
{
    /**
     * Read timeout in milliseconds. A blocked read fails with SocketTimeoutException after 5
     * seconds.
     */
    static final int TIMEOUT = 5000;
    /**
     * 65536 bytes, passed to the OS as a size hint for both the send and the receive buffer.
     */
    static final int BUFFER_LEN = 65536;
    private Socket socketObj = null;
    private SSLSocket sslSocketObj = null;
    private boolean enHttps = false;
    static boolean debug = false;
        
    /**
     * Builds a fresh TLS SSLContext on each call and returns its socket factory. Returns null if
     * creating or initialising the context throws.
     */
    private static SSLSocketFactory disableCertificateValidation()
    {
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager()
	{
            public X509Certificate[] getAcceptedIssuers(){return new X509Certificate[0];}
            public void checkClientTrusted(X509Certificate[] certs, String authType){}
            public void checkServerTrusted(X509Certificate[] certs, String authType){}
            
	}};

        HostnameVerifier allHostsValid = new HostnameVerifier() 
        {
            public boolean verify(String hostname, SSLSession session) { return true; }   
        };
        
	// Build a socket factory using the all-trusting trust manager
	try
        {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            return sc.getSocketFactory();
	} catch (Exception e) {
		return null;
	}
    }
    
    private Socket createSocket(String strHostName, int port)throws IOException
    {
        try  
        {
            return new Socket(strHostName, port);
        }
        catch(SocketException se){
            // SocketException is caught before its superclass IOException so that its type is
            // kept. Only the message is carried over, not the cause or the stack trace.
            throw new SocketException(se.getMessage());
        } 
        catch (IOException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    private SSLSocket createSSLSocket(String strHostName, int port)throws IOException
    {
        try 
        {
            SSLSocketFactory factory =  disableCertificateValidation();
            return (SSLSocket) factory.createSocket(strHostName, port);
        }
        catch(SocketException se){
            throw new SocketException(se.getMessage());
        } 
        catch (IOException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    AsHttpConnection(String strHost, int port, boolean useHttps)throws SocketException, IOException
    {
        try
        {
            this.enHttps = useHttps;
            
            if(enHttps)
            {
                sslSocketObj = createSSLSocket(strHost, port);
                // An explicit handshake makes TLS failures surface from the constructor instead of
                // at the first read or write.
                sslSocketObj.startHandshake();
                sslSocketObj.setSoTimeout(TIMEOUT);
                sslSocketObj.setSendBufferSize(BUFFER_LEN);
                sslSocketObj.setReceiveBufferSize(BUFFER_LEN);
                
                if(debug)
                    System.out.println("Create Https Connection...");
            }
            else
            {
                socketObj = createSocket(strHost, port);
                socketObj.setSoTimeout(TIMEOUT);
                socketObj.setSendBufferSize(BUFFER_LEN);
                socketObj.setReceiveBufferSize(BUFFER_LEN);
                
                if(debug)
                    System.out.println("Create Http Connection...");
            }
        }
        catch(SocketException se){
            throw new SocketException(se.getMessage());
        } 
        catch(IOException e){
            throw new IOException(e.getMessage());
        }    
    }
    
    /**
     * Closes whichever socket is in use and nulls the field, so a second call does nothing. An
     * IOException on close is printed, not thrown.
     */
    public void closeHttpConnection()
    {
        try 
        {
            if(this.enHttps)
            {
                if(sslSocketObj != null)
                {
                    sslSocketObj.close();
                    sslSocketObj = null;
                }
            }
            else
            {
                if(socketObj != null)
                {
                    socketObj.close();
                    socketObj = null;
                }
            }
            if(debug)
                System.out.println("Connection Close");
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when the socket cannot supply a stream, so callers must check for null.
     */
    public InputStream getInputStream()
    {
        InputStream in  = null;
        
        try 
        {
            if(enHttps)
            {
                in = sslSocketObj.getInputStream();
            }
            else
            {
                in = socketObj.getInputStream();
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return in;
    }
    
    public OutputStream getOutputStream()
    {
        OutputStream out = null;
        
        try 
        {
        
            if(enHttps)
            {
                out = sslSocketObj.getOutputStream();
            }
            else
            {
                out = socketObj.getOutputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return out;
    }
    
    /**
     * True when the socket is closed or its output side is shut down; shutting down only the input
     * side does not count. It must not be called after closeHttpConnection, which nulls the field
     * it reads.
     */
    public boolean isConnectionShutdown()
    {
        boolean shutDown = false;
        
        if(enHttps)
        {
            shutDown = (sslSocketObj.isClosed() || 
                        sslSocketObj.isOutputShutdown());
        }
        else
        {
            shutDown = (socketObj.isClosed() || 
                        socketObj.isOutputShutdown());
        }
        
        return shutDown;
    }
}
