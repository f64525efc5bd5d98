/*
 * Copies bundled native library resources into a folder per subdirectory name under a base
 * directory, registers the chosen library path in a static path array of ClassLoader, and may
 * write a config file built from a formatted template. Callers must set the base directory through
 * a(File) before a(); a(String) presets home, which a() may overwrite before it writes the config.
 * Each helper in this class is a static wrapper that owns one slot of Linkage.cells: on first use
 * it links a ConstantCallSite through bootstrap, caches the site or its LinkageError, then invokes
 * the site's target with its own arguments. The static fields prefix, enabled and useClassPath are
 * shared by every instance, and the constructor may change prefix for all of them.
 */
package es.zensavia.transport.a;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vve.mpt.Handler;

/**
 * Extraccion de bibliotecas nativas
 *
 */
public class d {

    /**
     * One logger for the class; the constructor and a() log the detected OS and each path at debug
     * level, and a() logs at error level before wrapping IOException and
     * ReflectiveOperationException.
     */
    private static final Logger log = LoggerFactory.getLogger(d.class);

    /**
     * Child name used by a() to build the file read into home when b.c_2 is false. Because it is
     * static and the constructor may reassign it, building one instance while b.a is true changes
     * it for every later a() call in any instance.
     */
    private static String prefix = f$e.L("");

    /**
     * Passed, boxed through boxFlag, as the second format argument of the config text; nothing in
     * this class changes it.
     */
    private static boolean enabled = true;

    /**
     * Library names copied into each subdirectory; a() iterates it once per subdirectory, so with
     * an empty list only the folders are made and no resource is looked up.
     */
    private final List<String> libraryNames = new ArrayList<>();

    /**
     * One folder is created under the library directory for each of these names, in array order,
     * and the same name is the middle part of each resource path looked up for that folder.
     */
    private String[] subDirs = {f$e.L(""),
            f$e.L(""), f$e.L(""),
            f$e.L("")};

    /**
     * Root of all output. a() throws IllegalStateException while it is null, so a(File) must run
     * first; b() also builds on it.
     */
    private File baseDir = null;

    /**
     * Computed once in the constructor through decodeTag; a() treats null the same way as a value
     * accepted by matchesOs when it chooses the library file name.
     */
    private final String osName;

    /**
     * First format argument of the config text. a(String) can set it, but when a() writes the
     * config and b.c_2 is false it is replaced by the value read from the entry file.
     */
    private String home;

    /**
     * Static switch checked by a(); while true, loadedPath is added to the ClassLoader path array.
     * Nothing in this class sets it to false.
     */
    private static boolean useClassPath = true;

    /**
     * Absolute path of the chosen library file, set by a() just before addToClassPath receives it.
     */
    private String loadedPath;

    /**
     * Snapshot of SystemUtils.IS_OS_LINUX taken in the constructor; while true, a() creates the
     * subdirectory folders and logs one line per folder instead of copying resources.
     */
    private final boolean isLinux;

    /**
     * Computed once per instance through decodeLabel from two fixed arguments; a() logs it and
     * tests it with containsLabel, sameLabel and matchesLabel to decide whether the config file is
     * written.
     */
    private final String label = decodeLabel(f$e.L(""),
            f$e.L(""));

    /**
     * Fills osName before the first debug line so that line logs the computed value next to the OS
     * values SystemUtils reports.
     */
    public d() {
        osName = decodeTag(f$e.L(""));
        log.debug(f$e.L(""), osName);
        log.debug(f$e.L(""), SystemUtils.OS_NAME);
        // boxWindows and boxLinux box the SystemUtils flags so they can be passed as parameters of
        // the logger's placeholder methods.
        log.debug(f$e.L(""), boxWindows(SystemUtils.IS_OS_WINDOWS));
        log.debug(f$e.L(""), boxLinux(SystemUtils.IS_OS_LINUX));
        // Captured here so the copy loop in a() tests the same value for every subdirectory of
        // this instance.
        isLinux = SystemUtils.IS_OS_LINUX;
        // Assigns a static field from an instance constructor, so the new prefix stays in effect
        // for all instances once any one of them has been built while b.a is true.
        if (b.a)
            prefix = f$e.L("");
    }

