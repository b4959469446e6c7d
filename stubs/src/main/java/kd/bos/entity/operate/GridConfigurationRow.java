// Stand-in for the host platform: the display setting of one grid column (caption, width, alignment, hidden, frozen, flex split) with its child columns.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow {
    private LocaleString fieldName;
    private int colWidth;
    private String textAlign;
    private String fieldKey;
    private boolean hide;
    private boolean freeze;
    private boolean freezer;
    private int flexSplit = -1;
    private int flexMaxSize;
    private int lastFlexMaxSize;
    private List<GridConfigurationRow> children = new ArrayList<>();

    public GridConfigurationRow() {
    }

    public GridConfigurationRow(LocaleString fieldName, int colWidth, String textAlign, String fieldKey, boolean hide,
            boolean freeze, boolean freezer) {
        this.fieldName = fieldName;
        this.colWidth = colWidth;
        this.textAlign = textAlign;
        this.fieldKey = fieldKey;
        this.hide = hide;
        this.freeze = freeze;
        this.freezer = freezer;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public int getColWidth() {
        return colWidth;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isFreezer() {
        return freezer;
    }

    public void setFreezer(boolean freezer) {
        this.freezer = freezer;
    }

    public int getFlexSplit() {
        return flexSplit;
    }

    public void setFlexSplit(int flexSplit) {
        this.flexSplit = flexSplit;
    }

    public int getFlexMaxSize() {
        return flexMaxSize;
    }

    public void setFlexMaxSize(int flexMaxSize) {
        this.flexMaxSize = flexMaxSize;
    }

    public int getLastFlexMaxSize() {
        return lastFlexMaxSize;
    }

    public void setLastFlexMaxSize(int lastFlexMaxSize) {
        this.lastFlexMaxSize = lastFlexMaxSize;
    }

    public List<GridConfigurationRow> getChildren() {
        return children;
    }

    public void setChildren(List<GridConfigurationRow> children) {
        this.children = children;
    }
}
