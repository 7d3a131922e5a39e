/*
 * Checks that the channel handler answers by method name, with not-implemented for unknown or null
 * names, and that after detaching the messenger has no handler, so calls get not-implemented.
 */
package app.mediautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;

public class DispatchTest extends PluginTestBase {
    @Test
    public void answersByMethodNameUntilDetached() throws Exception {
        assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion").value);
        assertTrue(call("noSuchMethod").notImplemented);
        assertTrue(call(null).notImplemented);

        plugin.a(binding);
        assertTrue(call("getPlatformVersion").notImplemented);
    }
}
