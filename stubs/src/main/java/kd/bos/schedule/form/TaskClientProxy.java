// Stand-in for the host platform: the tasks a client follows: by task id, the view that started it, its form info and progress page.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Map<String, Object[]> TASKS = new ConcurrentHashMap<>();

    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), new Object[] {view, jobFormInfo, null});
    }

    public static void setProgressPageId(String taskId, String pageId) {
        Object[] task = taskId == null ? null : TASKS.get(taskId);
        if (task != null) {
            task[2] = pageId;
        }
    }

    /** The host's part when a followed task ends: the form info's close callback reaches the page it names with the task as JSON. */
    static void taskEnded(TaskInfo taskInfo) {
        Object[] task = TASKS.remove(taskInfo.getId());
        if (task == null) {
            return;
        }
        IFormView view = (IFormView)task[0];
        JobFormInfo jobFormInfo = (JobFormInfo)task[1];
        IFormView target = jobFormInfo.getParentPageId() == null ? view : view.getView(jobFormInfo.getParentPageId());
        if (target instanceof AbstractFormView && jobFormInfo.getCloseCallBack() != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            ((AbstractFormView)target).fireClosedCallBack(jobFormInfo.getCloseCallBack(), returnData);
        }
    }
}
