// Stand-in for the host platform: the column setting of a flex field, with whether it is split into its dimensions by default.
package kd.bos.entity.operate;

public class FlexGridConfigRow extends GridConfigurationRow {
    private boolean defaultSplit;

    public boolean isDefaultSplit() {
        return defaultSplit;
    }

    public void setDefaultSplit(boolean defaultSplit) {
        this.defaultSplit = defaultSplit;
    }
}
