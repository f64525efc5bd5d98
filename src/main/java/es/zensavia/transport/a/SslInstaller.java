/*
 * Builds an SSL setup from a key store loaded from a class resource and installs it as a
 * process-wide default, with an optional hostname verifier. The public install method does this
 * through private helpers. Each helper reaches its target through a call site that is made once,
 * on first use, by the private bootstrap method and then kept in one slot of the shared
 * Linkage.cells array. A failed link is kept in its slot as well, so later calls fail the same
 * way. Checked exceptions from the targets come back out through Linkage.pass, so install can
 * catch them under their own types.
 */
package es.zensavia.transport.a;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslInstaller {
    
    private static final Logger LOG = LoggerFactory.getLogger(SslInstaller.class);
    /**
     * Read once per install call; when false, install leaves the default hostname verifier
     * unchanged.
     */
    public static boolean installVerifier = true;
    private static boolean initialized = false;
    public static boolean useCustomSocketFactory = false;
    
    /**
     * Set only after the store has been loaded, so a failed install leaves the previous value
     * (null before any success) in place.
     */
    private static KeyStore keyStore;
    
    /**
     * Runs these steps in order: get a context, create a store of the type from getKeyStoreType,
     * load it from a resource with a char array, init a trust manager factory with that store,
     * init the context with the given key managers and the factory's trust managers, then install
     * the socket factory, the verifier and the context as defaults. The keyManager array goes to
     * initSslContext as given.
     */
    public static void install(KeyManager[] keyManager) {
        try {
            LOG.debug(d$c.O(""));     
            SSLContext sslContext = getSslContext(d$c.O(""));
            LOG.debug(d$c.O(""));
            LOG.debug(d$c.O(""));     

            // get trust store.
            KeyStore keyStore = loadKeyStore(getKeyStoreType());
            // The password result is cast to char[]; any other result type throws
            // ClassCastException, which the catch below does not wrap.
            loadStore(keyStore, openResource(SslInstaller.class, d$c.O("")), (char[]) getPassword(d$c.O("")));

            // The local store shadows the field and is only published once loadStore has returned.
            SslInstaller.keyStore = keyStore;
            
            LOG.debug(d$c.O(""));

            // create trust manager factory and initialize it.
            TrustManagerFactory tmf = getTrustManagerFactory(getTrustManagerAlgorithm());
            initTrustManagerFactory(tmf, keyStore);
            // The fourth argument, a null, is passed as given to the linked target.
            initSslContext(sslContext, keyManager, (TrustManager[]) getTrustManagers(tmf), null);
            LOG.debug(d$c.O(""));
            SSLSocketFactory sslSocketFactory = getSocketFactory(sslContext);
            setDefaultSocketFactory(sslSocketFactory);
            // The verifier is installed before the context. With installVerifier false, the socket
            // factory and context are still replaced.
            if(installVerifier) {
                setDefaultHostnameVerifier(new f());
            }
            setDefaultSslContext(sslContext);
            LOG.debug(d$c.O(""));
        } catch (NoSuchAlgorithmException
                | KeyStoreException
                | KeyManagementException
                | CertificateException
                | IOException ex) {
            LOG.debug(d$c.O(""));
            // Only the five listed checked types are wrapped, with the original as cause. Runtime
            // exceptions and errors, including a cached LinkageError, pass through unchanged.
            throw new IllegalStateException(ex);
        }
    }
    
    /**
     * Returns null until an install call has loaded its store.
     */
    public static KeyStore getKeyStore() {
        return keyStore;
    }
    
    static InputStream openResource(Class<?> c, String s) throws IOException {
        // The wrapper class d receives the stream from openStream, and the caller owns the result
        // and must close it.
        return new vve.mpt.d(openStream(c, s));
    }
    
    // Decodes an encoded owner/name/descriptor and resolves it to a constant call site.
    private static Object bootstrap(Object l, Object p0, Object p1, Object p2) {
        // The outer loop runs once. It either breaks after a handle is found or leaves through the
        // BootstrapMethodError below.
        MethodHandle handle = null;
        char[] pd = null;
        for(;;) {
            try {
                int c0 = 0, c1 = 0, c2 = 0, c3 = 0;
                int[] key = new int[4];
                char[] chars;
                for(;;) {
                    try {
                        // Both text arguments may be a char[] or a String. The failed cast raises
                        // ClassCastException, and the fallback then converts the String.
                        chars = (char[])p0;
                        break;
                    } catch(Exception ex) {
                        chars = ((String)p0).toCharArray();
                        break;
                    }
                }
                // Each key word packs two chars, the odd index high and the even index low. For
                // example chars[0]=0x0041 and chars[1]=0x0002 give 0x00020041, so p0 needs at
                // least eight chars.
                key[0] = chars[1] << 16 | chars[0];
                key[1] = chars[3] << 16 | chars[2];
                key[2] = chars[5] << 16 | chars[4];
                key[3] = chars[7] << 16 | chars[6];
                for(;;) {
                    try {
                        // When p2 is a char[], pd is that same array and is XORed in place, so the
                        // caller's array is changed.
                        pd = (char[])p2;
                        break;
                    } catch(Exception ex) {
                        pd = ((String)p2).toCharArray();
                        break;
                    }
                }
                int len = pd.length;
                for(int i = 0; i < len; i++) {
                    // At the start of each eight-char block the four state words go through 48
                    // more mixing rounds. The state is never reset, so each block depends on all
                    // the blocks before it.
                    if((i % 8) == 0) {
                        for(int x = 0; x <= 47; x++) {
                            c1 = c1 + (c0 + ((c0 << 6) ^ (c0 >> 8)) + (key[(x) % 4] + x));
                            c0 = c0 + (c1 + ((c1 << 6) ^ (c1 >> 8)) + (key[(x) % 4] + x));
                            c3 = c3 + (c2 + ((c2 << 6) ^ (c2 >> 8)) + (key[(x) % 4] + x));
                            c2 = c2 + (c3 + ((c3 << 6) ^ (c3 >> 8)) + (key[(x) % 4] + x));
                        }
                    }
                    // Positions 0 and 4 take the high half of c0, 1 and 5 the low half of c1, 2
                    // and 6 the high half of c2, and 3 and 7 the low half of c3. The second half
                    // of a block therefore reuses the first half's values.
                    switch(i % 8) {
                        case 0:
                            pd[i] ^= (char)(c0 >> 16);
                            break;
                        case 1:
                            pd[i] ^= (char)(c1);
                            break;
                        case 2:
                            pd[i] ^= (char)(c2 >> 16);
                            break;
                        case 3:
                            pd[i] ^= (char)(c3);
                            break;
                        case 4:
                            pd[i] ^= (char)(c0 >> 16);
                            break;
                        case 5:
                            pd[i] ^= (char)(c1);
                            break;
                        case 6:
                            pd[i] ^= (char)(c2 >> 16);
                            break;
                        case 7:
                            pd[i] ^= (char)(c3);
                            break;
                    }
                }
                // Layout of the result: pd[0] is the lookup kind, and pd[1]=n is the class-name
                // length, with the name at 2..n+1. Then pd[n+2]=m is the method-name length, with
                // the name at n+3, and the descriptor runs from n+m+3 to the end. With n=5 and
                // m=3, the name length sits at pd[7], the method name at 8..10 and the descriptor
                // from 11.
                Class clazz = Class.forName(new String(pd, 2, (int)pd[1]));
                // Only the value 0xb8 selects a static lookup; any other kind value falls to a
                // virtual lookup on the resolved class.
                switch (pd[0]) {
                    case (char) 0xb8: {
                        handle = ((MethodHandles.Lookup)l).findStatic(
                            clazz,
                            new String(pd, pd[1] + 3, pd[pd[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(
                                    pd, pd[1] + pd[pd[1] + 2]+3,
                                    pd.length - (pd[1]+pd[pd[1]+2]+3)),
                                SslInstaller.class.getClassLoader()));
                        break;
                    }
                    default: {
                        handle = ((MethodHandles.Lookup)l).findVirtual(
                            clazz,
                            new String(pd, pd[1] + 3, pd[pd[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(
                                    pd, pd[1] + pd[pd[1] + 2]+3,
                                    pd.length - (pd[1]+pd[pd[1]+2]+3)),
                                SslInstaller.class.getClassLoader()));
                        break;
                    }
                }
                // Adapts the found handle to the requested call-site type p1.
                // Linkage.createCallSite later checks that the target type equals it exactly.
                handle = handle.asType((MethodType)p1);
                break;
            } catch (Exception ex) {
                // Any failure in parsing, class loading, lookup or adaptation becomes a
                // BootstrapMethodError with no cause attached.
                throw new BootstrapMethodError();
            }
        }
        return new ConstantCallSite(handle); 
    }

    private static SSLContext getSslContext(Object p0) throws NoSuchAlgorithmException {
        // Slot 0 is empty until the first call. The same lazy pattern, with its own slot from 2 to
        // 15, is used by each accessor below.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // A link failure is stored too, so every later call rethrows the same LinkageError
                // without retrying.
                linkage = Linkage.keep(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", sslContextType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static call types to match the call-site type exactly. The
            // Object parameter and the SSLContext cast give (Object)SSLContext, which is what
            // sslContextType builds.
            return (SSLContext)((CallSite)linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable e) {
            // Linkage.pass rethrows the original throwable unwrapped, so NoSuchAlgorithmException
            // reaches install as itself.
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 1 holds the handle to bootstrap. It is looked up once and shared by every accessor that
     * creates a call site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(SslInstaller.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are mapped to LinkageError form before being cached, so a
                // slot only ever stores an Error.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Must match the bootstrap signature of four Object parameters and an Object result, or
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class[] { Object.class, Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType sslContextType() {
        Class<?>[] args = new Class[] { Object.class };
        return MethodType.methodType(SSLContext.class, args);
    }

    private static KeyStore loadKeyStore(Object p0) throws KeyStoreException {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", keyStoreType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            // The cast to KeyStore together with the Object argument forms the exact signature
            // (Object)KeyStore.
            return (KeyStore)((CallSite)linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType keyStoreType() {
        Class<?>[] args = new Class[] { Object.class };
        return MethodType.methodType(KeyStore.class, args);
    }

    private static String getKeyStoreType() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Shared by getKeyStoreType and getTrustManagerAlgorithm, which use different slots, so each
     * gets its own call site.
     */
    private static MethodType noArgStringType() {
        Class<?>[] args = new Class[] { };
        return MethodType.methodType(String.class, args);
    }

    private static void loadStore(Object p0, Object p1, char[] p2)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", loadStoreType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType loadStoreType() {
        // The third parameter stays char[] rather than Object because loadStore passes a char[]
        // argument to invokeExact.
        Class<?>[] args = new Class[] { Object.class, Object.class, char[].class };
        return MethodType.methodType(void.class, args);
    }

    private static Object getPassword(Object p0) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectReturnType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // No cast is applied, so the exact invocation type keeps an Object result, matching
            // objectReturnType.
            return ((CallSite)linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Shared by getPassword and getTrustManagers, whose callers cast the Object result themselves.
     */
    private static MethodType objectReturnType() {
        Class<?>[] args = new Class[] { Object.class };
        return MethodType.methodType(Object.class, args);
    }

    private static void initTrustManagerFactory(Object p0, Object p1) throws KeyStoreException {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", initFactoryType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType initFactoryType() {
        Class<?>[] args = new Class[] { Object.class, Object.class };
        return MethodType.methodType(void.class, args);
    }

    private static TrustManagerFactory getTrustManagerFactory(Object p0) throws NoSuchAlgorithmException {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", trustManagerFactoryType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            return (TrustManagerFactory)((CallSite)linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType trustManagerFactoryType() {
        Class<?>[] args = new Class[] { Object.class };
        return MethodType.methodType(TrustManagerFactory.class, args);
    }

    private static String getTrustManagerAlgorithm() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void initSslContext(Object p0, KeyManager[] p1, TrustManager[] p2, Object p3)
            throws KeyManagementException {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", initSslContextType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(9, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(p0, p1, p2, p3);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType initSslContextType() {
        Class<?>[] args = new Class[] { Object.class, KeyManager[].class, TrustManager[].class, Object.class };
        return MethodType.methodType(void.class, args);
    }

    private static Object getTrustManagers(Object p0) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectReturnType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(10, null, e);
            }
        }
        try {
            return ((CallSite)linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void setDefaultSocketFactory(Object p0) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(11, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Shared by three setters with no result, in slots 11, 13 and 14.
     */
    private static MethodType voidObjectType() {
        Class<?>[] args = new Class[] { Object.class };
        return MethodType.methodType(void.class, args);
    }

    private static SSLSocketFactory getSocketFactory(Object p0) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", socketFactoryType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(12, null, e);
            }
        }
        try {
            return (SSLSocketFactory)((CallSite)linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType socketFactoryType() {
        Class<?>[] args = new Class[] { Object.class };
        return MethodType.methodType(SSLSocketFactory.class, args);
    }

    private static void setDefaultHostnameVerifier(Object p0) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(13, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void setDefaultSslContext(Object p0) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(14, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static InputStream openStream(Object p0, Object p1) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", openStreamType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(15, null, e);
            }
        }
        try {
            return (InputStream)((CallSite)linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType openStreamType() {
        Class<?>[] args = new Class[] { Object.class, Object.class };
        return MethodType.methodType(InputStream.class, args);
    }

    /**
     * Holds either a linked value or a LinkageError for one slot. The static cells array has
     * sixteen slots, one per linked item, and slots 0 to 15 are all in use.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(16);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            // Only the first value stored in a slot is kept. A thread that loses the race drops
            // its own result and returns the winner's, so all callers share one linkage.
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown on every get, including the same error instance
                // each time.
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type, descriptor). The result must be a CallSite
         * whose target type equals args[2], the expected MethodType.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... args) {
            try {
                final Object ret = bootstrap.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite)ret).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup. The identity handle of
                // the class in args[2] then casts or unboxes the bootstrap result to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>)args[2]);
                return identity.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Follows the JVM's linkage mapping: an existing LinkageError cause is returned as is.
            // Otherwise the error is IllegalAccessError, NoSuchMethodError or NoSuchFieldError by
            // exception type, with IncompatibleClassChangeError for any other case.
            if(e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError re = new IncompatibleClassChangeError(
                e.getMessage());
            if(e instanceof IllegalAccessException) {
                re = new IllegalAccessError(e.getMessage());
            }
            if(e instanceof NoSuchMethodException) {
                re = new NoSuchMethodError(
                    e.getMessage());
            }
            if(e instanceof NoSuchFieldException) {
                re = new NoSuchFieldError(
                    e.getMessage());
            }
            // The cause is the original exception's cause when it has one, and otherwise the
            // exception itself.
            re.initCause(e.getCause() == null ? e : e.getCause());
            return re;
        }

        /**
         * Throws any throwable without wrapping. T is inferred as RuntimeException at the call
         * sites, so checked exceptions need no declaration. The return type lets callers write
         * throw Linkage.pass(e), though it never returns.
         */
        static <T extends Throwable> RuntimeException pass(
            Throwable e) throws T {
            throw (T)e;
        }
    }
}
