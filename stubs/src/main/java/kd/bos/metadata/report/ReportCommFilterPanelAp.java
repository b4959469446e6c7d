// Stand-in for the host platform: the layout of a report's common filter panel.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ControlAp;

public class ReportCommFilterPanelAp extends ControlAp<ReportCommFilterPanelAp> {
}