    /**
     * Instala las bibliotecas
     */
    public final void a() {
        // The outer catch rethrows any Throwable unchanged through rethrow, so checked exceptions
        // thrown by the linked helpers reach the caller without a throws clause; the inner catch
        // only logs and wraps IOException and ReflectiveOperationException.
        try {
            if (baseDir == null) {
                // Precondition: a(File) must have run; the check comes before any file is touched,
                // so a missing base directory leaves the disk unchanged.
                throw new IllegalStateException(d$c.O(""));
            }
            try {
                // libDir is the common parent of the subdirectory folders, the chosen library file
                // and the config file, so all later paths in this method hang from it.
                final File libDir = new File(baseDir, d$c.O(""));
                // libDir goes to the cell-5 helper before any child path is used; its boolean
                // result is not read.
                makeDirs(libDir);
                // Steps per subdirectory: make sure its folder exists, then, unless isLinux, copy
                // every listed library resource into it.
                for (String platform : subDirs) {
                    final File platformDir = new File(libDir, platform);
                    // createNew only runs when exists returns false, so a second a() call on an
                    // existing tree leaves the folders as they are.
                    if (!exists(platformDir))
                        createNew(platformDir);
                    if (isLinux) {
                        log.info(d$c.O(""));
                    } else {
                        for (String library : libraryNames) {
                            // The resource path is built left to right from a fixed head, the
                            // platform name, a fixed middle and the library name; for platform P
                            // and library L it is head + P + mid + L.
                            final String resourcePath = finishPath(appendSeg(appendMid(appendHead(new StringBuilder(d$c.O("")), platform), d$c.O("")), library));
                            // findUrl returns null when the class cannot find the resource; that
                            // library is then skipped with a debug line and the loop moves on
                            // instead of failing.
                            final URL url = findUrl(d.class, resourcePath);
                            if (url == null) {
                                log.debug(d$c.O(""), resourcePath);
                                continue;
                            }
                            // The copy keeps the library name inside the platform folder;
                            // FileUtils.copyURLToFile overwrites an existing file and creates
                            // missing parent folders.
                            final File target = new File(platformDir, library);
                            log.debug(d$c.O(""),
                                    library, platformDir);
                            FileUtils.copyURLToFile(url, target);
                            // The link step needs all three conditions: isLinux, the copied target
                            // is a regular file according to the cell-12 helper, and the library
                            // name ends with a fixed suffix.
                            if (isLinux && isRegularFile(target) && endsWithText(library, d$c.O(""))) {
                                final Path targetPath = toPath(target);
                                // The link name is the part of the library name before the first
                                // occurrence of a fixed separator, followed by a fixed tail;
                                // StringUtils.substringBefore returns the whole name when the
                                // separator is absent, so a name without it keeps its full text
                                // before the tail.
                                final String linkName = finishName(appendLead(appendTail(new StringBuilder(), StringUtils.substringBefore(library, d$c.O(""))), d$c.O("")));
                                final Path link = toPathStrict(new File(platformDir, linkName));
                                log.debug(describe(appendPrefix(new StringBuilder(d$c.O("")), link)));
                                // link goes to the cell-21 helper before linkPath, which receives
                                // the link path, the copied target path and an empty attribute
                                // array, in that order.
                                prepare(link);
                                linkPath(link, targetPath, new FileAttribute[0]);
                            }
                        }
                    }
                }
                // Library name choice: osName non-null and not accepted by matchesOs picks the
                // first fixed name; osName null or accepted picks the second.
                log.debug(d$c.O(""), osName);
                String libraryName;
                if (osName != null && !matchesOs(osName, d$c.O(""))) {
                    libraryName = d$c.O("");
                } else {
                    libraryName = d$c.O("");
                }
                // On Linux the chosen name is appended to an empty builder, followed by a fixed
                // suffix, and the result goes through trimName; this tests SystemUtils.IS_OS_LINUX
                // directly, which holds the same value as isLinux.
                if (SystemUtils.IS_OS_LINUX) {
                    libraryName = trimName(appendOsSuffix(appendBase(new StringBuilder(), libraryName), d$c.O("")));
                }
                final File libraryFile = new File(libDir, libraryName);
                // The absolute form is stored so the path registered with the ClassLoader does not
                // depend on the working directory.
                loadedPath = absolutePath(libraryFile);

                log.debug(d$c.O(""), loadedPath);

                // addToClassPath returns early when the path is already in the array, so repeated
                // a() calls add it at most once.
                if (useClassPath)
                    addToClassPath(loadedPath);

                // The config file sits in libDir beside the library file; whether it already
                // exists feeds the write decision below.
                final File configFile = new File(libDir, d$c.O(""));

                log.debug(toLogText(appendLogHead(new StringBuilder(d$c.O("")), label)));

                // The else branch writes the config when containsLabel is true, or when the config
                // file is missing and sameLabel is true. Example: containsLabel false with an
                // existing config file skips writing, and only matchesLabel can add a debug line.
                if (!containsLabel(d$c.O(""), label) && (existsFile(configFile) || !sameLabel(d$c.O(""), label))) {
                    if (matchesLabel(d$c.O(""), label)) {
                        log.debug(d$c.O(""));
                    }
                } else {
                    // Template text whose two placeholders receive home and the boxed enabled flag
                    // in formatText.
                    String text = d$c.O("");
                    // libraryFile is used here as a parent directory: home is read from its child
                    // named by the static prefix.
                    if (!b.c_2) {
                        final File entry = new File(libraryFile, prefix);
                        home = readName(entry);
                    }
                    // On Linux a second entry under libraryFile is read with readAltName and
                    // replaces the value read just before.
                    if (SystemUtils.IS_OS_LINUX) {
                        if (!b.c_2) {
                            final File entry = new File(libraryFile, d$c.O(""));
                            home = readAltName(entry);
                        }
                    }
                    // Backslashes become forward slashes, e.g. C:\a\b becomes C:/a/b;
                    // StringUtils.replaceChars returns null for a null home.
                    home = StringUtils.replaceChars(home, '\\', '/');
                    // SystemUtils.JAVA_VERSION_INT is the runtime version as an int; when it is at
                    // least 180, home is wrapped between a fixed head and a fixed tail and passed
                    // through normalizeHome.
                    if (SystemUtils.JAVA_VERSION_INT >= 180)
                        home = normalizeHome(appendHome(appendPathSep(new StringBuilder(d$c.O("")), home), d$c.O("")));
                    // Arguments are positional: home first, then enabled boxed by boxFlag.
                    final String content = formatText(text, new Object[]{home, boxFlag(enabled)});
                    log.debug(d$c.O(""), pathText(libraryFile));
                    // FileWriter truncates an existing config file, so a failed write below can
                    // leave it shorter than before.
                    final FileWriter writer = new FileWriter(configFile);
                    // primary keeps the write failure so that a failure while closing is attached
                    // to it as suppressed instead of replacing it.
                    Throwable primary = null;
                    try {
                        try {
                            // The content is turned into bytes through getBytes with a fixed
                            // charset name, and IOUtils.write decodes those bytes with the
                            // encoding named next and writes them to the writer; the cast requires
                            // getBytes to return a byte array.
                            IOUtils.write((byte[]) getBytes(content, d$c.O("")), writer, d$c.O(""));
                        } catch (Throwable writeError) {
                            primary = writeError;
                            throw writeError;
                        }
                    } catch (Throwable writeError) {
                        // The writer is closed before the write error is rethrown; an error while
                        // closing is added to primary through addSuppressedError.
                        if (primary != null) {
                            try {
                                closeWriter(writer);
                            } catch (Throwable closeError) {
                                addSuppressedError(primary, closeError);
                            }
                        } else {
                            closeAfterError(writer);
                        }
                        throw writeError;
                    }
                    // Reached only after a successful write; an error from this close is not
                    // caught here and leaves a() through the catch blocks below.
                    closeOk(writer);
                }
            } catch (IOException | ReflectiveOperationException ex) {
                // Both exception kinds are logged with their stack trace and wrapped, so callers
                // see IllegalStateException with the original as cause.
                log.error(d$c.O(""), ex);
                throw new IllegalStateException(ex);
            }
        } catch (Throwable undeclared) {
            // rethrow never returns; the throw keyword only satisfies the compiler's check that
            // the method cannot fall through.
            throw rethrow(undeclared);
        }
    }

