// Stand-in for the host platform: the state of one run of a job: status, progress, end time and the task's JSON data.
package kd.bos.schedule.api;

/**
 * A new task starts RUNNING; COMPLETED, FAILED and CANCEL count as ended, only FAILED as failure,
 * and any other status as neither.
 */
public class TaskInfo {
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String CANCEL = "CANCEL";

    private String id;
    private String jobId;
    private String status = RUNNING;
    private int progress;
    private long endTime;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isFailure() {
        return FAILED.equals(status);
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status) || CANCEL.equals(status);
    }
}
