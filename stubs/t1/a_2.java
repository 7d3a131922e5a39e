// Stand-in for the Flutter engine's plug-in interface.
package t1;

import D1.g;

public interface a_2 {
    /** Called when the plug-in is attached to the engine. */
    void h(g binding);

    /** Called when the plug-in is detached from the engine. */
    void a(g binding);
}
