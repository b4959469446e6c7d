// Stand-in for the host platform: a report form's view as the plug-ins see it.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    void refresh();
}
