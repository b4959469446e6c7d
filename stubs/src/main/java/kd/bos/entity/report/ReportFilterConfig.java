// Stand-in for the host platform: a report's advanced filter settings (here its field sorts).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportFilterConfig {
    private List<ReportFieldSort> fieldSorts = new ArrayList<>();

    public List<ReportFieldSort> getFieldSorts() {
        return fieldSorts;
    }

    public void setFieldSorts(List<ReportFieldSort> fieldSorts) {
        this.fieldSorts = fieldSorts;
    }
}
