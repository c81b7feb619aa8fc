package com.jalbebex.uniplugin_launcher;

/**
 * 资源类
 */
public final class R {
    private R() {}
}
