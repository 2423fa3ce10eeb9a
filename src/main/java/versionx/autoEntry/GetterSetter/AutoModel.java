/*
 * Plain data holder with getters and setters for a key, a regNo, a _4DigReg string, a blk flag, a
 * long dt and an img map. It has no logic of its own; whatever fills it decides what the values
 * mean.
 */
package versionx.autoEntry.GetterSetter;

import java.util.HashMap;

public class AutoModel{

    String _4DigReg;
    boolean blk;
    String regNo,key;
    long dt;
    /**
     * Values are untyped Objects, so a caller reading an entry back must cast it to the type it
     * expects.
     */
    HashMap<String, Object> img;

    public HashMap<String, Object> getImg() {
        return img;
    }

    public void setImg(HashMap<String, Object> img) {
        this.img = img;
    }

    public boolean isBlk() {
        return blk;
    }

    public void setBlk(boolean blk) {
        this.blk = blk;
    }

    public String get_4DigReg() {
        return _4DigReg;
    }

    public void set_4DigReg(String _4DigReg) {
        this._4DigReg = _4DigReg;
    }

    public String getRegNo() {
        return regNo;
    }

    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }
}
