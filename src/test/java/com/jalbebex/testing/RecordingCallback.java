package com.jalbebex.testing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** A page's callback as the tests see it: it keeps every result the module sends. */
public class RecordingCallback implements UniJSCallback {

    public final List<Object> results = new ArrayList<>();
    /** The results the page receives: the host releases its callback after a plain invoke. */
    public final List<Object> delivered = new ArrayList<>();
    /**
     * Set by the first plain invoke. After that, results still grow but delivered does not.
     */
    private boolean released;

    @Override
    public synchronized void invoke(Object data) {
        record(data);
        released = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        record(data);
    }

    private synchronized void record(Object data) {
        results.add(data);
        if (!released) {
            delivered.add(data);
        }
        // Wakes any thread waiting in await.
        notifyAll();
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> last() {
        // Throws when nothing has been recorded yet.
        return (Map<String, Object>) results.get(results.size() - 1);
    }

    /** Waits until the module has sent at least count results. */
    public synchronized void await(int count, long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // Returns quietly on timeout, so callers must check the counts themselves.
        while (results.size() < count && System.nanoTime() < end) {
            wait(100);
        }
    }
}
