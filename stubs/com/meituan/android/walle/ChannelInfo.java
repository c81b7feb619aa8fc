/*
 * Stand-in for Walle's ChannelInfo (Walle is not served): the channel written into an APK.
 */
package com.meituan.android.walle;

/**
 * Only the channel is kept here; Walle's ChannelInfo also gives the extra info map.
 */
public class ChannelInfo {

    private final String channel;

    public ChannelInfo(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }
}
