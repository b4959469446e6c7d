// Stand-in for the host platform: dispatches a job with a progress form; when the task ends, the form info's close callback reaches the calling page with the task as JSON.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobForm {
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        if (jobFormInfo.getParentPageId() == null) {
            jobFormInfo.setParentPageId(view.getPageId());
        }
        TaskClientProxy.addTask(view, jobFormInfo, ScheduleServiceHelper.queryTask(taskId));
        ScheduleServiceHelper.onTaskEnd(taskId, TaskClientProxy::taskEnded);
    }
}
