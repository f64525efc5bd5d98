/*
 * Loads a private key, its certificate and chain from a PKCS#11 token through a SunPKCS11
 * provider, and keeps them in one object together with the provider and key store. b() reads the
 * provider configuration file and takes the native library path from it with a regular expression.
 * It may append a chosen slot number, then configures the provider, opens its key store and fills
 * the alias, key, certificate, chain and thumbprint fields. c() probes the key and re-runs b()
 * once on failure; g() logs out and drops the provider. Many library calls go through static
 * helpers that link a call site on first use via bootstrap and cache it in Linkage.cells.
 */
package es.zensavia.transport.a;

import es.zensavia.transport.util.h;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigInteger;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.centerinform.transporter.pki.jni.PKCS11JNI;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Only checkKey is synchronized. b(), the setters and g() write the shared fields without a lock.
 * Because reinitialize calls b() from inside checkKey, a re-initialisation holds the monitor while
 * b() rebuilds the provider, key store and key fields.
 */
public class b {

    private static final Logger LOG = LoggerFactory.getLogger(b.class);

    /**
     * b() reads whatever file this names at the moment it runs, so a(File) has to be called before
     * b() for a different configuration to take effect; the default name comes from f$e.L.
     */
    private File configFile = new File(f$e.L(""));
    private KeyStore keyStore;
    /**
     * Built at construction time through passwordChars, whose call site is typed (Object)Object,
     * so the result is cast to char[] here; a failed cast would surface from the constructor.
     */
    private char[] storePassword = (char[]) passwordChars(f$e.L(""));
    /**
     * Starts as the very same array object as storePassword. a(char[]) and b(char[]) replace the
     * two references independently, so after either setter the store and key passwords can differ.
     */
    private char[] keyPassword = storePassword;
    /**
     * Null makes b() choose an alias through selectAlias. Once chosen, or once set with a(String),
     * it is reused on every later run of b(), including re-initialisation from checkKey.
     */
    private String alias = null;
    /**
     * Replaced on each run of b() that reaches the key step; handed out by e().
     */
    private PrivateKey privateKey;
    /**
     * Null before the first b(); b() reads that null to tell its first run from a
     * re-initialisation when choosing the log level for the certificate.
     */
    private X509Certificate certificate;
    /**
     * Computed only while null, so a second run of b() keeps the value derived from the first
     * certificate.
     */
    private String thumbprint;
    /**
     * d() returns this array reference itself.
     */
    private X509Certificate[] certificateChain;
    /**
     * Set to the configured SunPKCS11 instance in b() and set back to null by g(); g() skips the
     * logout when it is null.
     */
    private Provider provider;
    /**
     * When true, every run of b() hands a freshly built one-element KeyManager array to
     * applyKeyManagers.
     */
    private boolean applyKeyManagers = true;

    /**
     * Taken from capture group 1 of the configuration pattern; it stays null, or keeps its
     * previous value, when the pattern finds nothing. findSlot and countSlots throw on null, while
     * releaseToken only logs and returns.
     */
    private String libraryPath;
    /**
     * When null, countSlots and releaseToken use the PKCS11JNI constructors without a slot name;
     * otherwise the name is passed as the first argument.
     */
    private String slotName;
    /**
     * When true, b() chooses a slot and appends it to the configuration text, and g() runs
     * releaseToken on Windows.
     */
    public static boolean a = true;
    /**
     * Chooses findSlot over countSlots in b(), and the openPkcs11Session branch over the PKCS11JNI
     * branch in releaseToken.
     */
    public static boolean b_2 = true;
    public static boolean c_2 = true;
    /**
     * Raw map rebuilt from scratch at the start of each b(). Its keys and values come from the
     * (long)Long helpers, so a lookup hits only when the cell-16 helper yields a Long equal to one
     * of them.
     */
    private Map slotMap;

    /**
     * Instances come from a() or from the package-private b(byte) constructor.
     */
    private b() {
    }

    /**
     * Returns what the cell-2 call site yields; its target type is ()b, and the linked CallSite is
     * cached, so only the first call pays for running bootstrap.
     */
    public static b a() {
        return sharedInstance();
    }

