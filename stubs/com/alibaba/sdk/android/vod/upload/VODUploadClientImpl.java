/*
 * Stand-in for the Aliyun VOD upload SDK's client (the SDK and its storage service are not served).
 *
 * start() uploads the added files one after another on its own thread. For each file it reports
 * onUploadStarted (the caller hands over auth and address there), checks them, then sends the file's
 * bytes in parts of the part size to a local folder that stands for the storage service, reporting
 * onUploadProgress after each part and onUploadSucceed at the end. The folder is named by the system
 * property "vod.upload.storage.dir" (default: java.io.tmpdir/vod-upload-storage); a file is stored
 * as BUCKET/FILE_NAME from its upload address. The upload address and auth are base64-encoded JSON,
 * as the service issues them (address: Endpoint, Bucket, FileName; auth: AccessKeyId,
 * AccessKeySecret, SecurityToken, Expiration). An auth whose Expiration can't be read fails like one
 * that can't be decoded; an auth past its Expiration reports
 * onUploadTokenExpired and waits for resumeWithAuth. pause() holds between parts, resume() goes on,
 * stop() ends the upload.
 */
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.util.Base64;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODUploadClientImpl implements VODUploadClient {

    public static final String STORAGE_DIR_PROPERTY = "vod.upload.storage.dir";

    private final List<UploadFileInfo> files = new ArrayList<>();
    private final Map<UploadFileInfo, String[]> authAndAddress = new HashMap<>();
    private VODUploadCallback callback;
    private long partSize = 1024 * 1024;
    private Thread worker;
    private boolean paused;
    private boolean stopped;
    private String freshAuth;

    public VODUploadClientImpl(Context context) {
        // the local storage folder needs no context
    }

    @Override
    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void addFile(String filePath, VodInfo vodInfo) {
        files.add(new UploadFileInfo(filePath, vodInfo));
    }

    @Override
    public synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(this::uploadAll, "vod-upload");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    @Override
    public synchronized void resumeWithAuth(String uploadAuth) {
        freshAuth = uploadAuth;
        notifyAll();
    }

    @Override
    public void setRegion(String region) {
        // one local storage folder serves every region
    }

    @Override
    public synchronized void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    @Override
    public synchronized void setUploadAuthAndAddress(UploadFileInfo fileInfo, String uploadAuth, String uploadAddress) {
        authAndAddress.put(fileInfo, new String[]{uploadAuth, uploadAddress});
    }

    private void uploadAll() {
        List<UploadFileInfo> queue;
        synchronized (this) {
            queue = new ArrayList<>(files);
        }
        for (UploadFileInfo info : queue) {
            if (isStopped()) {
                return;
            }
            upload(info);
        }
    }

    private void upload(UploadFileInfo info) {
        callback.onUploadStarted(info);
        String[] given;
        synchronized (this) {
            given = authAndAddress.get(info);
        }
        if (given == null) {
            callback.onUploadFailed(info, "MissingUploadAuth", "no upload auth and address were set for the file");
            return;
        }
        JSONObject address = decode(given[1]);
        if (address == null || address.optString("Endpoint").isEmpty() || address.optString("Bucket").isEmpty()
                || address.optString("FileName").isEmpty()) {
            callback.onUploadFailed(info, "InvalidUploadAddress", "the upload address can't be decoded");
            return;
        }
        JSONObject auth = decode(given[0]);
        while (true) {
            Boolean expired = auth == null ? null : hasExpired(auth);
            if (expired == null || auth.optString("AccessKeyId").isEmpty() || auth.optString("AccessKeySecret").isEmpty()) {
                callback.onUploadFailed(info, "InvalidUploadAuth", "the upload auth can't be decoded");
                return;
            }
            if (!expired) {
                break;
            }
            synchronized (this) {
                freshAuth = null;
            }
            callback.onUploadTokenExpired();
            String next = awaitFreshAuth();
            if (next == null) {
                return;
            }
            auth = decode(next);
        }
        File target = new File(storageRoot(), address.optString("Bucket") + File.separator + address.optString("FileName"));
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(info.getFilePath()); OutputStream out = new FileOutputStream(target)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            long total = info.getFileLength();
            long sent = 0;
            while (sent < total) {
                if (!awaitRunning()) {
                    return;
                }
                byte[] part = in.readNBytes((int) Math.min(currentPartSize(), total - sent));
                if (part.length == 0) {
                    break;
                }
                out.write(part);
                digest.update(part);
                sent += part.length;
                callback.onUploadProgress(info, sent, total);
            }
            out.flush();
            if (isStopped()) {
                return;
            }
            // Here the videoid is the MD5 hex of the bytes written, not an id issued by the VOD
            // service.
            callback.onUploadSucceed(info, new VodUploadResult(hex(digest.digest()), null));
        } catch (Exception e) {
            callback.onUploadFailed(info, "UploadFailed", String.valueOf(e.getMessage()));
        }
    }

    private static File storageRoot() {
        String dir = System.getProperty(STORAGE_DIR_PROPERTY);
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "vod-upload-storage");
    }

    private static JSONObject decode(String base64Json) {
        if (base64Json == null || base64Json.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(new String(Base64.decode(base64Json, Base64.DEFAULT), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the auth is past its Expiration (an ISO-8601 instant); null when that can't be read. */
    private static Boolean hasExpired(JSONObject auth) {
        String expiration = auth.optString("Expiration");
        try {
            return !expiration.isEmpty() && Instant.parse(expiration).isBefore(Instant.now());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private synchronized long currentPartSize() {
        return partSize > 0 ? partSize : 1024 * 1024;
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    /** Waits while paused; false once stopped. */
    private synchronized boolean awaitRunning() throws InterruptedException {
        while (paused && !stopped) {
            wait();
        }
        return !stopped;
    }

    /** Waits for resumeWithAuth; null once stopped. */
    private synchronized String awaitFreshAuth() {
        try {
            while (freshAuth == null && !stopped) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return stopped ? null : freshAuth;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
