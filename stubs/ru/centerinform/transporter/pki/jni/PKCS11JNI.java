// Stand-in for a vendor JNI binding to a PKCS#11 library that no registry serves: it binds no native code
// and only keeps the arguments of the constructors that the token manager calls.
package ru.centerinform.transporter.pki.jni;

public class PKCS11JNI {

    private final String library;
    private String slot;
    private long mode;

    public PKCS11JNI(String library) {
        this.library = library;
    }

    public PKCS11JNI(String library, long mode) {
        this(library);
        this.mode = mode;
    }

    public PKCS11JNI(String slot, String library, long mode) {
        this(library, mode);
        this.slot = slot;
    }
}