    /**
     * Runs the whole set-up in order: slot map, configuration text, optional slot choice,
     * provider, key store, alias, key, certificate, chain, key managers, thumbprint.
     * GeneralSecurityException and IOException are wrapped in IllegalStateException. Runtime
     * exceptions, such as the IllegalArgumentException for a missing certificate or the
     * IllegalStateException from findSlot, pass through unwrapped. Fields set before a failure
     * keep their new values.
     */
    public final void b() {
        LOG.debug(f$e.L(""));
        // slot ids reported by the token mapped to the slot index used in the provider configuration
        slotMap = new HashMap<>();
        // Keys 131071, 196607 and 262143 map to 0, 1 and 2, and key 6 maps to 0 as well, so 131071
        // and 6 both lead to slot 0.
        slotMap.put(boxSlotKey1(131071L), boxSlotValue1(0L));
        slotMap.put(boxSlotKey2(196607L), boxSlotValue2(1L));
        slotMap.put(boxSlotKey3(262143L), boxSlotValue3(2L));
        slotMap.put(boxSlotKey4(6L), boxSlotValue4(0L));
        try {
            // The result only feeds the debug log line that follows.
            String path = filePath(configFile);
            LOG.debug(f$e.L(""),
                    path);
            // FileUtils.readFileToString without a charset decodes with the platform default
            // encoding. A missing or unreadable file raises IOException, which the catch below
            // wraps.
            String config = FileUtils.readFileToString(configFile);
            LOG.trace(config);
            // Only the first match is examined, and only its group 1 is kept. A configuration
            // without a match still continues to the provider step with whatever libraryPath held
            // before.
            Matcher m = matcherFor(compilePattern(f$e.L("")), config);
            if (findMatch(m)) {
                // The captured text becomes libraryPath, which findSlot, countSlots and
                // releaseToken load later.
                libraryPath = groupOf(m, 1);
                LOG.debug(f$e.L(""),
                        libraryPath);
            } else {
                LOG.warn(f$e.L(""));
            }
            // When a is false, the file text is used unchanged and no slot is chosen.
            String effectiveConfig = config;
            if (a) {
                // countSlots returns an int, widened to long here; findSlot returns -1 when no
                // token model matches.
                long selectedSlot = b_2 ? findSlot() : countSlots();
                // The lookup runs before the sign test, so for a negative slot its result is
                // fetched but ignored.
                Long remapped = (Long) slotMap.get(boxSlot(selectedSlot));
                // Trace: findSlot gives -1, so the slot becomes 0 without remapping. A slot whose
                // key hits the entry stored for 196607 becomes the value built from 1. A slot such
                // as 5 with no entry is appended as 5.
                if (selectedSlot < 0L) {
                    selectedSlot = 0L;
                } else if (remapped != null) {
                    LOG.debug(f$e.L(""),
                            boxSlotForLog(selectedSlot), remapped);
                    selectedSlot = unboxSlot(remapped);
                }
                // The slot number goes after a text from f$e.L on a builder seeded with the file
                // text, and the builder's result becomes the configuration string.
                effectiveConfig = builderToString(appendSlot(appendText(new StringBuilder(config),
                        f$e.L("")),
                        selectedSlot));
            }
            LOG.debug(f$e.L(""),
                    effectiveConfig);
            ByteArrayInputStream in = new ByteArrayInputStream((byte[]) bytesOf(effectiveConfig));
            // SunPKCS11.configure treats an argument starting with -- as inline configuration text
            // rather than a file name, so the possibly slot-extended text is used directly; the
            // configured provider it returns is cast back here.
            SunPKCS11 sunPkcs11 = (SunPKCS11) new SunPKCS11().configure("--" + effectiveConfig);
            // The provider is passed to the cell-23 call site before it is stored in the field;
            // the int that call returns is discarded.
            registerProvider(sunPkcs11);
            provider = sunPkcs11;
            // The key store type comes from f$e.L; newKeyStore may throw GeneralSecurityException,
            // which is caught below.
            keyStore = newKeyStore(f$e.L(""));
            // Loaded with a null stream and storePassword, so the current store password decides
            // the load; a failure here arrives as IOException or GeneralSecurityException and ends
            // up wrapped.
            loadKeyStore(keyStore, null, storePassword);
            List aliases = listAliases();
            // An alias is chosen only when none is set and the store lists at least one. With no
            // aliases and no preset alias, alias stays null and the key lookup below runs with
            // null.
            if (alias == null && aliases.size() > 0) {
                alias = selectAlias(aliases);
            }
            LOG.debug(f$e.L(""),
                    alias);
            // Uses keyPassword, not storePassword. A key of another type would fail the cast with
            // a ClassCastException that the catch below does not take.
            privateKey = (PrivateKey) keyFromStore(keyStore, alias, keyPassword);
            // Read before the certificate is replaced: true only when no earlier run stored a
            // certificate.
            boolean firstRun = certificate == null;
            certificate = (X509Certificate) certificateFromStore(keyStore, alias);
            // This exception is not one of the caught types, so callers see the
            // IllegalArgumentException itself; privateKey has already been replaced by then.
            if (certificate == null) {
                throw new IllegalArgumentException(f$e.L(""));
            }
            // Logs the certificate serial number in base 16.
            LOG.info(f$e.L(""),
                    toRadix(serialOf(certificate), 16));
            // The full certificate goes to info only on the first run; re-initialisations log it
            // at debug.
            if (firstRun) {
                LOG.info(f$e.L(""),
                        certificate);
            } else {
                LOG.debug(f$e.L(""),
                        certificate);
            }
            // Cast to X509Certificate[]; d() hands out this array.
            certificateChain = (X509Certificate[]) certificateChainOf(keyStore, alias);
            // The single key manager is constructed with this instance; a new array is built on
            // every run.
            KeyManager[] keyManagers = {new a(this)};
            if (applyKeyManagers) {
                applyKeyManagers(keyManagers);
            }
            // Derived from the certificate and a text from f$e.L, only when no thumbprint exists
            // yet.
            if (thumbprint == null) {
                thumbprint = es.zensavia.transport.util.b.a(certificate, f$e.L(""));
            }
            LOG.debug(f$e.L(""));
        } catch (GeneralSecurityException | IOException e) {
            LOG.debug(f$e.L(""));
            throw new IllegalStateException(e);
        }
    }

