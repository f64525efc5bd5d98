// Stand-in for the code's string-hiding entry point: it decodes nothing and hands its argument back.
package es.zensavia.transport.a;

final class f$e {

    static String L(String s) {
        return s;
    }
}