    // Agrega la ruta al arreglo estatico de rutas del ClassLoader si aun no esta
    private static void addToClassPath(String path) throws ReflectiveOperationException {
        // The field is looked up on ClassLoader itself by a fixed name and made accessible before
        // it is read.
        final Field field = findField(ClassLoader.class, d$c.O(""));
        makeAccessible(field, true);
        // The null receiver reads a static field; the cast requires that field to hold a String
        // array.
        final String[] paths = (String[]) readField(field, null);
        // Each entry is compared with equalsText; a match returns before anything is written,
        // which keeps the array free of duplicate copies of the same path.
        for (String s : paths)
            if (equalsText(s, path))
                return;
        // The copy is one slot longer than the original; e.g. 3 entries give a length-4 array
        // whose index 3 receives the path.
        final String[] copyOf = (String[]) copyArray(paths, paths.length + 1);
        copyOf[copyOf.length - 1] = path;
        // A new array is stored instead of changing the old one, so code that already holds the
        // old array keeps the old contents.
        writeField(field, null, copyOf);
    }

    /**
     * Sets the root used by a() and b(); no null check is made here, a() rejects null when it
     * runs.
     */
    public final void a(final File baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Presets home; a() replaces it before writing the config unless b.c_2 is true.
     */
    public final void a(final String home) {
        this.home = home;
    }

    /**
     * Returns a fixed file inside a fixed folder under baseDir without touching the disk; with a
     * null baseDir, java.io.File resolves the folder from its name alone.
     */
    public final File b() {
        final File targetDir = new File(baseDir, d$c.O(""));
        return new File(targetDir, d$c.O(""));
    }

    /**
     * Looks up a resource relative to the given class and wraps its text form in a new URL whose
     * handler is a new vve.mpt.Handler; returns null when the resource is absent, which a() treats
     * as skip.
     */
    static URL findUrl(final Class<?> loaderClass, String path) {
        try {
            // Runs before every lookup, so the system property it manages is in place before the
            // URL is built.
            ensureProperties();
            final URL resource = findResource(loaderClass, path);
            if (resource == null)
                return null;
            // With a null context the spec must be complete: a fixed prefix followed by the text
            // of the found resource URL.
            return new URL(null,
                    urlString(appendProtocol(appendUrl(new StringBuilder(), f$e.L("")), urlText(resource))),
                    new Handler());
        } catch (Throwable undeclared) {
            // Checked exceptions from the lookup or the URL constructor leave through rethrow
            // undeclared.
            throw rethrow(undeclared);
        }
    }

    /**
     * Three cases for one fixed property key: absent, it is set to a fixed value; present but not
     * equal to a fixed value, it is set to a value built from three fixed parts; equal, it is left
     * unchanged.
     */
    private static void ensureProperties() {
        if (getProperty(d$c.O("")) == null)
            setPropertyText(d$c.O(""), d$c.O(""));
        else if (!equalsProperty(readProperty(d$c.O("")), d$c.O("")))
            setPropertyValue(d$c.O(""), buildValue(appendValue(appendValueTwo(appendValueThree(new StringBuilder(), encodeValue(d$c.O(""))),
                    d$c.O("")), d$c.O(""))));
    }

    // Resuelve el destino de cada call site descifrando la descripcion recibida
    private static Object bootstrap(Object lookup, Object seedSource, Object type, Object encoded) {
        // attempt is set to 2 before any work, so an exception that reaches continue ends the loop
        // and falls through to BootstrapMethodError; the body runs once.
        int attempt = 0;
        while (attempt == 0) {
            MethodHandle handle;
            try {
                attempt = 2;
                int b0 = 0;
                int b1 = 0;
                int b2 = 0;
                int b3 = 0;
                // Each seed packs two characters of the seed source, the higher index in the upper
                // 16 bits; e.g. characters 0x0001 and 0x0002 at indexes 0 and 1 give seeds[0] =
                // 0x00020001. At least eight characters are read.
                final int[] seeds = new int[4];
                char[] seedChars;
                int seedTry = 0;
                // The first pass tries the char-array cast; a ClassCastException sets seedTry to 2
                // and continue takes the String branch, so both a char array and a String are
                // accepted.
                while (true) {
                    if (seedTry != 0) {
                        seedChars = ((String) seedSource).toCharArray();
                        break;
                    }
                    try {
                        seedTry = 2;
                        seedChars = (char[]) seedSource;
                    } catch (Exception castError) {
                        continue;
                    }
                    break;
                }
                seeds[0] = (seedChars[1] << 16 | seedChars[0]);
                seeds[1] = (seedChars[3] << 16 | seedChars[2]);
                seeds[2] = (seedChars[5] << 16 | seedChars[4]);
                seeds[3] = (seedChars[7] << 16 | seedChars[6]);
                char[] key;
                int keyTry = 0;
                // Same two-step cast for the encoded argument; a char array is decoded in place,
                // while a String is copied by toCharArray first.
                while (true) {
                    if (keyTry != 0) {
                        key = ((String) encoded).toCharArray();
                        break;
                    }
                    try {
                        keyTry += 2;
                        key = (char[]) encoded;
                    } catch (Exception castError) {
                        continue;
                    }
                    break;
                }
                // Every 8 positions the four state words go through 48 mixing rounds that use the
                // seeds; each character is then XORed with the upper half of b0 or b2, or the
                // lower bits of b1 or b3, chosen by position modulo 8, and the compound assignment
                // keeps the low 16 bits.
                for (int pos = 0, keyLength = key.length; pos < keyLength; pos++) {
                    if (pos % 8 == 0)
                        for (int round = 0; round <= 47; round++) {
                            b1 += (b0) + ((b0 << 6) ^ (b0 >> 8)) + (seeds[round % 4] + round);
                            b0 += (b1) + ((b1 << 6) ^ (b1 >> 8)) + (seeds[round % 4] + round);
                            b3 += (b2) + ((b2 << 6) ^ (b2 >> 8)) + (seeds[round % 4] + round);
                            b2 += (b3) + ((b3 << 6) ^ (b3 >> 8)) + (seeds[round % 4] + round);
                        }
                    switch (pos % 8) {
                        case 0: {
                            key[pos] ^= (b0 >> 16);
                            break;
                        }
                        case 1: {
                            key[pos] ^= (b1);
                            break;
                        }
                        case 2: {
                            key[pos] ^= (b2 >> 16);
                            break;
                        }
                        case 3: {
                            key[pos] ^= (b3);
                            break;
                        }
                        case 4: {
                            key[pos] ^= (b0 >> 16);
                            break;
                        }
                        case 5: {
                            key[pos] ^= (b1);
                            break;
                        }
                        case 6: {
                            key[pos] ^= (b2 >> 16);
                            break;
                        }
                        case 7: {
                            key[pos] ^= (b3);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Decoded layout: key[0] selects the lookup kind, key[1] is the class name length
                // n with the name at indexes 2 to n+1, key[n+2] is the method name length m with
                // the name after it, and the descriptor fills the rest; e.g. n=3 and m=2 put the
                // method name at 6 to 7 and the descriptor from 8.
                final Class<?> clazz = Class.forName(new String(key, 2, key[1]));
                final MethodHandle found;
                // 184 is the JVM opcode for invokestatic and selects findStatic; any other value
                // selects findVirtual.
                switch (key[0]) {
                    case 184: // invokestatic
                        found = ((MethodHandles.Lookup) lookup).findStatic(clazz, new String(key, key[1] + 3, key[key[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(key, key[1] + key[key[1] + 2] + 3, key.length - (key[1] + key[key[1] + 2] + 3)), d.class.getClassLoader()));
                        break;
                    default:
                        found = ((MethodHandles.Lookup) lookup).findVirtual(clazz, new String(key, key[1] + 3, key[key[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(key, key[1] + key[key[1] + 2] + 3, key.length - (key[1] + key[key[1] + 2] + 3)), d.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type; a type that cannot be
                // adapted throws here and ends in BootstrapMethodError.
                handle = found.asType((MethodType) type);
            } catch (Exception resolveError) {
                continue;
            }
            // A ConstantCallSite fixes the target, so each slot resolves its method only once.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }


    /**
     * The unchecked cast to T lets any Throwable, checked or not, leave without a throws clause;
     * the RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0. Each wrapper below follows this pattern: read its slot; if empty, link a call site
     * through Linkage.site, whose second and fourth arguments reach bootstrap as seedSource and
     * encoded; store the site or its LinkageError with keep; then invoke the target.
     */
    private static String decodeLabel(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 0;
        site = tab.get(r);
        if (site == null) {
            try {
                // Linkage.site checks that the linked target's type equals the type passed here,
                // so the type factory and the invokeExact call below must agree exactly.
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToString(), ""), null);
            } catch (LinkageError x) {
                // A failed link is cached as well, so each later call rethrows the same error from
                // get() without linking again.
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            // invokeExact needs the exact (Object, Object)String call type, which the String cast
            // and the Object parameters provide.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            // pass rethrows whatever the target threw, unchanged and undeclared.
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 1 holds the handle to bootstrap that every other slot links with; it is resolved once
     * and shared.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 1;
        site = tab.get(r);
        if (site == null) {
            try {
                // The handle is found by the method name bootstrap and the type from
                // bootstrapType, so renaming bootstrap or changing its parameters breaks every
                // slot.
                site = Linkage.keep(r, MethodHandles.lookup().findStatic(d.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                // Linkage.failure turns the reflective exception into the matching LinkageError
                // before it is cached.
                site = Linkage.keep(r, null, Linkage.failure(x));
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        return ((MethodHandle) site.get());
    }

    private static MethodType bootstrapType() {
        // Four Object parameters returning Object, matching bootstrap's declared signature as
        // findStatic requires.
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class, Object.class});
    }

    private static MethodType twoToString() {
        // Call type for two Object arguments returning String; Linkage.site compares the linked
        // target's type with it.
        return MethodType.methodType(String.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 2, one Object argument returning String; the constructor stores its result in osName.
     */
    private static String decodeTag(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 2;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType objectToString() {
        // Call type for one Object argument returning String.
        return MethodType.methodType(String.class, new Class[]{Object.class});
    }

    /**
     * Slot 3, boxes the Windows flag for the constructor's debug line.
     */
    private static Boolean boxWindows(boolean first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 3;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (Boolean) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType booleanToBoolean() {
        // Call type taking a primitive boolean and returning Boolean.
        return MethodType.methodType(Boolean.class, new Class[]{Boolean.TYPE});
    }

    /**
     * Slot 4, linked with the same type as slot 3 but in its own cell, so each has its own call
     * site.
     */
    private static Boolean boxLinux(boolean first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 4;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (Boolean) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 5, one Object returning boolean; a() passes libDir.
     */
    private static boolean makeDirs(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 5;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType objectToBoolean() {
        // Call type for one Object returning primitive boolean, shared by several slots.
        return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class});
    }

    /**
     * Slot 6; a() passes a platform folder and calls createNew only when this returns false.
     */
    private static boolean exists(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 6;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 7; a() passes a platform folder that slot 6 reported missing and does not read the
     * result.
     */
    private static boolean createNew(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 7;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 8, turns the builder holding the resource path into the String passed to findUrl.
     */
    private static String finishPath(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 8;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 9 receives the builder and the library name and returns the builder the next step uses.
     */
    private static StringBuilder appendSeg(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 9;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Call type for two Objects returning StringBuilder, shared by every append wrapper.
     */
    private static MethodType twoToBuilder() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 10, adds the fixed middle part of the resource path.
     */
    private static StringBuilder appendMid(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 10;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 11, the first append of the resource path, taking the builder made from the fixed head
     * and the platform name.
     */
    private static StringBuilder appendHead(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 11;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 12, one of the three tests guarding the link step in a().
     */
    private static boolean isRegularFile(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 12;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 13, receives the library name and the fixed suffix for the link test.
     */
    private static boolean endsWithText(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 13;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType twoToBoolean() {
        // Call type for two Objects returning primitive boolean.
        return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 14, gives the Path of the copied target that linkPath receives.
     */
    private static Path toPath(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 14;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPath(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (Path) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType objectToPath() {
        // Call type for one Object returning Path.
        return MethodType.methodType(Path.class, new Class[]{Object.class});
    }

    /**
     * Slot 15, turns the link name builder into the String used as a File child.
     */
    private static String finishName(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 15;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 16, the outer append of the link name, adding the fixed tail.
     */
    private static StringBuilder appendLead(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 16;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 17, the inner append of the link name, adding the part before the separator to an empty
     * builder.
     */
    private static StringBuilder appendTail(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 17;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 18, gives the Path for the link location.
     */
    private static Path toPathStrict(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 18;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPath(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (Path) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 19, turns the builder holding the link description into the text logged at debug level.
     */
    private static String describe(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 19;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 20, appends the link Path to the fixed start of that log text.
     */
    private static StringBuilder appendPrefix(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 20;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 21, receives the link Path just before linkPath and returns a boolean that a() does not
     * read.
     */
    private static boolean prepare(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 21;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 22 takes three arguments, the last an attribute array; the exact call type needs that
     * array type, which is why a() passes new FileAttribute[0] instead of nothing.
     */
    private static Path linkPath(Object first, Object second, FileAttribute[] third) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 22;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (Path) ((CallSite) site.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType linkType() {
        // Call type for two Objects and a FileAttribute array, returning Path.
        return MethodType.methodType(Path.class, new Class[]{Object.class, Object.class, FileAttribute[].class});
    }

    /**
     * Slot 23, tests osName against a fixed value when a() chooses the library name.
     */
    private static boolean matchesOs(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 23;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 24, finishes the Linux form of the library name.
     */
    private static String trimName(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 24;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 25, appends the fixed suffix to the Linux library name.
     */
    private static StringBuilder appendOsSuffix(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 25;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 26, starts the Linux library name from the name chosen earlier.
     */
    private static StringBuilder appendBase(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 26;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 27, gives the text stored in loadedPath.
     */
    private static String absolutePath(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 27;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 28, turns the builder holding the label into log text.
     */
    private static String toLogText(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 28;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 29, appends label to the fixed start of that log text.
     */
    private static StringBuilder appendLogHead(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 29;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 30; a true result alone makes a() write the config.
     */
    private static boolean containsLabel(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 30;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 31, receives the config file; when it returns false and slot 32 returns true, a()
     * writes the config.
     */
    private static boolean existsFile(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 31;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 32, second label test, used only while slot 30 returns false.
     */
    private static boolean sameLabel(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 32;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 33, decides only whether a debug line is logged on the no-write path.
     */
    private static boolean matchesLabel(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 33;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 34, reads the value stored in home from the entry under libraryFile named by prefix.
     */
    private static String readName(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 34;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 35, the Linux read whose result replaces what slot 34 produced.
     */
    private static String readAltName(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 35;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 36, finishes the wrapped home text on runtimes at or above version value 180.
     */
    private static String normalizeHome(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 36;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 37, appends the fixed tail after home.
     */
    private static StringBuilder appendHome(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 37;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 38, appends home to the builder started with the fixed head.
     */
    private static StringBuilder appendPathSep(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 38;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 39, takes the template and an Object array, so a() passes its two arguments in an
     * explicit array.
     */
    private static String formatText(Object first, Object[] second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 39;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", formatType(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType formatType() {
        // Call type for an Object and an Object array, returning String.
        return MethodType.methodType(String.class, new Class[]{Object.class, Object[].class});
    }

    /**
     * Slot 40, boxes enabled for the format arguments.
     */
    private static Boolean boxFlag(boolean first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 40;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (Boolean) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 41, gives the text of libraryFile logged before the config is written.
     */
    private static String pathText(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 41;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 42 returns Object, so a() casts it to a byte array before IOUtils.write.
     */
    private static Object getBytes(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 42;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToObject(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType twoToObject() {
        // Call type for two Objects returning Object, shared by slots 42 and 49.
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 43, receives the writer after a failed write; what it throws is added to the write
     * error as suppressed.
     */
    private static void closeWriter(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 43;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType objectToVoid() {
        // Call type for one Object returning nothing.
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class});
    }

    /**
     * Slot 44, receives the write error first and the close error second.
     */
    private static void addSuppressedError(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 44;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToVoid(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType twoToVoid() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 45, receives the writer on a branch taken only when primary is null.
     */
    private static void closeAfterError(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 45;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 46, receives the writer after a successful write; its exceptions propagate.
     */
    private static void closeOk(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 46;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 47 takes a primitive boolean second argument; addToClassPath passes the field and true
     * before reading it.
     */
    private static void makeAccessible(Object first, boolean second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 47;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanToVoid(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType objectBooleanToVoid() {
        // Call type for an Object and a primitive boolean returning nothing.
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Boolean.TYPE});
    }

    /**
     * Slot 48 returns the Field that addToClassPath reads and writes.
     */
    private static Field findField(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 48;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToField(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (Field) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType twoToField() {
        // Call type for two Objects returning Field.
        return MethodType.methodType(Field.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 49, reads the field; addToClassPath passes null as the second argument for a static
     * field.
     */
    private static Object readField(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 49;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToObject(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 50, compares one array entry with the new path.
     */
    private static boolean equalsText(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 50;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 51 takes the array and the new length as primitive int and returns the longer copy as
     * Object.
     */
    private static Object copyArray(Object[] first, int second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 51;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", copyType(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    private static MethodType copyType() {
        // Call type for an Object array and an int returning Object.
        return MethodType.methodType(Object.class, new Class[]{Object[].class, Integer.TYPE});
    }

    /**
     * Slot 52, three arguments: field, null receiver, new array.
     */
    private static void writeField(Object first, Object second, Object third) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 52;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", threeToVoid(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Call type for three Objects returning nothing.
     */
    private static MethodType threeToVoid() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Object.class, Object.class});
    }

    /**
     * Slot 53, receives the class and the resource path; a null result makes findUrl return null.
     */
    private static URL findResource(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 53;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToUrl(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (URL) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Call type for two Objects returning URL.
     */
    private static MethodType twoToUrl() {
        return MethodType.methodType(URL.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 54, turns the builder into the spec passed to the URL constructor.
     */
    private static String urlString(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 54;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 55, appends the found resource's text after the fixed prefix.
     */
    private static StringBuilder appendProtocol(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 55;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 56, appends the fixed prefix to an empty builder.
     */
    private static StringBuilder appendUrl(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 56;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 57, gives the text of the found resource URL.
     */
    private static String urlText(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 57;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 58; a null result selects the first branch of ensureProperties.
     */
    private static String getProperty(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 58;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 59, sets the property in the absent case; the returned String is not used.
     */
    private static String setPropertyText(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 59;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 60, compares the current property value with a fixed value.
     */
    private static boolean equalsProperty(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 60;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBoolean(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 61, reads the current property value for that comparison.
     */
    private static String readProperty(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 61;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 62, sets the property to the built value when the comparison fails.
     */
    private static String setPropertyValue(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 62;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 63, turns the three-part builder into that value.
     */
    private static String buildValue(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 63;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 64, the outermost append of the built value.
     */
    private static StringBuilder appendValue(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 64;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 65, the middle append of the built value.
     */
    private static StringBuilder appendValueTwo(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 65;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 66, the first append, taking the output of slot 67.
     */
    private static StringBuilder appendValueThree(Object first, Object second) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 66;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoToBuilder(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Slot 67, the last slot; its String starts the built property value.
     */
    private static String encodeValue(Object first) {
        Linkage site;
        final AtomicReferenceArray<Linkage> tab = Linkage.cells;
        final int r = 67;
        site = tab.get(r);
        if (site == null) {
            try {
                site = Linkage.keep(r, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError x) {
                site = Linkage.keep(r, null, x);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(first);
        } catch (Throwable t$) {
            throw Linkage.pass(t$);
        }
    }

    /**
     * Holder for one linked result or one linkage error per slot; the slot index is the constant r
     * in each wrapper.
     */
    private static final class Linkage {
        /**
         * Shared by all wrappers; its length must cover the highest slot index, 67 here.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            // 68 slots for indexes 0 to 67; adding a wrapper with a new index needs a larger
            // array.
            cells = new AtomicReferenceArray<>(68);
        }

        /**
         * Exactly one of value and error is set by the callers in this class.
         */
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored for a slot; a thread that loses the
         * race gets the winner's entry back from get, so all callers share one call site per slot.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call, so a slot that failed to link keeps failing
         * without linking again.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with the lookup, two encoded arguments and the call type; the
         * result must be a CallSite whose target type equals args[2] exactly.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            Object site = null;
            try {
                site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two bootstrap parameters with the first a Lookup, then passes the
         * bootstrap result through an identity handle for the class in args[2], which fails when
         * the result is not of that class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            Object constant = null;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                constant = bootstrap.invokeWithArguments(args);
                constant = MethodHandles.identity((Class<?>) args[2]).invoke(constant);
                return constant;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is; otherwise the error type
         * follows the exception type, the later checks taking precedence, e.g.
         * NoSuchMethodException gives NoSuchMethodError.
         */
        static LinkageError failure(final ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError) x.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                e = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(x.getMessage());
            }
            // The new error keeps the original cause, or the exception itself when it has none.
            e.initCause(x.getCause() == null ? x : x.getCause());
            return e;
        }

        /**
         * Same unchecked rethrow as d.rethrow, used by the wrappers so the target's exceptions
         * leave unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable x) throws T {
            throw (T) x;
        }
    }
}
