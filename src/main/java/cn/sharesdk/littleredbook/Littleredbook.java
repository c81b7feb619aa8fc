/*
 * Adapts a share platform to the Littleredbook note app: it turns ShareParams into an image or
 * video note and reports the outcome to the inherited listener. The settings read in initDevInfo
 * choose the route. doShare either hands the share off through the g helper in byPassShare, or it
 * checks the app key, activity and app version, registers once per process with
 * XhsShareSdk.registerApp, and then builds and sends an XhsNote in shareNote. Failures on both
 * routes are caught and passed to the listener's onError with ACTION_SHARE, when a listener is
 * set. Friend, follower, timeline and user-info operations are unsupported: they return null or
 * report cancellation.
 */
package cn.sharesdk.littleredbook;

import android.net.Uri;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.a.b.f;
import cn.sharesdk.framework.utils.SSDKLog;
import cn.sharesdk.framework.utils.g;

import com.mob.MobSDK;
import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.core.XhsShareSdk;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.other.VersionCheckResult;
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;
import com.xingin.xhssharesdk.model.sharedata.XhsVideoInfo;
import com.xingin.xhssharesdk.model.sharedata.XhsVideoResourceBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 小红书
 */
public class Littleredbook extends Platform {
    public static final String NAME = "Littleredbook";
    /**
     * Error code that onError2 treats as the user cancelling, so it goes to onCancel instead of
     * onError.
     */
    public static final int SHARE_CANCEL_CODE = -20400003;
    /**
     * Read from the "AppKey" setting; the registration route stops with "appkey is null" when this
     * is null or empty.
     */
    private String appKey;
    /**
     * Picks the route in doShare: true sends the share through XhsShareSdk, and false sends it
     * through byPassShare.
     */
    private boolean approvalRequired;
    /**
     * Declared volatile so that a write from any thread, including the registration error
     * callback, is visible to later reads in doShare.
     */
    private static volatile boolean registered;
    /**
     * Optional; applied to the registration config only when non-empty, and only while that config
     * is being built.
     */
    private String fileProviderAuthority;
    /**
     * Optional cache directory for the share SDK. Like the authority, it is read only when
     * registration runs, so changing it after a successful registration has no effect.
     */
    private String cachePath;

    public Littleredbook() {
        // Sets the inherited package name to the target app's package, the same package that
        // byPassShare addresses.
        this.pkgName = "com.xingin.xhs";
    }

    protected int getPlatformId() {
        return 67;
    }

    public int getVersion() {
        return 1;
    }

    /**
     * The social-graph queries (bilaterals, followers, followings) are not supported and return
     * null for any paging input.
     */
    protected HashMap<String, Object> getBilaterals(int page, int pageSize, String cursor) {
        return null;
    }

    protected HashMap<String, Object> getFollowers(int page, int pageSize, String cursor) {
        return null;
    }

    protected HashMap<String, Object> getFollowings(int page, int pageSize, String cursor) {
        return null;
    }

    /**
     * Returns false for every call.
     */
    public boolean hasShareCallback() {
        return false;
    }

    /**
     * Left empty, so the settings come only from initDevInfo.
     */
    protected void setNetworkDevinfo() {
    }

    protected void initDevInfo(String platformName) {
        try {
            this.appKey = this.getDevinfo("AppKey");
            // Only the exact string "false" turns approval on. For example, BypassApproval "false"
            // gives true and takes the SDK route, while "true", any other text or a missing value
            // gives false and uses byPassShare.
            this.approvalRequired = "false".equals(this.getDevinfo("BypassApproval"));
            this.fileProviderAuthority = this.getDevinfo("fileProviderAuthority");
            this.cachePath = this.getDevinfo("cachePath");
        } catch (Throwable throwable) {
            // If reading throws, the remaining fields keep their previous values (null on a fresh
            // instance), which doShare then treats as a missing key or no custom config.
            SSDKLog.b().a(throwable);
        }

    }

    public String getName() {
        return NAME;
    }

