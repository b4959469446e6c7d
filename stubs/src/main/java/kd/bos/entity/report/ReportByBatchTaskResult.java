// Stand-in for the host platform: the result of a large-data report's batch task, with its load info.
package kd.bos.entity.report;

public class ReportByBatchTaskResult {
    private final BatchLoadInfo batchLoadInfo;

    public ReportByBatchTaskResult(Integer estimateTotalRowCount) {
        this.batchLoadInfo = new BatchLoadInfo(estimateTotalRowCount);
    }

    public BatchLoadInfo getBatchLoadInfo() {
        return batchLoadInfo;
    }

    public static class BatchLoadInfo {
        private final Integer estimateTotalRowCount;

        BatchLoadInfo(Integer estimateTotalRowCount) {
            this.estimateTotalRowCount = estimateTotalRowCount;
        }

        public Integer getEstimateTotalRowCount() {
            return estimateTotalRowCount;
        }
    }
}
