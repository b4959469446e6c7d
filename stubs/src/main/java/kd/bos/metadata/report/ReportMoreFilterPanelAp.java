// Stand-in for the host platform: the layout of a report's more-filters panel.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ControlAp;

public class ReportMoreFilterPanelAp extends ControlAp<ReportMoreFilterPanelAp> {
}
