// Stand-in for the host platform: one field of a report's multi-field sort.
package kd.bos.entity.report;

import kd.bos.entity.filter.SortType;

public class ReportFieldSort {
    private String fieldName;
    private SortType sortType;

    public ReportFieldSort() {
    }

    public ReportFieldSort(String fieldName, SortType sortType) {
        this.fieldName = fieldName;
        this.sortType = sortType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }
}
