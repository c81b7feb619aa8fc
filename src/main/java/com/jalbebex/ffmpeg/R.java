package com.jalbebex.ffmpeg;

/**
 * 资源类（占位）
 */
public final class R {
    private R() {}
}
