package standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The setting that points the SDK's servers at the stand-in: a URL handler, installed once per
 * JVM, that sends every http and https request for a non-loopback host to the stand-in server
 * whose port the system property standin.port holds, as plain http to "/<host><path>?<query>". The URLs
 * in the code stay as they are. Needs the JVM flag
 * --add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED (set in the pom).
 */
public final class LocalHosts {

    private static boolean installed;

    private LocalHosts() {
    }

    public static synchronized void install() {
        if (installed || Boolean.getBoolean("standin.installed")) {
            return;
        }
        final URLStreamHandler direct = newDefaultHttpHandler();
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol)
                ? new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return new URL(null, local(u), direct).openConnection();
                    }
                } : null);
        installed = true;
        System.setProperty("standin.installed", "true");
    }

    static String local(URL u) {
        String host = u.getHost();
        if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
            return "http://" + u.getAuthority() + u.getFile();
        }
        return "http://127.0.0.1:" + System.getProperty("standin.port") + "/" + host + u.getFile();
    }

    private static URLStreamHandler newDefaultHttpHandler() {
        try {
            return (URLStreamHandler) Class.forName("sun.net.www.protocol.http.Handler")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
