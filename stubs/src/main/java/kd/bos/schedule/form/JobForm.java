// Stand-in for the host platform: runs a realtime job behind a progress form. The form is shown from the caller, the
// task runs (here, at once on this thread), and the form closes returning {"taskinfo": the task info as JSON} to the callback.
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static final String PROGRESS_FORM = "bos_jobprogress";

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PROGRESS_FORM);
        parameter.setCaption(jobFormInfo.getCaption());
        parameter.setParentPageId(parentView.getPageId());
        parameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parentView.showForm(parameter);
        AbstractFormView progressView = new AbstractFormView(parameter, null);
        TaskInfo taskInfo = run(jobFormInfo.getJobInfo());
        progressView.returnDataToParent(Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(taskInfo)));
        progressView.close();
    }

    /** Creates the job's task class and runs it with the job's parameters; the task info holds what it fed back. */
    private static TaskInfo run(JobInfo jobInfo) {
        AbstractTask task;
        try {
            task = (AbstractTask)Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        task.execute(RequestContext.get(), jobInfo.getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        taskInfo.setJobId(jobInfo.getId());
        taskInfo.setProgress(task.getProgress());
        taskInfo.setData(task.getCustomData() == null ? null : SerializationUtils.toJsonString(task.getCustomData()));
        return taskInfo;
    }
}
