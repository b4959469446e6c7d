// Stand-in for the host platform: watches a task sent to the background and, when it ends, hands it to the client's task proxy.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.taskId = taskId;
    }

    public void run() {
        ScheduleServiceHelper.onTaskEnd(taskId, TaskClientProxy::taskEnded);
    }
}
