// Stand-in for the Flutter engine's plug-in binding, handed to a plug-in when it is attached and detached.
package D1;

public class g {
    /** The engine's binary messenger (an x1.f_2). */
    public final Object h;

    public g(Object messenger) {
        h = messenger;
    }
}
