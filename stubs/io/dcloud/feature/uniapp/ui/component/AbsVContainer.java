/*
 * Stand-in for uni-app's AbsVContainer (the uni-app SDK is not served): a native component that
 * holds a ViewGroup. The host creates the component with the page's instance, asks it for its view
 * (createView), and hears the events it fires.
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class AbsVContainer<T extends ViewGroup> {

    /** How the page hears a component's events. */
    public interface EventListener {
        void onEvent(String type, Map<String, Object> params);
    }

    private final UniSDKInstance instance;
    private T hostView;
    private EventListener eventListener;

    protected AbsVContainer(UniSDKInstance instance, AbsVContainer<?> parent, AbsComponentData componentData) {
        this.instance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** Called by the host to build the component's view, once. */
    public T createView() {
        if (hostView == null) {
            hostView = initComponentHostView(getContext());
        }
        return hostView;
    }

    public T getHostView() {
        return hostView;
    }

    public Context getContext() {
        return instance.getContext();
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        if (eventListener != null) {
            eventListener.onEvent(type, params);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
