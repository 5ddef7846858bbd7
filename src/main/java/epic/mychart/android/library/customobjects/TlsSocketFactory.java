/*
 * Provides one shared SSLSocketFactory, built lazily from the platform default SSLContext. It
 * hands every socket creation to that context's factory, then removes SSLv3 from the enabled
 * protocols of any SSLSocket it returns. Cipher suite queries pass straight through. getInstance
 * is synchronized, so concurrent first calls build only one instance. If the default context
 * cannot be obtained, it returns null and tries again on the next call.
 */
package epic.mychart.android.library.customobjects;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class wraps the default SSLSocketFactory and disables the disallowed protocols
 * on every socket it creates.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Only SSLv3 is removed; every other protocol the socket enables by default stays enabled.
     */
    private static final List<String> DISALLOWED_PROTOCOLS = Arrays.asList("SSLv3");

    /**
     * Each call fetches its delegate factory from this context afresh.
     */
    private final SSLContext sslContext;

    private static TlsSocketFactory instance = null;

    public static synchronized TlsSocketFactory getInstance() {
        if (instance == null) {
            try {
                instance = new TlsSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                // Can't do anything anyway
            }
        }

        return instance;
    }

    /**
     * Creates a new TlsSocketFactory based on the defaults of the JRE
     */
    private TlsSocketFactory() throws NoSuchAlgorithmException {
        sslContext = SSLContext.getDefault();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Every overload follows the same steps: create through the delegate, then restrict
        // protocols before returning, so a returned SSLSocket never has SSLv3 enabled.
        Socket socket = sslContext.getSocketFactory().createSocket(host, port);
        restrictIfSsl(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
        restrictIfSsl(socket);
        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s, passing autoClose straight to the delegate.
        Socket socket = sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        restrictIfSsl(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = sslContext.getSocketFactory().createSocket(host, port);
        restrictIfSsl(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
        restrictIfSsl(socket);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }

    private void restrictIfSsl(Socket socket) {
        // Plain sockets are returned unchanged; only SSLSocket instances carry protocols to
        // restrict.
        if (socket instanceof SSLSocket) {
            restrictProtocols((SSLSocket) socket);
        }
    }

    private void restrictProtocols(SSLSocket socket) {
        // The allowed list starts from the enabled protocols, not the supported ones, so protocols
        // that were disabled by default stay off.
        HashSet<String> availableProtocols = new HashSet<>(Arrays.asList(socket.getEnabledProtocols()));
        // For example, enabled {TLSv1.2, TLSv1.3, SSLv3} becomes {TLSv1.2, TLSv1.3}. If SSLv3 was
        // the only enabled protocol, an empty array is set. Set order is arbitrary.
        removeDisallowed(availableProtocols);
        String[] protocols = new String[availableProtocols.size()];
        availableProtocols.toArray(protocols);
        socket.setEnabledProtocols(protocols);
    }

    private void removeDisallowed(HashSet<String> protocols) {
        protocols.removeAll(DISALLOWED_PROTOCOLS);
    }
}
