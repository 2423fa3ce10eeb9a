package versionx.autoEntry.GetterSetter;

import java.util.List;

/**
 * A photo waiting for upload: its local file, storage folder, the entry it belongs to and the
 * database paths its URL goes to. (key, val) is a photo taken on the form: a key and its file.
 */
public class ImagePath {
    private String key, val, hisKey, storagePath, localPath, rowId, sessionUri, month, type;
    private boolean is_custom;
    private List<RefTable> databasePath;

    public ImagePath() {
    }

    public ImagePath(String key, String val) {
        this.key = key;
        this.val = val;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getVal() {
        return val;
    }

    public String getHisKey() {
        return hisKey;
    }

    public void setHisKey(String hisKey) {
        this.hisKey = hisKey;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public void setSessionUri(String sessionUri) {
        this.sessionUri = sessionUri;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIs_custom(boolean is_custom) {
        this.is_custom = is_custom;
    }

    public List<RefTable> getDatabasePath() {
        return databasePath;
    }

    public void setDatabasePath(List<RefTable> databasePath) {
        this.databasePath = databasePath;
    }
}
