// Stand-in for the host platform: the application log service interface; the registry hands in ILogServiceImpl.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {
    void addBatchLog(List<AppLogInfo> logs);
}
