/*
 * Stand-in for Walle's channel reader (Walle is not served). It reads the app's own APK file:
 * the APK Signing Block just before the ZIP central directory holds id-value pairs, and the
 * pair with id 0x71777777 carries a JSON object whose "channel" names the channel.
 */
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final byte[] SIG_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    private WalleChannelReader() {
    }

    /** The channel of the app's APK, or null when the APK has no channel block. */
    public static ChannelInfo getChannelInfo(Context context) {
        String apkPath = context.getApplicationInfo().sourceDir;
        if (apkPath == null) {
            return null;
        }
        try (RandomAccessFile apk = new RandomAccessFile(apkPath, "r")) {
            String json = readBlockValue(apk, CHANNEL_BLOCK_ID);
            return json == null ? null : new ChannelInfo(new JSONObject(json).optString("channel", null));
        } catch (Exception e) {
            return null;
        }
    }

    private static String readBlockValue(RandomAccessFile apk, int id) throws IOException {
        long centralDirOffset = findCentralDirOffset(apk);
        if (centralDirOffset < 32) {
            return null;
        }
        // Footer of the signing block: size (8 bytes) and magic (16 bytes)
        ByteBuffer footer = read(apk, centralDirOffset - 24, 24);
        byte[] magic = new byte[16];
        footer.position(8);
        footer.get(magic);
        if (!java.util.Arrays.equals(magic, SIG_BLOCK_MAGIC)) {
            return null;
        }
        long blockSize = footer.getLong(0);
        long blockStart = centralDirOffset - blockSize - 8;
        if (blockStart < 0) {
            return null;
        }
        ByteBuffer pairs = read(apk, blockStart + 8, (int) (blockSize - 24));
        while (pairs.remaining() >= 12) {
            long length = pairs.getLong();
            int pairId = pairs.getInt();
            int valueLength = (int) (length - 4);
            if (valueLength < 0 || valueLength > pairs.remaining()) {
                return null;
            }
            if (pairId == id) {
                byte[] value = new byte[valueLength];
                pairs.get(value);
                return new String(value, StandardCharsets.UTF_8);
            }
            pairs.position(pairs.position() + valueLength);
        }
        return null;
    }

    /** Offset of the central directory, from the End of Central Directory record; -1 if none. */
    private static long findCentralDirOffset(RandomAccessFile apk) throws IOException {
        long length = apk.length();
        int tail = (int) Math.min(length, 22 + 0xffff);
        ByteBuffer buffer = read(apk, length - tail, tail);
        for (int i = tail - 22; i >= 0; i--) {
            if (buffer.getInt(i) == EOCD_SIGNATURE) {
                return buffer.getInt(i + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile apk, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        apk.seek(offset);
        apk.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
