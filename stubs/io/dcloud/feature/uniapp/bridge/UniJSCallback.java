/*
 * Stand-in for uni-app's UniJSCallback: the JavaScript callback a page passes to a module method.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    /** Delivers a result; the page's callback is released afterwards. */
    void invoke(Object data);

    /** Delivers a result and keeps the page's callback for further results. */
    void invokeAndKeepAlive(Object data);
}
