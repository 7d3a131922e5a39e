// Stand-in for the Flutter engine's method call: a method name and a map of arguments.
package x1;

import java.util.Map;

public class m_2 {
    /** The method's name. */
    public final String a;
    private final Map<String, ?> arguments;

    public m_2(String method, Map<String, ?> arguments) {
        a = method;
        this.arguments = arguments;
    }

    /** The argument under key, typed to the caller's variable; null where absent. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
