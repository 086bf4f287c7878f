/*
 * Serializable record of one theme: its URL, name, flags, cover and icon URLs, unlock time, file
 * type, download state and local path. Many fields have two or three accessor names that read and
 * write the same storage, so a value set through one name shows through every other. For example,
 * setHeadPortrait, setIconUrl and setHeadIcon all change headIcon. There is no serialVersionUID,
 * so the serialized form's id is computed from the class shape and changes whenever fields or
 * methods change.
 */
package flashlight.led.call.theme.ringstone.lightalk.bean;

import java.io.Serializable;

/**
 * One call or wallpaper theme. Callers use several names for one value: each pair of accessors
 * below reads and writes the same field.
 */
public class ThemeItem implements Serializable {
    /**
     * getThemeId returns this same field, so changing the URL also changes the id.
     */
    private String url; // theme file URL, also the theme's id
    private String name; // theme name
    /**
     * getGoodFlag and setGoodFlag read and write this same field.
     */
    private int fine; // featured
    private String image; // cover image
    /**
     * getNewFlag and setNewFlag alias this field.
     */
    private int newFile; // new
    private String headIcon; // caller head icon
    /**
     * Kept as text; a caller needs to parse it before using it as a number.
     */
    private String lockTime; // unlock time (ms, as text)
    /**
     * setUnlocked and setUnlockState write this field too, and getUnlockState reads it.
     */
    private int deblocking; // 1 when unlocked
    private String fileType; // gif, video or img
    /**
     * getDownloadState and setDownloadState alias this flag. It is stored apart from downloadPath,
     * so a path can be set while the flag is still 0.
     */
    private int download; // 1 when downloaded
    /**
     * getLocalPath reads this field. CallThemeWindow plays the file at this path when the saved
     * theme has a record.
     */
    private String downloadPath; // local file path
    /**
     * getViewType and setViewType alias this field.
     */
    private int itemType; // view type in the list (1-4)
    private int timeUnlocked; // 1 when unlocked by time
    /**
     * Has a setter but no getter, so nothing in this class reads it back.
     */
    private int status;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThemeId() {
        return url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatName() {
        return name;
    }

    public int getFine() {
        return fine;
    }

    public void setFine(int fine) {
        this.fine = fine;
    }

    public int getGoodFlag() {
        return fine;
    }

    public void setGoodFlag(int goodFlag) {
        this.fine = goodFlag;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPreviewImage() {
        return image;
    }

    public void setPreviewImage(String previewImage) {
        this.image = previewImage;
    }

    public int getNewFile() {
        return newFile;
    }

    public void setNewFile(int newFile) {
        this.newFile = newFile;
    }

    public int getNewFlag() {
        return newFile;
    }

    public void setNewFlag(int newFlag) {
        this.newFile = newFlag;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    public String getIconUrl() {
        return headIcon;
    }

    public void setIconUrl(String iconUrl) {
        this.headIcon = iconUrl;
    }

    public void setHeadPortrait(String headPortrait) {
        this.headIcon = headPortrait;
    }

    public String getLockTime() {
        return lockTime;
    }

    public void setLockTime(String lockTime) {
        this.lockTime = lockTime;
    }

    public String getUnlockTime() {
        return lockTime;
    }

    public void setUnlockTime(String unlockTime) {
        this.lockTime = unlockTime;
    }

    public int getDeblocking() {
        return deblocking;
    }

    public void setDeblocking(int deblocking) {
        this.deblocking = deblocking;
    }

    public void setUnlocked(int unlocked) {
        this.deblocking = unlocked;
    }

    public int getUnlockState() {
        return deblocking;
    }

    public void setUnlockState(int unlockState) {
        this.deblocking = unlockState;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Writes fileType, the same field that setFileType writes.
     */
    public void setType(String type) {
        this.fileType = type;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public int getDownloadState() {
        return download;
    }

    public void setDownloadState(int downloadState) {
        this.download = downloadState;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getLocalPath() {
        return downloadPath;
    }

    public void setLocalPath(String localPath) {
        this.downloadPath = localPath;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getViewType() {
        return itemType;
    }

    public void setViewType(int viewType) {
        this.itemType = viewType;
    }

    public int getTimeUnlocked() {
        return timeUnlocked;
    }

    public void setTimeUnlocked(int timeUnlocked) {
        this.timeUnlocked = timeUnlocked;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
