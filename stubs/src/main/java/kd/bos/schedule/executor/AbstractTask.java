// Stand-in for the host platform: the base of scheduled tasks; the scheduler calls execute(ctx, params). It keeps the progress and custom data the task feeds back (reported on its dispatched task, when it runs as one) and a stop request the task polls.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTask {
    private final List<Integer> progressSteps = new ArrayList<>();
    private Map<String, Object> customData;
    private volatile boolean stop;
    private String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent) {
        progressSteps.add(percent);
        report();
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
        report();
    }

    private void report() {
        if (taskId != null) {
            ScheduleServiceHelper.updateTask(taskId, TaskInfo.RUNNING, getProgress(), getCustomDataJson());
        }
    }

    public boolean isStop() {
        return stop;
    }

    /** A user's stop request (the host's part). */
    public void stop() {
        stop = true;
    }

    /** The dispatched task this run reports on (the host's executor sets it). */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Every percent fed back, in order. */
    public List<Integer> getProgressSteps() {
        return progressSteps;
    }

    public int getProgress() {
        return progressSteps.isEmpty() ? 0 : progressSteps.get(progressSteps.size() - 1);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public String getCustomDataJson() {
        return customData == null ? null : SerializationUtils.toJsonString(customData);
    }
}
