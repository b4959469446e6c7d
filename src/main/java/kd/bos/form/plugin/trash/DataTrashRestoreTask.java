/*
 * Restores many recycle-bin records as a stoppable realtime job. startTask, called from the list
 * plugin, serializes the keys and the caller's client and IP into the job parameters. It then
 * opens a progress form whose close callback returns to the calling plugin. execute rebuilds the
 * request context, restores the keys in batches of 100 while reporting progress, and finally feeds
 * back custom data that the callback reads.
 */
package kd.bos.form.plugin.trash;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.operation.trash.DataTrashService;

/**
 * 数据恢复任务
 *
 */
public class DataTrashRestoreTask extends AbstractTask {
	private Log logger = LogFactory.getLog(DataTrashRestoreTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		try {
			// The client and IP of the user who started the restore are copied back from the job
			// parameters into the task's request context.
			recoverRequestContext(requestContext, map);

			String ids = (String) map.get("ids");
			List<?> idList = SerializationUtils.fromJsonStringToList(ids, Object.class);
			int count = idList.size();
			DataTrashService dataTrashService = DataTrashService.create();
			// Stopping is checked only between batches, so a batch of up to 100 keys that has
			// started always finishes.
			for (int i = 0; i < idList.size() && !this.isStop(); i = i + 100) {
				List<?> pks = idList.subList(i, i + Math.min(100, count - i));
				dataTrashService.restore(pks.toArray());
				// Progress stays below 100 until the loop ends; with 250 keys, the batches report
				// 39, 79 and 99, and then 100 follows.
				double percent = i + 100 > count ? 99 : (i + 100) / (double) count * 99;
				feedbackProgress((int) percent);
			}
			// 100 and an empty result are sent even when the loop ended because of a stop request.
			feedbackProgress(100);
			Map<String, Object> result = new HashMap<>(16);
			this.feedbackCustomdata(result);
		} catch (Exception ex) {
			Map<String, Object> result = new HashMap<>(16);
			// Only this path sets success to the string "false", which the list plugin's
			// closedCallBack tests for.
			result.put("success", "false");
			this.feedbackCustomdata(result);
			logger.error(ex);
		}
	}

	/**
	 * 恢复请求上下文
	 */
	private void recoverRequestContext(RequestContext requestContext, Map<String, Object> map) {
		// Failures here are logged and swallowed, so the restore still runs with the context left
		// as it was.
		try {
			String originClient = map.getOrDefault("originClient", "").toString();
			String originIp = map.getOrDefault("originIp", "").toString();
			if (StringUtils.isNotBlank(originClient)) {
				requestContext.setClient(originClient);
			}
			if (StringUtils.isNotBlank(originIp)) {
				requestContext.setLoginIP(originIp);
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/*
	 * 启动恢复实时任务 pks 恢复的数据列表
	 */
	public static void startTask(Object[] pks, AbstractFormPlugin formPlugin, String callActionId) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("bos");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setlName(new LocaleString("DataTrashRestoreTask"));
		// The job number includes the key count, for example DataTrashRestoreTask_5 for five keys.
		jobInfo.setNumber("DataTrashRestoreTask_" + pks.length);
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname(DataTrashRestoreTask.class.getName());
		jobInfo.setCanStop(Boolean.TRUE);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		Map<String, Object> params = new HashMap<>(16);
		params.put("ids", SerializationUtils.toJsonString(pks));
		params.put("originClient", RequestContext.get().getClient());
		params.put("originIp", RequestContext.get().getLoginIP());
		jobInfo.setParams(params);
		// 指定关闭后回调的插件
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin.getClass().getName(), callActionId);
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption(ResManager.loadKDString("任务执行进度", "DataTrashRestoreTask_0",
				"bos-form-business", new Object[] {}));
		jobFormInfo.setCanBackground(false);
		jobFormInfo.setCanStop(true);
		// The callback names the calling plugin's class and the action id, so closing the progress
		// form reaches that plugin's closedCallBack.
		jobFormInfo.setCloseCallBack(closeCallBack);
		JobForm.dispatch(jobFormInfo, formPlugin.getView());
	}
}
