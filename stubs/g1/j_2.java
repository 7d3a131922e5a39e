// Stand-in for the Flutter engine's method-call reply.
package g1;

public interface j_2 {
    /** Success. */
    void d(Object value);

    /** Error. */
    void a(String code, String message, Object details);

    /** Not implemented. */
    void b();
}