    protected void doAuthorize(String[] permissions) {
        if(this.isClientValid) {
            // There is no real authorization exchange: a valid client goes straight to
            // afterRegister with action 1 and no data.
            this.afterRegister(1, null);
        } else if(this.listener != null) {
            Throwable throwable = new Throwable("no client error");
            // Uses action 1, the same action given to afterRegister, so listeners see success and
            // failure under one action.
            this.listener.onError(this, 1, throwable);
        }

    }

    protected HashMap<String, Object> filterFriendshipInfo(int pageNo, HashMap<String, Object> data) {
        return null;
    }

    protected boolean checkAuthorize(int resId, Object data) {
        // Authorization here only means the client is valid; resId is echoed into the error so the
        // caller's action is reported.
        if(this.isClientValid) {
            return true;
        } else {
            if(this.listener != null) {
                Throwable throwable = new Throwable("no client error");
                this.listener.onError(this, resId, throwable);
            }

            return false;
        }
    }

    protected  f.a filterShareContent(ShareParams shareParams, HashMap<String, Object> result) {
        // Returns null for any input; shares do not pass through a content filter here.
        return null;
    }

    /**
     * Share route used when approval is off. It addresses the app's router activity by package and
     * class name and supports only image and video types.
     */
    public void byPassShare(final ShareParams shareParams) {
        try {
            if(shareParams.getShareType() == Platform.SHARE_IMAGE) {
                g shareHelper = new g();
                shareHelper.a("com.xingin.xhs", "com.xingin.xhs.routers.RouterPageActivity");
                // The image branch calls onComplete right after handing the params to the helper,
                // without waiting for any result from the target app.
                shareHelper.a(shareParams, this);
                HashMap<String,Object> result = new HashMap<>();
                result.put("ShareParams",shareParams);
                if(this.listener != null) {
                    this.listener.onComplete(this, Platform.ACTION_SHARE, result);
                }
            } else if(shareParams.getShareType() == Platform.SHARE_VIDEO) {
                g shareHelper;
                // Video source order here is getVideoUri first, then getFilePath. This differs
                // from shareNote, which reads the URL, video path, file and URI getters.
                if(shareParams.getVideoUri() != null) {
                    shareHelper = new g();
                    Uri videoUri = shareParams.getVideoUri();
                    shareHelper.a("com.xingin.xhs", "com.xingin.xhs.routers.RouterPageActivity");
                    // Unlike the image branch, this call passes the listener along and does not
                    // call onComplete here.
                    shareHelper.a(videoUri, this, this.listener);
                } else if(!TextUtils.isEmpty(shareParams.getFilePath())) {
                    String videoPath = shareParams.getFilePath();
                    shareHelper = new g();
                    shareHelper.a("com.xingin.xhs", "com.xingin.xhs.routers.RouterPageActivity");
                    shareHelper.a(videoPath, this, this.listener);
                } else if(this.listener != null) {
                    Throwable throwable = new Throwable("Please set video params");
                    this.listener.onError(this, Platform.ACTION_SHARE, throwable);
                }
            } else if(this.listener != null) {
                Throwable throwable = new Throwable("Please set shareType");
                this.listener.onError(this, Platform.ACTION_SHARE, throwable);
            }
        } catch (Throwable throwable) {
            // Exceptions from the helper or the getters end up here and are reported as share
            // errors, not rethrown.
            if(this.listener != null) {
                this.listener.onError(this, Platform.ACTION_SHARE, throwable);
            }
        }

    }

