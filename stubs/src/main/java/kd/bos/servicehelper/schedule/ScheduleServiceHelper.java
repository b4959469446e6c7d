// Stand-in for the host platform: the schedule service: dispatch stores the job (sch_job) and a running task; runDispatchedTasks is the host's executor running them, updateTask its report on a task, and a task's end is told to those waiting.
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final EntityType USER = new EntityType("bos_user");
    private static final EntityType JOB = new EntityType("sch_job");
    static {
        JOB.addProperty(new TextProp("number"));
        JOB.addProperty(new TextProp("name"));
        JOB.addProperty(new TextProp("appid"));
        JOB.addProperty(new BasedataProp("runbyuser", USER));
    }
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, List<Consumer<TaskInfo>>> END_LISTENERS = new ConcurrentHashMap<>();
    private static final Map<String, JobInfo> NOT_RUN = new java.util.LinkedHashMap<>();

    /** Stores the job and starts a task of it; returns the task id. */
    public static String dispatch(JobInfo jobInfo) {
        if (jobInfo.getId() == null) {
            jobInfo.setId(UUID.randomUUID().toString());
        }
        DynamicObject job = new DynamicObject(JOB);
        job.setPkValue(jobInfo.getId());
        job.set("number", jobInfo.getNumber());
        job.set("name", jobInfo.getName() != null ? jobInfo.getName()
                : jobInfo.getlName() == null ? null : jobInfo.getlName().getLocaleValue());
        job.set("appid", jobInfo.getAppId());
        DynamicObject user = new DynamicObject(USER);
        user.setPkValue(jobInfo.getRunByUserId());
        job.set("runbyuser", user);
        MemoryStore.save(job);
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString());
        task.setJobId(jobInfo.getId());
        TASKS.put(task.getId(), task);
        synchronized (NOT_RUN) {
            NOT_RUN.put(task.getId(), jobInfo);
        }
        return task.getId();
    }

    /**
     * The host's executor picking up the dispatched tasks of one task class not run yet: each runs with its job's
     * parameters, its feedback updates the task, and it then completes with its custom data as JSON, or fails when
     * execute throws.
     */
    public static void runDispatchedTasks(Class<? extends AbstractTask> taskClass) {
        List<Map.Entry<String, JobInfo>> jobs = new ArrayList<>();
        synchronized (NOT_RUN) {
            for (Map.Entry<String, JobInfo> job : NOT_RUN.entrySet()) {
                if (taskClass.getName().equals(job.getValue().getTaskClassname())) {
                    jobs.add(job);
                }
            }
            jobs.forEach(job -> NOT_RUN.remove(job.getKey()));
        }
        for (Map.Entry<String, JobInfo> job : jobs) {
            AbstractTask task;
            try {
                task = taskClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            task.setTaskId(job.getKey());
            String status = TaskInfo.COMPLETED;
            try {
                task.execute(RequestContext.get(), job.getValue().getParams());
            } catch (RuntimeException e) {
                status = TaskInfo.FAILED;
            }
            updateTask(job.getKey(), status, task.getProgress(), task.getCustomDataJson());
        }
    }

    /** A snapshot of the task, or null when there is no such task. */
    public static TaskInfo queryTask(String taskId) {
        TaskInfo task = TASKS.get(taskId);
        return task == null ? null : SerializationUtils.fromJsonString(SerializationUtils.toJsonString(task), TaskInfo.class);
    }

    /** The host's executor reports on a task; an end status sets the end time and tells those waiting. */
    public static void updateTask(String taskId, String status, int progress, String data) {
        TaskInfo task = TASKS.get(taskId);
        task.setStatus(status);
        task.setProgress(progress);
        task.setData(data);
        if (task.isTaskEnd()) {
            task.setEndTime(System.currentTimeMillis());
            List<Consumer<TaskInfo>> listeners = END_LISTENERS.remove(taskId);
            if (listeners != null) {
                listeners.forEach(l -> l.accept(queryTask(taskId)));
            }
        }
    }

    /** Calls the listener when the task ends, or now when it has ended. */
    public static void onTaskEnd(String taskId, Consumer<TaskInfo> listener) {
        TaskInfo task = queryTask(taskId);
        if (task != null && task.isTaskEnd()) {
            listener.accept(task);
        } else {
            END_LISTENERS.computeIfAbsent(taskId, k -> new ArrayList<>()).add(listener);
        }
    }
}
