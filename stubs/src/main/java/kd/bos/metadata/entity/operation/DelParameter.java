// Stand-in for the host platform: an entity's deletion settings (restore allowed, trash view allowed, days a deleted record is kept).
package kd.bos.metadata.entity.operation;

public class DelParameter {
    private boolean enableRestoreData = true;
    private boolean enableTrashView = true;
    private int keepDays = 30;

    public boolean isEnableRestoreData() {
        return enableRestoreData;
    }

    public void setEnableRestoreData(boolean enableRestoreData) {
        this.enableRestoreData = enableRestoreData;
    }

    public boolean isEnableTrashView() {
        return enableTrashView;
    }

    public void setEnableTrashView(boolean enableTrashView) {
        this.enableTrashView = enableTrashView;
    }

    public int getKeepDays() {
        return keepDays;
    }

    public void setKeepDays(int keepDays) {
        this.keepDays = keepDays;
    }
}