    /**
     * The checks run in a fixed order, and each failure reports one error and returns: client
     * installed, then the approval route, app key, activity, and app version support. Registration
     * or shareNote runs only after all of them pass.
     */
    protected void doShare(final ShareParams shareParams) {
        try {
            SSDKLog.b().a("XHS start Share with AppKey:" + this.appKey);
            SSDKLog.b().a("XHS ShareParams:" + shareParams.toString());
            if(!this.isClientValid) {
                if(this.listener != null) {
                    Throwable throwable = new Throwable("no client exception");
                    this.listener.onError(this, Platform.ACTION_SHARE, throwable);
                }
                return;
            }
            // approvalRequired is false unless BypassApproval is exactly "false", so the default
            // route is byPassShare.
            if(!approvalRequired) {
                byPassShare(shareParams);
                return;
            }

            if(TextUtils.isEmpty(this.appKey)) {
                if(this.listener != null) {
                    Throwable throwable = new Throwable("appkey is null");
                    this.listener.onError(this, Platform.ACTION_SHARE, throwable);
                }
                return;
            }

            // The activity is checked here because shareNote passes it to XhsShareSdk.shareNote.
            if(shareParams.getActivity() == null) {
                if(this.listener != null) {
                    Throwable throwable = new Throwable("Activity is null");
                    this.listener.onError(this, Platform.ACTION_SHARE, throwable);
                }
                return;
            }
            // Any check code other than 0 stops the share, and the code is included in the error
            // message so it can be diagnosed.
            VersionCheckResult result = XhsShareSdkTools.isSupportShareNote(MobSDK.getContext());
            if(result.checkResultCode != 0) {
                if(this.listener != null) {
                    Throwable throwable = new Throwable("no supportShareNote,Code:" + result.checkResultCode);
                    this.listener.onError(this, Platform.ACTION_SHARE, throwable);
                }
                return;
            }

            // The flag is static, so registration happens at most once per process across all
            // instances. It is set before registerApp is called, so a second share arriving while
            // registration is still pending does not register again. That second share goes
            // straight to shareNote. If registration reports an error, the flag is cleared so the
            // next share registers again.
            if(!registered) {
                registered = true;
                // Tells the share SDK to clear its cache when a share completes.
                XhsShareGlobalConfig config = new XhsShareGlobalConfig().setClearCacheWhenShareComplete(true);
                if(!TextUtils.isEmpty(cachePath)) {
                    SSDKLog.b().b("XHS cp:" + this.cachePath);
                    config.setCacheDirPath(this.cachePath);
                }

                if(!TextUtils.isEmpty(this.fileProviderAuthority)) {
                    SSDKLog.b().b("XHS fpa:" + this.fileProviderAuthority);
                    config.setFileProviderAuthority(this.fileProviderAuthority);
                }
                XhsShareSdk.registerApp(MobSDK.getContext(), this.appKey, config, new XhsShareRegisterCallback() {
                    public void onSuccess() {
                        SSDKLog.b().a("XHS INIT SC");
                        // The share that started registration goes on only from this success
                        // callback; if registration fails, that share is reported as an error and
                        // not retried.
                        Littleredbook.this.shareNote(shareParams);
                    }

                    public void onError(int errorCode, String errorMessage, Exception exception) {
                        // Clearing the flag lets the next doShare call try registration again.
                        registered = false;
                        String errMsg = "XHS registerApp Error,Code:" + errorCode + ",Message:" + errorMessage;
                        SSDKLog.b().a("XHS INIT FA:" + errMsg);
                        if(Littleredbook.this.listener != null) {
                            Throwable errThrowable = new Throwable(errMsg);
                            Littleredbook.this.listener.onError(Littleredbook.this, Platform.ACTION_SHARE, errThrowable);
                        }

                    }
                });
                // Returning here stops this share from also going directly to shareNote; the
                // success callback sends it instead.
                return;
            }
            // Reached when the flag is already set, either after a successful registration or
            // while one is still pending.
            this.shareNote(shareParams);
        } catch (Throwable throwable) {
            SSDKLog.b().a(throwable);
            if(this.listener != null) {
                this.listener.onError(this, Platform.ACTION_SHARE, throwable);
            }
        }

    }

