// Stand-in for the host platform: the application log service; a test or example puts the implementation in ServiceFactory.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {
    void addBatchLog(List<AppLogInfo> logs);
}
