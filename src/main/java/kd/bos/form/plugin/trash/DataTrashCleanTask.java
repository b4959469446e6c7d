/*
 * Scheduled task that ignores its context and parameters and asks DataTrashService to remove
 * expired recycle-bin data.
 */
package kd.bos.form.plugin.trash;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.operation.trash.DataTrashService;

public class DataTrashCleanTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DataTrashService.create().cleanExpiredData();
    }
}
