// Stand-in for the Flutter engine's method channel: a name on a binary messenger.
package y0;

import x1.f_2;
import x1.n_2;

public class c_2 {
    private final f_2 messenger;
    private final String name;

    public c_2(f_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the method-call handler for this channel; null clears it. */
    public void b(n_2 handler) {
        messenger.setHandler(name, handler);
    }
}