    /**
     * Builds an XhsNote from the params and sends it. It accepts only image or video types, sets
     * the title and text when they are non-empty, and attaches the media.
     */
    private void shareNote(final ShareParams shareParams) {
        try {
            SSDKLog.b().b("Stare Share SDK");
            int shareType = shareParams.getShareType();
            if(shareType != Platform.SHARE_IMAGE && shareType != Platform.SHARE_VIDEO) {
                Throwable throwable = new Throwable("please check ShareType");
                if(this.listener != null) {
                    this.listener.onError(this, Platform.ACTION_SHARE, throwable);
                }
                return;
            }

            XhsNote note = new XhsNote();
            // Empty title or text is left unset on the note instead of being sent as an empty
            // string.
            if(!TextUtils.isEmpty(shareParams.getTitle())) {
                note.setTitle(shareParams.getTitle());
            }

            if(!TextUtils.isEmpty(shareParams.getText())) {
                note.setContent(shareParams.getText());
            }

            if(shareType == Platform.SHARE_VIDEO) {
                String videoUrl = shareParams.getVideoUrl();
                File fileVideo = shareParams.getFileVideo();
                Uri uriVideo = shareParams.getVideoUri();
                String pathVideo = shareParams.getVideoPath();
                XhsVideoResourceBean video;
                // Video source order is URL, then path, then File, then Uri; the first one present
                // wins, and the rest are ignored.
                if(!TextUtils.isEmpty(videoUrl)) {
                    SSDKLog.b().a("XHS V url");
                    video = XhsVideoResourceBean.fromUrl(videoUrl);
                } else if(!TextUtils.isEmpty(pathVideo)) {
                    SSDKLog.b().a("XHS V path");
                    // A local path is passed through fromUrl just as a remote URL is.
                    video = XhsVideoResourceBean.fromUrl(pathVideo);
                } else if(fileVideo != null) {
                    SSDKLog.b().a("XHS V file");
                    video = new XhsVideoResourceBean(fileVideo);
                } else {
                    if(uriVideo == null) {
                        Throwable throwable = new Throwable("video empty");
                        if(this.listener != null) {
                            this.listener.onError(this, Platform.ACTION_SHARE, throwable);
                        }
                        return;
                    }

                    SSDKLog.b().a("XHS V uri");
                    video = new XhsVideoResourceBean(uriVideo);
                }

                // The cover image is optional and is chosen in the same order as the video source.
                // If none is found, only that is logged and the video is shared without a cover.
                XhsImageResourceBean img = null;
                if(!TextUtils.isEmpty(shareParams.getImageUrl())) {
                    SSDKLog.b().a("XHS IMG url");
                    img = XhsImageResourceBean.fromUrl(shareParams.getImageUrl());
                } else if(!TextUtils.isEmpty(shareParams.getImagePath())) {
                    SSDKLog.b().a("XHS IMG Path");
                    img = XhsImageResourceBean.fromUrl(shareParams.getImagePath());
                } else if(shareParams.getFileImage() != null) {
                    SSDKLog.b().a("XHS IMG file");
                    img = new XhsImageResourceBean(shareParams.getFileImage());
                } else if(shareParams.getImageUri() != null) {
                    SSDKLog.b().a("XHS IMG uri");
                    img = new XhsImageResourceBean(shareParams.getImageUri());
                } else {
                    SSDKLog.b().b("video no img");
                }
                XhsVideoInfo videoInfo = img != null?new XhsVideoInfo(video, img):new XhsVideoInfo(video);
                note.setVideoInfo(videoInfo);
            } else {
                String[] images = shareParams.getImageArray();
                List<Uri> imgUris = shareParams.getImageUriList();
                List<File> imgFiles = shareParams.getImageFileList();
                ArrayList<XhsImageResourceBean> imgs = new ArrayList<>();
                // The image array takes priority even when all its entries are empty. For example,
                // ["", ""] has length 2, so this branch runs and skips both entries; imgs stays
                // empty, the URI and file lists are never read, and the share fails with "images
                // empty".
                if(images != null && images.length > 0) {
                    SSDKLog.b().a("XHS IMGS path/url");
                    for(String image : images) {
                        if(!TextUtils.isEmpty(image)) {
                            imgs.add(XhsImageResourceBean.fromUrl(image));
                        }
                    }
                } else if(this.hasItems(imgUris)) {
                    SSDKLog.b().a("XHS IMGS uri");
                    for(Uri uri : imgUris) {
                        if(uri != null) {
                            imgs.add(new XhsImageResourceBean(uri));
                        }
                    }
                } else {
                    // "image empty" is reported when no source list was given at all, while
                    // "images empty" below is reported when sources existed but every entry was
                    // filtered out.
                    if(!this.hasItems(imgFiles)) {
                        Throwable ex = new Throwable("image empty");
                        if(this.listener != null) {
                            this.listener.onError(this, Platform.ACTION_SHARE, ex);
                        }
                        return;
                    }

                    SSDKLog.b().a("XHS IMGS file");
                    for(File file : imgFiles) {
                        // Null entries and files that do not exist on disk are dropped silently.
                        if(file != null && file.exists()) {
                            imgs.add(new XhsImageResourceBean(file));
                        }
                    }
                }

                if(imgs.isEmpty()) {
                    Throwable throwable = new Throwable("images empty");
                    if(this.listener != null) {
                        this.listener.onError(this, Platform.ACTION_SHARE, throwable);
                    }
                    return;
                }

                XhsImageInfo imageInfo = new XhsImageInfo(imgs);
                note.setImageInfo(imageInfo);
            }

            // The callback is installed before shareNote so that this call's result can reach it.
            // It captures shareParams, which onSuccess puts into the result map.
            XhsShareSdk.setShareCallback(new XhsShareCallback() {
                public void onSuccess(String resultJsonStr) {
                    SSDKLog.b().a("XHS Share SC");
                    if(Littleredbook.this.listener != null) {
                        HashMap<String, Object> shareResult = new HashMap<>();
                        shareResult.put("ShareParams", shareParams);
                        Littleredbook.this.listener.onComplete(Littleredbook.this, Platform.ACTION_SHARE, shareResult);
                    }

                }

                // This overload only logs; listener notifications come only through onSuccess and
                // onError2.
                public void onError(String requestId, int errorCode, String errorMessage, Throwable throwable) {
                    SSDKLog.b().a("XHS Share ER O");
                }

                public void onError2(String requestId, int errorCode, int subCode, String errorMessage, Throwable throwable) {
                    String errMsg = "XHS Share onError,Code:" + errorCode + ",Message:" + errorMessage;
                    SSDKLog.b().a(errMsg);
                    // A cancel code goes to onCancel, and every other code goes to onError.
                    if(Littleredbook.SHARE_CANCEL_CODE == errorCode) {
                        if(Littleredbook.this.listener != null) {
                            Littleredbook.this.listener.onCancel(Littleredbook.this, Platform.ACTION_SHARE);
                        }
                    } else if(Littleredbook.this.listener != null) {
                        // When the SDK supplies no throwable, one is built from the code and
                        // message so the listener always receives a non-null error.
                        if(throwable == null) {
                            throwable = new Throwable(errMsg);
                        }

                        Littleredbook.this.listener.onError(Littleredbook.this, Platform.ACTION_SHARE, throwable);
                    }

                }
            });
            XhsShareSdk.shareNote(shareParams.getActivity(), note);
        } catch (Throwable throwable) {
            SSDKLog.b().a(throwable);
            if(this.listener != null) {
                this.listener.onError(this, Platform.ACTION_SHARE, throwable);
            }
        }

    }