    /**
     * Probes the key with one re-initialisation allowed. It returns false rather than throwing,
     * except when b() never created a key store.
     */
    public final boolean c() {
        return checkKey(true);
    }

    /**
     * Returns true when the key store yields a non-null key for alias. Any exception in the probe
     * is logged; if allowRetry is true and reinitialize succeeds, the probe runs again with
     * allowRetry false, so c() gets at most one retry. The missing-key-store check sits outside
     * the try and throws straight to the caller.
     */
    private synchronized boolean checkKey(boolean allowRetry) {
        if (keyStore == null) {
            throw new IllegalStateException(d$c.O(""));
        }

        // keyStatus is the object returned by h.a(). The calls below touch it only when its b()
        // result shows the opposite outcome, so a run of equal results makes no further calls on
        // it.
        h keyStatus = h.a();
        // Built once per call from two texts and passed to keyStatus on either kind of change.
        String source = concatText(d$c.O(""),
                d$c.O(""));

        try {
            LOG.debug(d$c.O(""),
                    alias);

            // keyFromStoreRetry declares no checked exceptions, but Linkage.pass rethrows whatever
            // the target throws, so checked exceptions from the key store still reach the catch
            // below.
            Key key = keyFromStoreRetry(keyStore, alias, keyPassword);

            // A null key counts as a failure and goes through the same catch, including the retry.
            if (key == null) {
                throw new IllegalStateException(d$c.O(""));
            }

            // The result is discarded; any exception thrown here is handled as a failed probe.
            key.getAlgorithm();

            // On success, a(false) and b(source) are called only when keyStatus.b() returns true.
            if (keyStatus.b()) {
                keyStatus.a(false);
                keyStatus.b(source);
            }

            return true;
        } catch (Exception e) {
            LOG.error(d$c.O(""),
                    e);

            // reinitialize runs b() again. The recursive call passes false, so a second failure
            // cannot recurse further. The retry's result becomes this call's result, and the
            // failure calls below are skipped for the first attempt.
            if (allowRetry && reinitialize()) {
                return checkKey(false);
            }

            // On failure, a(true), the exception text and source are passed only when
            // keyStatus.b() returns false.
            if (!keyStatus.b()) {
                keyStatus.a(true);
                keyStatus.a(messageOf(e));
                keyStatus.b(source);
            }

            return false;
        }
    }

    /**
     * Returns true only when b() completes, after reinitStep has run with a text from f$e.L. Any
     * RuntimeException, including the IllegalStateException that wraps checked failures of b(), is
     * logged and turns into false. g() is not called first, so b() configures a new provider while
     * the old fields still hold their values.
     */
    private boolean reinitialize() {
        try {
            reinitStep(f$e.L(""));
            b();
            return true;
        } catch (RuntimeException e) {
            LOG.error(f$e.L(""),
                    e);
            return false;
        }
    }

    /**
     * Null until a run of b() reaches the chain step; callers get the stored array itself.
     */
    public final X509Certificate[] d() {
        return certificateChain;
    }

    /**
     * Null until a run of b() reaches the key step.
     */
    public final PrivateKey e() {
        return privateKey;
    }

    /**
     * Takes effect on the next b(); keyPassword is not changed by this call even if it still
     * shares the old array.
     */
    public final void a(char[] storePassword) {
        this.storePassword = storePassword;
    }

