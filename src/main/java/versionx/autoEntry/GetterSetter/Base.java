package versionx.autoEntry.GetterSetter;

/**
 * Key and name shared by the beans read from the database.
 */
public class Base {
    private String key, nm;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }
}
