// Stand-in for the host platform: a daily statistics collector.
package kd.bos.portal.datalog.service;

import java.util.List;
import java.util.Map;

public interface IDataCollectService {
    Map<String, Object> collectData();

    List<Map<String, Object>> collectBatchData();
}
