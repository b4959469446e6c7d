/*
 * Handles an AI assistant command that looks up bills of a given form by bill number or primary
 * key and answers with a selectable list. doAICommand requires dev-portal permission or admin
 * status, then runs queryBillByNo and chooses the reply by how many rows come back. A single hit
 * also pushes an open-menu command to the client through sendOpenFormAICommand, which finds its
 * target with getAIToken. formMutiData turns the row maps, keyed pkId and billNo, into the UI
 * response, taking the title, logo and name from the form's app metadata.
 */
package kd.bos.ai.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ai.model.AICommandType;
import kd.bos.ai.model.CommandModel;
import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.UiNameModel;
import kd.bos.ai.util.AICommandUtil;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SessionQuery;
import kd.bos.web.DispatchServiceHelper;

public class BillNoSearchPlugin extends AbstractBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BillNoSearchPlugin.class);
    /**
     * Resource project name passed to every ResManager.loadKDString call here.
     */
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    @Override
    public void doAICommand(AICommandEvent e) {
        // Either dev-portal permission or admin status is enough; because of the short-circuit,
        // the admin check runs only when the permission check fails.
        boolean hasDevPortalPerm = hasDevPortalPerm();
        if (!hasDevPortalPerm && !isAdminUser()) { // 没权限，则直接返回错误
            ApiResult result = ApiResult.fail(ResManager.loadKDString("未经授权的访问。", "OpenBillServicePlugin_18", BOS_FORM_BUSINESS, new Object[0]));
            e.setResult(result);
            return;
        }
        // All parameters are read as strings; a non-blank pkId takes precedence over billNo in the
        // query.
        Map<String, Object> parameter =e.getCommand().getParameter();
        String billNo = (String) parameter.get("billNo");
        String formId = (String) parameter.get("formId");
        String pkId = (String) parameter.get("pkId");
        String limit = (String) parameter.get("billNoSearchLimit");
        List<Map<String, Object>> newBillNoDtos = new ArrayList<>();
        boolean hasError = false;
        ApiResult ret = null;
        // Any failure, including the KDException thrown for a non-bill form, becomes an exception
        // result and ends the command before any reply model is built.
        try {
            newBillNoDtos = queryBillByNo(formId, billNo, pkId);
        } catch (Exception e1) {
            hasError = true;
            log.error(e1);
            e.setResult(ApiResult.ex(e1));
        }
        if(hasError) {
            log.info(String.format("小K单据编号搜索： 传参 %s %s %s", billNo, formId, limit));
            return;
        }
        if (newBillNoDtos.isEmpty()) { // 没找到单据，直接返回，让调用端，把结果在智能客服对话框里显示的UI效果
            ret = ApiResult.fail(ResManager.loadKDString("未找到匹配的单据", "BillNoSearchPlugin_0", BOS_FORM_BUSINESS, new Object[0]));
        } else if (newBillNoDtos.size() == 1) { // 找到一个单据，直接发消息给前端
            sendOpenFormAICommand(parameter, newBillNoDtos, formId);
            ret = ApiResult.success(formMutiData(newBillNoDtos, formId));
        } else { // 找到多个单据，通过return把结果返回给前端
            ret = ApiResult.success(formMutiData(newBillNoDtos, formId));
        }
        e.setResult(ret);
        log.info("小K单据编号搜索： 传参 {} {} {}, 小K单据编号搜索结果如下：{}", billNo, formId, limit, SerializationUtils.toJsonString(newBillNoDtos));
    }


    private List<Map<String, Object>> queryBillByNo(String formId, String billNo, String pkId) {
        List<Map<String, Object>> newBillNoDtos = new ArrayList<>();
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        //若非是单据类型，则报错
        if (!(dt instanceof BillEntityType)) {
            throw new KDException(ResManager.loadKDString("非单据类型的表单", "BillNoSearchPlugin_1", BOS_FORM_BUSINESS, new Object[0]));
        }
        //拼装查询条件
        BillEntityType billEntityType = (BillEntityType) dt;
        QFilter[] filters = new QFilter[1];
        String billNoField = billEntityType.getBillNo();
        if(StringUtils.isBlank(pkId)) {
            // Fuzzy match on the form's own bill-number field: billNo 001 becomes %001% and
            // matches any bill containing it, so several rows may come back.
            filters[0] = new QFilter(billNoField, "like", "%" + billNo + "%");
        } else {
            // A primary key yields at most one row, which leads to the single-match path in
            // doAICommand.
            filters[0] = new QFilter("id", "=", pkId);
        }
        //查询单据
        DynamicObjectCollection bills = QueryServiceHelper.query(formId, "id," + billNoField, filters, null);
        //解析查询结果
        for (DynamicObject bill : bills) {
            // Each row becomes a map keyed pkId and billNo; formMutiData and sendOpenFormAICommand
            // read these keys back.
            Map<String, Object> map = new HashMap<>();
            map.put("pkId", bill.getString("Id"));
            map.put("billNo", bill.getString(billNoField));
            newBillNoDtos.add(map);
        }
        return newBillNoDtos;
    }


    /**
     * 通过AICommand告诉前端，打开这个form
     */
    private void sendOpenFormAICommand(Map<String, Object> parameter, List<Map<String, Object>> newBillNoDtos, String formId) {
        long aitokenStart = System.currentTimeMillis();
        // The timings taken around each step feed only the info logs below.
        String aitoken = getAIToken(parameter);
        long aitokenEnd = System.currentTimeMillis();
        CommandModel command = new CommandModel();
        command.setType(AICommandType.OPEN_MENU.getCommand());
        Map<String, Object> para = new HashMap<>();
        // Only the first row is opened; this method is called only when the list has exactly one
        // row.
        para.put("pkId", newBillNoDtos.get(0).get("pkId"));
        para.put("formId", formId);
        command.setPara(para);
        // Without a token the command goes to every session of the current user in this account,
        // so every open client receives it.
        if (StringUtils.isBlank(aitoken)) {
            long getUserSessionsStart = System.currentTimeMillis();
            RequestContext requestContext = RequestContext.get();
            List<String> sessionIds = SessionQuery.getUserSessions(requestContext.getAccountId(), requestContext.getUserId());
            long getUserSessionsEnd = System.currentTimeMillis();
            for (String id : sessionIds) {
                AICommandUtil.sendOpenMenuCommand(id, command);
            }
            long sendOpenMenuCommandEnd = System.currentTimeMillis();
            log.info("getAiTokenFromCache take times:{}, aitoken==null || aitoken.isEmpty() = true, getUserSessions take times: {}, sessionids len {}, sendOpenMenuCommand take times: {}",
                 (aitokenEnd-aitokenStart), (getUserSessionsEnd-getUserSessionsStart), sessionIds.size(), (sendOpenMenuCommandEnd-getUserSessionsEnd));
        } else {
            log.info("getAiTokenFromCache take times:{}, aitoken==null || aitoken.isEmpty() = false", (aitokenEnd-aitokenStart));
            // With a token, only that one target receives the command.
            AICommandUtil.sendOpenMenuCommand(aitoken, command);
        }
    }

    /**
     * 将List<Map<String, Object>>的行复数据，转成智能客服UI所接受的数据给回来，让智能助手告诉客户，下一步的选择
     */
    private ResponseModel formMutiData(List<Map<String, Object>> newBillNoDtos, String formId) {
        // The cast holds because queryBillByNo has already rejected non-bill forms for the same
        // formId.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
        String number = dt.getAppId();
        if(StringUtils.isEmpty(number)) {
            log.warn("formId:" + formId + " 应用编码为空：" + number);
        }
        // The app number from metadata is mapped to a biz app id, and that app's record is loaded
        // from cache for its image and localized name.
        String bizAppId = StringUtils.isEmpty(number) ? "" : AppReader.getAppIdByNumber(number);
        Map<Object, DynamicObject> bizappMap = BusinessDataServiceHelper.loadFromCache(new Object[]{bizAppId},
                "bos_devportal_bizapp");
        DynamicObject bizAppObj = bizappMap.get(bizAppId);
        String formName = dt.getName() == null ? "" : dt.getName();
        // Uses a fixed default icon when the app record is missing or has no image.
        String logo = bizAppObj == null || bizAppObj.get("image") == null ? "icons/pc/application/gongyingxietong_48_48.png" : (String)bizAppObj.get("image");
        // The form name is preferred; the app's localized name is used only when the form name is
        // blank and the app record was found.
        String appName =  StringUtils.isBlank(formName) && bizAppObj != null ? bizAppObj.getLocaleString("name").getLocaleValue() : formName ;

        List<UiNameModel.SelectItem> items = new ArrayList<>(10);
        for (Map<String, Object> map : newBillNoDtos) {
            UiNameModel.SelectItem item = new UiNameModel.SelectItem((String) map.get("pkId"), (String) map.get("billNo"));
            items.add(item);
        }
        List<UiNameModel.AppItem> appItems = new ArrayList<>();
        appItems.add(new UiNameModel.AppItem(appName, logo, formName, items));
        String title = ResManager.loadKDString("您要打开哪个单据？", "BillNoSearchPlugin_2", BOS_FORM_BUSINESS, new Object[0]);
        // Two or more rows keep the title that asks the user to choose; a single row gets the
        // opened title, since sendOpenFormAICommand has already run.
        if (newBillNoDtos.size() == 1) {
            title = ResManager.loadKDString("单据已打开", "BillNoSearchPlugin_3", BOS_FORM_BUSINESS, new Object[0]);
        }
        UiNameModel uiNameModel = new UiNameModel(title, appItems);
        return ResponseModel.createUiNameResponse(uiNameModel);
    }


    private String getAIToken(Map<String, Object> parameter) {
        RequestContext requestContext = RequestContext.get();
        String aitoken = requestContext.getGlobalSessionId();
        // An explicit kdSessionId parameter wins; otherwise the token is looked up in the shared
        // cache by the user's open id.
        if (parameter.get("kdSessionId") != null) {
            aitoken = parameter.get("kdSessionId").toString();
        } else {
            aitoken = getAiTokenFromCache(requestContext.getUserOpenId());
        }
        return aitoken;
    }

    /**
     * 如果是其它端，通过cache，获取coponent模式下的aitoken
     */
    private String getAiTokenFromCache(String openId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
        // The key is the open id with a prefix, so openId u1 gives aitoken_u1, looked up under the
        // ai_command type.
        String key = "aitoken_" + openId;
        return (String) cache.get(getType4Command(), key);
    }

    /**
     * Cache的Type4command
     */
    private String getType4Command() {
        return "ai_command";
    }



    private boolean isAdminUser() {
        long userId = RequestContext.get().getCurrUserId();
        // Remote call to the permission service with the current user id.
        return (Boolean) DispatchServiceHelper.invokeBOSService("PermissionService",
            "isAdminUser", new Object[] {userId});
    }

    private boolean hasDevPortalPerm() {
        long userId = RequestContext.get().getCurrUserId();
        CheckPermissionReq req = new CheckPermissionReq(userId, null,
            null, "pc_devportal_main", "47150e89000000ac");
        PermResult permResult = (PermResult) DispatchServiceHelper.invokeBOSService("PermissionService",
            "checkPermission", new Object[] {req});
        // A missing result counts as no permission.
        return permResult != null && permResult.isOk();
    }



}
