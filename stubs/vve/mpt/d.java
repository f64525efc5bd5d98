// Stand-in for the stream wrapper around a bundled resource: it hands the bytes on undecoded.
package vve.mpt;

import java.io.FilterInputStream;
import java.io.InputStream;

public class d extends FilterInputStream {

    public d(InputStream in) {
        super(in);
    }
}
