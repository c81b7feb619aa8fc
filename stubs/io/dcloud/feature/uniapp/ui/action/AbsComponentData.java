/*
 * Stand-in for uni-app's AbsComponentData (the uni-app SDK is not served): what the page declared
 * for a component, its ref and attributes.
 */
package io.dcloud.feature.uniapp.ui.action;

import java.util.HashMap;
import java.util.Map;

public class AbsComponentData {

    private final String ref;
    private final Map<String, Object> attrs;

    public AbsComponentData(String ref, Map<String, Object> attrs) {
        this.ref = ref;
        this.attrs = attrs != null ? attrs : new HashMap<>();
    }

    public String getRef() {
        return ref;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }
}
