package es.zensavia.transport.util;

/**
 * Status of the token key for the whole process: whether a failure is being reported, its message and its source.
 */
public final class h {

    private static final h INSTANCE = new h();

    private volatile boolean failing;
    private volatile String message;
    private volatile String source;

    private h() {
    }

    public static h a() {
        return INSTANCE;
    }

    public boolean b() {
        return failing;
    }

    public void a(boolean failing) {
        this.failing = failing;
    }

    public void a(String message) {
        this.message = message;
    }

    public void b(String source) {
        this.source = source;
    }
}
