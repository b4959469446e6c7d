// Stand-in for the host platform: the data model of a report list, with its summary title fields.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

public class AbstractReportListModel {
    private final List<String> summaryTitleFields = new ArrayList<>();

    public List<String> getSummaryTitleFields() {
        return summaryTitleFields;
    }
}
