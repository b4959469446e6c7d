// Stand-in for the host platform: a run of a job: its progress and the custom data (JSON) its task fed back.
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String jobId;
    private int progress;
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

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
