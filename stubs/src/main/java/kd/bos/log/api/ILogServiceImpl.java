// Stand-in for the host platform: the application log service the registry hands in; keeps the logs it is given, readable by a caller.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.List;

public class ILogServiceImpl implements ILogService {
    private final List<AppLogInfo> logs = new ArrayList<>();

    public void addBatchLog(List<AppLogInfo> logs) {
        this.logs.addAll(logs);
    }

    public List<AppLogInfo> getLogs() {
        return logs;
    }
}