    /**
     * Used by b() for the key entry and by checkKey for every probe.
     */
    public final void b(char[] keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * Copies the key store aliases into a list in enumeration order; an empty store gives an empty
     * list.
     */
    private List listAliases() {
        Enumeration namesEnum = aliasesOf(keyStore);
        List names = new ArrayList<>();
        while (namesEnum.hasMoreElements()) {
            names.add((String) namesEnum.nextElement());
        }
        return names;
    }

    public final String f() {
        return alias;
    }

    /**
     * Picks one alias. Aliases and their certificates go to util.b.b as parallel arrays, index i
     * of one matching index i of the other. The String array it returns is taken as aliases, their
     * certificates are fetched again in that order, and util.b.a picks the result from these new
     * arrays. A null pick throws IllegalStateException, which b() does not wrap.
     */
    private String selectAlias(List certNames) {
        // An empty list stops here, before any zero-length arrays are built.
        if (certNames.isEmpty()) {
            throw new IllegalStateException(f$e.L(""));
        }

        X509Certificate[] certChain = new X509Certificate[certNames.size()];
        String[] aliases = new String[certNames.size()];
        for (int i = 0; i < certNames.size(); i++) {
            String name = (String) certNames.get(i);
            aliases[i] = name;
            // Checked exceptions raised by this call's target are rethrown unchanged and, if they
            // are of a type b() catches, get wrapped there.
            certChain[i] = (X509Certificate) certificateOfName(keyStore, name);
        }

        // The returned array may differ in length and order from the input, so the arrays below
        // are sized from it.
        String[] ordered = es.zensavia.transport.util.b.b(aliases, certChain);
        X509Certificate[] certificates = new X509Certificate[ordered.length];
        for (int i = 0; i < ordered.length; i++) {
            // Certificates are looked up again by alias instead of reusing certChain, because the
            // order may have changed.
            certificates[i] = (X509Certificate) certificateOfAlias(keyStore, ordered[i]);
        }

        String preferredAlias = es.zensavia.transport.util.b.a(ordered, certificates);
        // A null result means no alias was picked.
        if (preferredAlias == null) {
            throw new IllegalStateException(f$e.L(""));
        }

        return preferredAlias;
    }

    /**
     * Set before b() to force an alias; b() then skips selectAlias.
     */
    public final void a(String alias) {
        this.alias = alias;
    }

    /**
     * Read on the next b().
     */
    public final void a(File configFile) {
        this.configFile = configFile;
    }

    /**
     * Read by countSlots and releaseToken when they construct PKCS11JNI.
     */
    public final void b(String slotName) {
        this.slotName = slotName;
    }

    /**
     * Tears down in order: logout, provider removal and field reset. Then, in a finally block,
     * releaseToken runs when a is true on Windows, so the release still happens if removal throws.
     * A LoginException from logout is logged at info and does not stop the removal.
     */
    public final void g() {
        try {
            try {
                // SunPKCS11 extends AuthProvider, so the stored provider passes this cast; a null
                // provider casts to null and the logout is skipped.
                AuthProvider authProvider = (AuthProvider) provider;
                if (authProvider != null) {
                    logoutProvider(authProvider);
                }
            } catch (LoginException e) {
                LOG.info(d$c.O(""),
                        e);
            }
            // The name given for removal comes from d$c.O, not from the stored instance.
            removeProvider(d$c.O(""));
            // Clearing the field makes a second g() skip the logout.
            provider = null;
        } finally {
            if (a && SystemUtils.IS_OS_WINDOWS) {
                releaseToken();
            }
        }
    }

    /**
     * Returns the id of the first slot with a present token whose model contains a text from
     * d$c.O. It returns 0 without loading the library when the normalised path equals another such
     * text, and -1 when no slot matches. libraryPath must already be set by b(); any failure while
     * talking to the library becomes IllegalStateException.
     */
    private long findSlot() {
        LOG.debug(d$c.O(""));

        if (libraryPath == null) {
            throw new IllegalStateException(d$c.O(""));
        }

        // This early return skips the native library entirely; the comparison runs on the
        // normalised form of libraryPath.
        if (sameText(normalize(libraryPath),
                d$c.O(""))) {
            LOG.debug(d$c.O(""));
            return 0L;
        }

        try {
            String functionList = d$c.O("");
            // The library is opened with the function-list name from d$c.O, null init arguments
            // and false as the last flag.
            PKCS11 pkcs11 = openPkcs11(libraryPath, functionList, null, false);
            // true is passed as the tokenPresent argument; the Object result is cast to long[].
            long[] slots = (long[]) slotList(pkcs11, true);

            for (long slotId : slots) {
                // Token info is read once per slot; its model char array is turned into a String.
                String slotModel = stringOf(tokenInfo(pkcs11, slotId).model);

                LOG.info(d$c.O(""),
                        boxSlotId(slotId), slotModel);

                // Empty models are skipped. Slots are checked in list order, so with two matching
                // slots the first listed one wins: slots [2, 5] where only 5 matches return 5.
                if (!StringUtils.isEmpty(slotModel) && containsText(slotModel,
                        d$c.O(""))) {
                    return slotId;
                }
            }

            // -1 tells b() that nothing matched; b() then uses slot 0.
            return -1L;
        } catch (Exception e) {
            throw new IllegalStateException(d$c.O(""),
                    e);
        }
    }

    /**
     * Returns the int produced by slotCount for a PKCS11JNI built on libraryPath, with slotName
     * and 1L when a slot name is set. libraryPath must be set; any exception becomes
     * IllegalStateException.
     */
    private int countSlots() {
        LOG.debug(f$e.L(""));

        if (libraryPath == null) {
            throw new IllegalStateException(f$e.L(""));
        }

        try {
            PKCS11JNI jni = slotName == null
                    ? new PKCS11JNI(libraryPath)
                    : new PKCS11JNI(slotName, libraryPath,
                            1L);

            return slotCount(jni,
                    f$e.L(""));
        } catch (Exception e) {
            throw new IllegalStateException(f$e.L(""),
                    e);
        }
    }

    /**
     * Never throws: a null libraryPath or any exception is only logged, so g() completes even when
     * the library cannot be reached.
     */
    private void releaseToken() {
        LOG.info(d$c.O(""));

        if (libraryPath == null) {
            LOG.error(d$c.O(""));
            return;
        }

        try {
            if (b_2) {
                LOG.info(d$c.O(""));

                // With b_2 true, a PKCS11 instance is opened with null function list and init
                // arguments and true as the flag, then passed with null to releasePkcs11.
                releasePkcs11(
                        openPkcs11Session(libraryPath,
                                null, null, true),
                        null);
            } else {
                LOG.info(d$c.O(""));

                // Without b_2, a PKCS11JNI is built with 0L as its last argument, where countSlots
                // uses 1L, and passed to closeJni.
                PKCS11JNI jni = slotName == null
                        ? new PKCS11JNI(libraryPath,
                                0L)
                        : new PKCS11JNI(slotName, libraryPath, 0L);

                closeJni(jni);
            }

            LOG.info(d$c.O(""));
        } catch (Exception e) {
            LOG.error(d$c.O(""),
                    e);
        }
    }

    /**
     * Package-private route to the private constructor; the byte argument is ignored.
     */
    b(byte unused) {
        this();
    }

    // Bootstrap for the call sites below: decodes owner class, member name and descriptor with the site key.
    private static Object bootstrap(Object lookup, Object key, Object type, Object descriptor) {
        // The loop body runs once. attempted is set first, so a caught exception ends the loop
        // through continue and leads to BootstrapMethodError; success returns a ConstantCallSite
        // from inside.
        boolean attempted = false;
        while (!attempted) {
            MethodHandle handle;
            try {
                attempted = true;
                // Four running 32-bit states, all starting at zero and never reset between blocks,
                // so each block's keystream depends on every earlier block.
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] keyWords = new int[4];
                char[] keyChars;
                // The key may arrive as char[] or String; a failed cast in the first branch
                // selects the String path.
                try {
                    keyChars = (char[]) key;
                } catch (Exception e) {
                    keyChars = ((String) key).toCharArray();
                }
                // Eight key chars are packed into four ints, the odd char in the high half: chars
                // 0x0001 and 0x0002 give keyWords[0] = 0x00020001. A key shorter than eight chars
                // throws ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] data;
                // A char[] descriptor is decoded in place and so changed for the caller; a String
                // is copied by toCharArray first.
                try {
                    data = (char[]) descriptor;
                } catch (Exception e) {
                    data = ((String) descriptor).toCharArray();
                }
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // At every eighth index (0, 8, 16 ...), the states advance by 48 rounds that
                    // mix in keyWords, cycled by round % 4, plus the round number; int overflow
                    // wraps as Java int arithmetic does.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Within a block of eight, positions 0 and 4 XOR with bits 16-31 of state0, 1
                    // and 5 with the low 16 bits of state1, 2 and 6 with bits 16-31 of state2, and
                    // 3 and 7 with the low 16 bits of state3. The char cast keeps only the low 16
                    // bits of each result.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (state0 >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (state1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (state2 >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (state3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (state0 >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (state1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (state2 >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (state3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: data[0] selects the lookup kind, data[1] is the owner class name
                // length, and the name starts at index 2. Example: data[1] = 4 puts the class name
                // at 2-5 and the member name length at data[6]. If that length is 3, the member
                // name sits at 7-9 and the method descriptor runs from 4 + 3 + 3 = 10 to the end.
                // Class.forName uses b's class loader.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle resolved;
                // The character 0xB8 selects findStatic. Every other value selects findVirtual,
                // whose handle takes the receiver as its first parameter.
                switch (data[0]) {
                    case '\u00b8':
                        resolved = ((MethodHandles.Lookup) lookup)
                                .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), b.class.getClassLoader()));
                        break;
                    default:
                        resolved = ((MethodHandles.Lookup) lookup)
                                .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), b.class.getClassLoader()));
                        break;
                }
                // asType adapts the exact target to the type the call site asked for, for example
                // Object parameters; an impossible adaptation throws and ends in
                // BootstrapMethodError.
                handle = resolved.asType((MethodType) type);
            } catch (Exception e) {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        // Reached only after a failure inside the try.
        throw new BootstrapMethodError();
    }

    /**
     * Pattern shared by every helper below. Fetch this method's cell; on first use, link by
     * calling bootstrap through Linkage.site with a lookup, a name, the expected MethodType and a
     * descriptor. Store either the CallSite or the LinkageError with keep, then invokeExact the
     * target. A stored error is rethrown on every call, so a link failure lasts for the life of
     * the class. Cell 0, type (Object)Object.
     */
    private static Object passwordChars(Object value) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to equal the target type exactly: here an
            // Object argument and an uncast Object result give (Object)Object. Changing a
            // parameter's declared type or the result cast breaks this with
            // WrongMethodTypeException at run time.
            return ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap itself. A ReflectiveOperationException is turned into
     * the matching LinkageError by Linkage.failure and stored, so it is rethrown on each use.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(b.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Four Object parameters and an Object result, matching bootstrap's declaration; findStatic
     * fails if the two differ.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * MethodType equality compares return and parameter types, so building a fresh instance per
     * call still passes the check in Linkage.site.
     */
    private static MethodType objectToObject() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2, type ()b; the instance returned is whatever the linked target produces on each call.
     */
    private static b sharedInstance() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", instanceType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (b) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * No parameters and b as the result, matching the cast in sharedInstance.
     */
    private static MethodType instanceType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(b.class, parameters);
    }

    /**
     * Cell 3, type (long)Long; b() uses its result as the slotMap key for 131071. The primitive
     * long argument and the Long cast make the call exact.
     */
    private static Long boxSlotKey1(long value) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared type for every (long)Long helper; each still owns its own cell and call site.
     */
    private static MethodType longToLong() {
        Class<?>[] parameters = {long.class};
        return MethodType.methodType(Long.class, parameters);
    }

    /**
     * Cell 4; yields the slotMap value stored with the key for 131071.
     */
    private static Long boxSlotValue1(long value) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5, type (long)Long; builds the key for 196607.
     */
    private static Long boxSlotKey2(long value) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; the value paired with 196607.
     */
    private static Long boxSlotValue2(long value) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; the key for 262143.
     */
    private static Long boxSlotKey3(long value) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; the value paired with 262143.
     */
    private static Long boxSlotValue3(long value) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; the key for 6.
     */
    private static Long boxSlotKey4(long value) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; the value for key 6, the second entry built from 0.
     */
    private static Long boxSlotValue4(long value) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11, (Object)String; b() passes configFile and logs the result.
     */
    private static String filePath(Object target) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Reused by the helpers in cells 11, 19, 34 and 42, which differ only in their cells and
     * descriptors.
     */
    private static MethodType objectToString() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 12, (Object)boolean; b() treats true as a match of the configuration pattern and then
     * reads group 1.
     */
    private static boolean findMatch(Object target) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectToBoolean() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 13, (Object,Object)Matcher; the pattern goes first and the configuration text second.
     */
    private static Matcher matcherFor(Object target, Object argument) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToMatcher(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (Matcher) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoToMatcher() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Matcher.class, parameters);
    }

    /**
     * Cell 14, (Object)Pattern; receives the pattern text from f$e.L, and its result feeds
     * matcherFor.
     */
    private static Pattern compilePattern(Object value) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPattern(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (Pattern) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectToPattern() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Pattern.class, parameters);
    }

    /**
     * Cell 15, (Object,int)String; b() passes the matcher and 1 and stores the result in
     * libraryPath.
     */
    private static String groupOf(Object target, int index) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToString(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target, index);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectIntToString() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 16, (long)Long; its result is the slotMap lookup key, so a remap happens only when it
     * equals one of the keys from cells 3, 5, 7 and 9.
     */
    private static Long boxSlot(long value) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17; its result only goes into a debug log call.
     */
    private static Long boxSlotForLog(long value) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18, (Object)long; turns the value found in slotMap into the new slot number.
     */
    private static long unboxSlot(Object value) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * A primitive long result, so the (long) cast in unboxSlot keeps invokeExact exact.
     */
    private static MethodType objectToLong() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(long.class, parameters);
    }

    /**
     * Cell 19; b() passes the finished builder and takes the result as effectiveConfig.
     */
    private static String builderToString(Object target) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 20, (Object,long)StringBuilder; receives the builder and the selected slot.
     */
    private static StringBuilder appendSlot(Object target, long value) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectLongToBuilder(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectLongToBuilder() {
        Class<?>[] parameters = {Object.class, long.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 21, (Object,Object)StringBuilder; receives the builder seeded with the file text and a
     * text from f$e.L.
     */
    private static StringBuilder appendText(Object target, Object text) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, text);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoToBuilder() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 22, (Object)Object; b() casts its result to byte[].
     */
    private static Object bytesOf(Object target) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 23, (Object)int; receives the configured provider.
     */
    private static int registerProvider(Object provider) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(provider);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectToInt() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 24, (Object)KeyStore. It declares GeneralSecurityException so that b()'s catch
     * compiles, while Linkage.pass rethrows whatever the target raises.
     */
    private static KeyStore newKeyStore(Object type) throws GeneralSecurityException {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToKeyStore(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (KeyStore) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectToKeyStore() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(KeyStore.class, parameters);
    }

    /**
     * Cell 25, (Object,Object,char[])void. Argument order is store, stream, password, and the
     * statement form of the call matches the void target type.
     */
    private static void loadKeyStore(Object store, Object stream, char[] password)
            throws IOException, GeneralSecurityException {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loadType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(store, stream, password);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType loadType() {
        Class<?>[] parameters = {Object.class, Object.class, char[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 26, (Object,Object,char[])Key, taking store, alias and key password; used by b(), while
     * checkKey uses the separate cell 33.
     */
    private static Key keyFromStore(Object store, Object name, char[] password) throws GeneralSecurityException {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getKeyType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (Key) ((CallSite) linked.get()).getTarget().invokeExact(store, name, password);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getKeyType() {
        Class<?>[] parameters = {Object.class, Object.class, char[].class};
        return MethodType.methodType(Key.class, parameters);
    }

    /**
     * Cell 27, (Object,Object)Certificate, taking store and alias; b() treats a null result as a
     * missing certificate.
     */
    private static Certificate certificateFromStore(Object store, Object name) throws GeneralSecurityException {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToCertificate(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (Certificate) ((CallSite) linked.get()).getTarget().invokeExact(store, name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoToCertificate() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Certificate.class, parameters);
    }

    /**
     * Cell 28, (Object,int)String; b() passes the serial and 16.
     */
    private static String toRadix(Object number, int radix) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToString(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(number, radix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 29, (Object)BigInteger; receives the certificate.
     */
    private static BigInteger serialOf(Object certificate) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBigInteger(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (BigInteger) ((CallSite) linked.get()).getTarget().invokeExact(certificate);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectToBigInteger() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(BigInteger.class, parameters);
    }

    /**
     * Cell 30, (Object,Object)Object; b() casts the result to X509Certificate[].
     */
    private static Object certificateChainOf(Object store, Object name) throws GeneralSecurityException {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(store, name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoToObject() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 31, (KeyManager[])void. It is the only helper whose parameter is not Object or a
     * primitive, so the argument's static type must stay KeyManager[].
     */
    private static void applyKeyManagers(KeyManager[] keyManagers) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyManagersToVoid(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(keyManagers);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType keyManagersToVoid() {
        Class<?>[] parameters = {KeyManager[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 32, (Object,Object)String; checkKey joins two texts into source.
     */
    private static String concatText(Object first, Object second) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToString(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoToString() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 33, the same type as cell 26 but its own call site. It has no throws clause, yet target
     * exceptions still pass through unchanged.
     */
    private static Key keyFromStoreRetry(Object store, Object name, char[] password) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getKeyType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (Key) ((CallSite) linked.get()).getTarget().invokeExact(store, name, password);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 34; checkKey passes the caught exception and hands the resulting text to keyStatus.
     */
    private static String messageOf(Object error) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                        ""),
                        null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(34, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(error);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 35, (Object)void; run by reinitialize before b().
     */
    private static void reinitStep(Object value) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Void result: callers invoke these helpers as statements, which gives the exact void type.
     */
    private static MethodType objectToVoid() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 36, (Object)Enumeration; listAliases walks the result.
     */
    private static Enumeration aliasesOf(Object store) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToEnumeration(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (Enumeration) ((CallSite) linked.get()).getTarget().invokeExact(store);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectToEnumeration() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Enumeration.class, parameters);
    }

    /**
     * Cell 37, (Object,Object)Certificate; selectAlias uses it for the original alias order.
     */
    private static Certificate certificateOfName(Object store, Object name) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToCertificate(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (Certificate) ((CallSite) linked.get()).getTarget().invokeExact(store, name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 38, the same type as 37, used for the reordered aliases.
     */
    private static Certificate certificateOfAlias(Object store, Object name) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToCertificate(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (Certificate) ((CallSite) linked.get()).getTarget().invokeExact(store, name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 39, (Object)void; declares LoginException so that g() can catch it.
     */
    private static void logoutProvider(Object provider) throws LoginException {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(provider);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 40, (Object)void; g() passes a provider name.
     */
    private static void removeProvider(Object name) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 41, (Object,Object)boolean; findSlot compares the normalised library path with a text.
     */
    private static boolean sameText(Object first, Object second) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBoolean(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoToBoolean() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 42, (Object)String; receives libraryPath in findSlot.
     */
    private static String normalize(Object text) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 43, (Object,boolean)Object; the boolean goes to the target as given, and findSlot casts
     * the result to long[].
     */
    private static Object slotList(Object pkcs11, boolean tokenPresent) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanToObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(pkcs11, tokenPresent);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectBooleanToObject() {
        Class<?>[] parameters = {Object.class, boolean.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 44, (Object,Object,Object,boolean)PKCS11; used by findSlot.
     */
    private static PKCS11 openPkcs11(Object library, Object functionList, Object initArgs, boolean flag) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", openType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            return (PKCS11) ((CallSite) linked.get()).getTarget().invokeExact(library, functionList, initArgs, flag);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Also the type of cell 51, so both open helpers take the same four arguments.
     */
    private static MethodType openType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, boolean.class};
        return MethodType.methodType(PKCS11.class, parameters);
    }

    /**
     * Cell 45, (char[])String; findSlot passes the token model field.
     */
    private static String stringOf(char[] chars) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charsToString(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(chars);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType charsToString() {
        Class<?>[] parameters = {char[].class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 46, (Object,long)CK_TOKEN_INFO; the slot id stays a primitive long to keep the call
     * exact.
     */
    private static CK_TOKEN_INFO tokenInfo(Object pkcs11, long slotId) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", tokenInfoType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            return (CK_TOKEN_INFO) ((CallSite) linked.get()).getTarget().invokeExact(pkcs11, slotId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType tokenInfoType() {
        Class<?>[] parameters = {Object.class, long.class};
        return MethodType.methodType(CK_TOKEN_INFO.class, parameters);
    }

    /**
     * Cell 47; the slot id for the info log line in findSlot.
     */
    private static Long boxSlotId(long value) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLong(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 48, (Object,Object)boolean, taking the text first and the searched part second.
     */
    private static boolean containsText(Object text, Object part) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBoolean(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text, part);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 49, (Object,Object)int; countSlots passes the PKCS11JNI and a text from f$e.L.
     */
    private static int slotCount(Object jni, Object name) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToInt(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(jni, name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoToInt() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 50, (Object,Object)void; releaseToken passes the opened PKCS11 and null.
     */
    private static void releasePkcs11(Object pkcs11, Object argument) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToVoid(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(pkcs11, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoToVoid() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 51; releaseToken opens with a null function list, null init arguments and true.
     */
    private static PKCS11 openPkcs11Session(Object library, Object functionList, Object initArgs, boolean flag) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", openType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        try {
            return (PKCS11) ((CallSite) linked.get()).getTarget().invokeExact(library, functionList, initArgs, flag);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 52, the last cell, (Object)void; receives the PKCS11JNI in releaseToken.
     */
    private static void closeJni(Object jni) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(jni);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Per-cell cache of linkage results. Each holds either a value, a call site or handle, or the
     * LinkageError raised while producing it, and is never replaced once stored.
     */
    private static final class Linkage {
        /**
         * 53 cells, indexes 0 to 52, one per helper above. A new helper needs an unused index, and
         * past 52 a larger array; two helpers on one index would share a call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(53);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and the cell is read back. Threads racing
         * to link the same cell therefore all use the first stored result, even if several of them
         * ran bootstrap.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error, the same object each time, instead of returning a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle with lookup, name, type and descriptor, so arguments[2] is
         * the requested MethodType. The result must be a CallSite whose target type equals it.
         * Errors pass through as they are; any other Throwable becomes BootstrapMethodError, a
         * LinkageError the helpers then store.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is MethodHandles.Lookup,
         * else BootstrapMethodError. The bootstrap result is passed through an identity handle for
         * the class in arguments[2], which checks it against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Prefers an existing LinkageError cause. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, and anything
         * else to IncompatibleClassChangeError. Later checks overwrite the default, and the cause
         * set is the original's cause or the original itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable, checked or not, without wrapping: the unchecked cast to T is
         * erased, so the compiler sees no checked exception. It never returns; the
         * RuntimeException return type lets callers write throw Linkage.pass(...) so their methods
         * still compile.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
