/*
 * Stand-in for the Xiaohongshu share SDK's global config (the SDK is not served).
 */
package com.xingin.xhssharesdk.model.config;

public class XhsShareGlobalConfig {

    private boolean clearCacheWhenShareComplete;
    private String cacheDirPath;
    private String fileProviderAuthority;

    public XhsShareGlobalConfig setClearCacheWhenShareComplete(boolean clear) {
        this.clearCacheWhenShareComplete = clear;
        return this;
    }

    public XhsShareGlobalConfig setCacheDirPath(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
        return this;
    }

    public XhsShareGlobalConfig setFileProviderAuthority(String fileProviderAuthority) {
        this.fileProviderAuthority = fileProviderAuthority;
        return this;
    }

    public boolean isClearCacheWhenShareComplete() {
        return clearCacheWhenShareComplete;
    }

    public String getCacheDirPath() {
        return cacheDirPath;
    }

    public String getFileProviderAuthority() {
        return fileProviderAuthority;
    }
}
