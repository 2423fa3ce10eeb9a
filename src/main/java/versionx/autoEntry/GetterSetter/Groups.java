package versionx.autoEntry.GetterSetter;

/**
 * One group of a business, as offered at login.
 */
public class Groups {
    private String groupId, groupName;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
