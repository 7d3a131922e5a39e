package app.mediautil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import D1.g;

import g1.j_2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import x1.f_2;
import x1.m_2;

/** Attaches the plug-in to a messenger as the engine does, and sends calls on its channel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PluginTestBase {
    final f_2 messenger = new f_2();
    final g binding = new g(messenger);
    final VideoEncoderPlugin plugin = new VideoEncoderPlugin();

    static final class Reply implements j_2 {
        boolean answered;
        boolean notImplemented;
        Object value;
        String code;
        String message;

        @Override
        public void d(Object value) {
            answered = true;
            this.value = value;
        }

        @Override
        public void a(String code, String message, Object details) {
            answered = true;
            this.code = code;
            this.message = message;
        }

        @Override
        public void b() {
            answered = true;
            notImplemented = true;
        }
    }

    @Before
    public void attach() {
        plugin.h(binding);
    }

    /** Sends a call and returns its reply as it stands, before any queued work runs. */
    Reply send(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        messenger.send("my_media_utilities", new m_2(method, arguments), reply);
        return reply;
    }

    /** Sends a call, waits for the plug-in's executor, and delivers the replies posted to the main thread. */
    Reply call(String method, Object... keysAndValues) throws Exception {
        Reply reply = send(method, keysAndValues);
        if (plugin.executor.isShutdown()) {
            plugin.executor.awaitTermination(1, TimeUnit.MINUTES);
        } else {
            plugin.executor.submit(() -> { }).get(1, TimeUnit.MINUTES);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(method + " answered", reply.answered);
        return reply;
    }
}
