package com.jalbebex.uniplugin_common_android;

/**
 * 资源类
 */
public final class R {
    private R() {}
}
