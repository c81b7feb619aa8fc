/*
 * Stand-in for uni-app's UniVContainer (the uni-app SDK is not served): the base class of a
 * plug-in's container component (see AbsVContainer).
 */
package io.dcloud.feature.uniapp.ui.component;

import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniVContainer<T extends ViewGroup> extends AbsVContainer<T> {

    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        super(instance, parent, componentData);
    }
}
