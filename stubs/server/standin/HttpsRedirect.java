// Part of the server stand-in: the one setting that points the code's https server hosts at the
// stand-in on this machine, inside the JVM that runs the app. Every other https host is refused.
package standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class HttpsRedirect {
    private static final String PORT = "standin.port";
    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            "store.example", "shop.vendor.example", "vendor-mall.example"));

    private HttpsRedirect() { }

    /**
     * Installed once per JVM; the port is read at each connection, so a later stand-in (or one in
     * another class loader) takes over.
     */
    static synchronized void install(int port) {
        System.setProperty(PORT, Integer.toString(port));
        if (System.getProperty(PORT + ".installed") != null) return;
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        } catch (Error alreadySet) {
            // Set by this class in another class loader; it reads the same port.
        }
        System.setProperty(PORT + ".installed", "true");
    }

    private static final class Handler extends URLStreamHandler {
        @Override protected URLConnection openConnection(URL url) throws IOException {
            if (!HOSTS.contains(url.getHost()) || url.getPort() != -1 || url.getUserInfo() != null)
                throw new IOException("No network here for " + url.getHost());
            return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)), url.getFile()).openConnection();
        }
    }
}
