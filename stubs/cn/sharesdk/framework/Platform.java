/*
 * Stand-in for ShareSDK's Platform (ShareSDK is not served): the base class that the framework
 * drives for each share platform. share() and authorize() do the framework's part: read the dev
 * info the caller gave (initDevInfo), find whether the platform's client app (pkgName) is
 * installed, then hand over to the platform's checkAuthorize/doShare or doAuthorize.
 */
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mob.MobSDK;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.a.b.f;

public abstract class Platform {

    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_VIDEO = 6;

    /** The action code of a share, as listeners hear it. */
    public static final int ACTION_SHARE = 9;

    protected String pkgName;
    protected boolean isClientValid;
    protected PlatformActionListener listener;
    private HashMap<String, Object> devInfo = new HashMap<>();

    public void setDevinfo(HashMap<String, Object> devInfo) {
        this.devInfo = devInfo != null ? devInfo : new HashMap<>();
    }

    public String getDevinfo(String key) {
        Object value = devInfo.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        prepare();
        if (checkAuthorize(ACTION_SHARE, params)) {
            doShare(params);
        }
    }

    public void authorize() {
        prepare();
        doAuthorize(null);
    }

    private void prepare() {
        initDevInfo(getName());
        isClientValid = isInstalled(pkgName);
    }

    private static boolean isInstalled(String packageName) {
        if (packageName == null || MobSDK.getContext() == null) {
            return false;
        }
        try {
            MobSDK.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Called by a platform once it is authorized: the listener hears onComplete. */
    @SuppressWarnings("unchecked")
    protected void afterRegister(int action, Object data) {
        if (listener != null) {
            listener.onComplete(this, action, data instanceof HashMap ? (HashMap<String, Object>) data : new HashMap<>());
        }
    }

    protected abstract int getPlatformId();

    public abstract int getVersion();

    public abstract String getName();

    public abstract boolean hasShareCallback();

    protected abstract void setNetworkDevinfo();

    protected abstract void initDevInfo(String platformName);

    protected abstract void doAuthorize(String[] permissions);

    protected abstract boolean checkAuthorize(int action, Object data);

    protected abstract void doShare(ShareParams params);

    protected abstract f.a filterShareContent(ShareParams params, HashMap<String, Object> result);

    protected abstract HashMap<String, Object> getBilaterals(int page, int pageSize, String cursor);

    protected abstract HashMap<String, Object> getFollowers(int page, int pageSize, String cursor);

    protected abstract HashMap<String, Object> getFollowings(int page, int pageSize, String cursor);

    protected abstract HashMap<String, Object> filterFriendshipInfo(int pageNo, HashMap<String, Object> data);

    protected abstract void follow(String uid);

    protected abstract void timeline(int pageSize, int page, String uid);

    protected abstract void userInfor(String uid);

    protected abstract void getFriendList(int count, int page, String cursor);

    protected abstract void doCustomerProtocol(String url, String method, int action,
            HashMap<String, Object> requestParamsOrHeaders, HashMap<String, String> requestParams);

    /** What to share: its type, text and media, each set by the caller. */
    public static class ShareParams {
        private int shareType;
        private Activity activity;
        private String title;
        private String text;
        private String filePath;
        private String imageUrl;
        private String imagePath;
        private File fileImage;
        private Uri imageUri;
        private String[] imageArray;
        private List<Uri> imageUriList;
        private List<File> imageFileList;
        private String videoUrl;
        private String videoPath;
        private File fileVideo;
        private Uri videoUri;

        public int getShareType() {
            return shareType;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public Activity getActivity() {
            return activity;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public File getFileImage() {
            return fileImage;
        }

        public void setFileImage(File fileImage) {
            this.fileImage = fileImage;
        }

        public Uri getImageUri() {
            return imageUri;
        }

        public void setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public String[] getImageArray() {
            return imageArray;
        }

        public void setImageArray(String[] imageArray) {
            this.imageArray = imageArray;
        }

        public List<Uri> getImageUriList() {
            return imageUriList;
        }

        public void setImageUriList(List<Uri> imageUriList) {
            this.imageUriList = imageUriList;
        }

        public List<File> getImageFileList() {
            return imageFileList;
        }

        public void setImageFileList(List<File> imageFileList) {
            this.imageFileList = imageFileList;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public void setVideoPath(String videoPath) {
            this.videoPath = videoPath;
        }

        public File getFileVideo() {
            return fileVideo;
        }

        public void setFileVideo(File fileVideo) {
            this.fileVideo = fileVideo;
        }

        public Uri getVideoUri() {
            return videoUri;
        }

        public void setVideoUri(Uri videoUri) {
            this.videoUri = videoUri;
        }

        @Override
        public String toString() {
            return "ShareParams{shareType=" + shareType + ", title=" + title + ", text=" + text + "}";
        }
    }
}
