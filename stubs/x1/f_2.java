// Stand-in for the Flutter engine's binary messenger: one method-call handler per channel name.
package x1;

import g1.j_2;

import java.util.HashMap;
import java.util.Map;

public class f_2 {
    private final Map<String, n_2> handlers = new HashMap<>();

    /** Sets the handler for a channel name; null clears it. */
    public void setHandler(String channel, n_2 handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Delivers a call sent on a channel name to its handler, or answers not-implemented where none is set. */
    public void send(String channel, m_2 call, j_2 result) {
        n_2 handler = handlers.get(channel);
        if (handler == null) {
            result.b();
        } else {
            handler.t(call, result);
        }
    }
}
