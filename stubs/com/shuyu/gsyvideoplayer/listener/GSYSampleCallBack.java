/*
 * Stand-in for GSYVideoPlayer's callback (GSYVideoPlayer, a video renderer, is not served): the
 * player's events, each empty until overridden.
 */
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack {

    public void onStartPrepared(String url, Object... objects) {
    }

    public void onPrepared(String url, Object... objects) {
    }

    public void onAutoComplete(String url, Object... objects) {
    }

    public void onPlayError(String url, Object... objects) {
    }
}
