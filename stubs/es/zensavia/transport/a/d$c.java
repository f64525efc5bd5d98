// Stand-in for the code's string-hiding entry point: it decodes nothing and hands its argument back.
package es.zensavia.transport.a;

final class d$c {

    static String O(String s) {
        return s;
    }
}
