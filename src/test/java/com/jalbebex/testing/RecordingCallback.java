package com.jalbebex.testing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** A page's callback as the tests see it: it keeps every result the module sends. */
public class RecordingCallback implements UniJSCallback {

    public final List<Object> results = new ArrayList<>();

    @Override
    public synchronized void invoke(Object data) {
        results.add(data);
        notifyAll();
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        invoke(data);
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> last() {
        return (Map<String, Object>) results.get(results.size() - 1);
    }

    /** Waits until the module has sent at least count results. */
    public synchronized void await(int count, long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (results.size() < count && System.nanoTime() < end) {
            wait(100);
        }
    }
}
