// Stand-in for the host platform: the layout of a report's filter area.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ControlAp;

public class ReportFilterAp extends ControlAp<ReportFilterAp> {
}
