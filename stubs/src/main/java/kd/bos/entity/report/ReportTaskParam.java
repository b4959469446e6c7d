// Stand-in for the host platform: the task of a report list control (id and type).
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportTaskParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private String taskId;
    private String taskType;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
