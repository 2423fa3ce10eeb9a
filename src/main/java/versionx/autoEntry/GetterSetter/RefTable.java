package versionx.autoEntry.GetterSetter;

/**
 * A database path that an uploaded image's URL is written to, and whether it is the month history.
 */
public class RefTable {
    private String database_ref;
    private boolean month_ref;

    public RefTable(String database_ref, boolean month_ref) {
        this.database_ref = database_ref;
        this.month_ref = month_ref;
    }

    public String getDatabase_ref() {
        return database_ref;
    }

    public void setDatabase_ref(String database_ref) {
        this.database_ref = database_ref;
    }

    public boolean isMonth_ref() {
        return month_ref;
    }
}