    /**
     * Returns true only for a non-null, non-empty list. If isEmpty throws, the error is logged and
     * the list counts as empty, so the caller moves on to the next source or reports "image
     * empty".
     */
    private boolean hasItems(List<?> list) {
        if(list != null) {
            try {
                if(!list.isEmpty()) {
                    return true;
                }
            } catch (Throwable throwable) {
                SSDKLog.b().c(throwable);
                return false;
            }
        }

        return false;
    }

    /**
     * Each unsupported operation reports cancellation instead of an error, using a fixed action
     * code for that operation.
     */
    protected void follow(String uid) {
        if(this.listener != null) {
            this.listener.onCancel(this, 6);
        }

    }

    protected void timeline(int pageSize, int page, String uid) {
        if(this.listener != null) {
            this.listener.onCancel(this, 7);
        }

    }

    protected void userInfor(String uid) {
        if(this.listener != null) {
            this.listener.onCancel(this, 8);
        }

    }

    protected void getFriendList(int count, int page, String cursor) {
        if(this.listener != null) {
            this.listener.onCancel(this, 2);
        }

    }

    /**
     * Custom protocol requests are unsupported, so they are cancelled under the caller's own
     * action code.
     */
    protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> requestParamsOrHeaders, HashMap<String, String> requestParams) {
        if(this.listener != null) {
            this.listener.onCancel(this, action);
        }

    }

}
