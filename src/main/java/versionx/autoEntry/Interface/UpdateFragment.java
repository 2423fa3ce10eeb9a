/*
 * Single-method callback that hands one string to its implementer.
 */
package versionx.autoEntry.Interface;

public interface UpdateFragment {
    void upDate(String mStr);
}
