// Stand-in for the URL handler of the bundled native libraries: it opens the resource URL that it wraps
// with the JDK's own handler, undecoded.
package vve.mpt;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL(url.toExternalForm()).openConnection();
    }
}
