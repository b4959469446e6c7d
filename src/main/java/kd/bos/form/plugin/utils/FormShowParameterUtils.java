/*
 * Turns the return data of a closed-callback event into a BaseShowParameter that opens the chosen
 * form either as a modal dialog or in a new main tab, carrying the API type and optional app id as
 * custom params.
 */
package kd.bos.form.plugin.utils;

import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.sdk.annotation.SdkPublic;

/**
 * 打开单据参数生成器，根据关闭回调的返回数据构建打开单据参数。
 */
@SdkPublic
public class FormShowParameterUtils {

   private final static String KEY_API_SERVICE_TYPE = "apiservicetype";

   /**
    * 构建打开单据参数
    */
   public static BaseShowParameter getFormShowParameter(ClosedCallBackEvent closedCallBackEvent){
       Object returnData = closedCallBackEvent.getReturnData();
        // A callback closed without return data yields null, so callers must check the result
        // before showing it.
        if (Objects.isNull(returnData))  return null;
       // The return data must be a Map holding formId, apiType and appId; any other type fails
       // this cast with ClassCastException.
       Map<String,String> params       = (Map<String, String>) returnData;
       String              formId      = params.get("formId");
       String              apiType     = params.get("apiType");
       String              appId       = params.get("appId");

       BaseShowParameter baseShowParameter = new BaseShowParameter();

       if(StringUtils.isNotBlank(appId)){
           baseShowParameter.setCustomParam("appId",appId);
       }
       baseShowParameter.setFormId(formId);
       // MainNewTabPage is the default; only apiType "1" switches to Modal, and any other or
       // missing value keeps the tab.
       baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
       if ("1".equals(apiType)) {
           baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
       }
       // apiType is stored under apiservicetype even when it is null, while appId is set only when
       // it is not blank.
       baseShowParameter.setCustomParam(KEY_API_SERVICE_TYPE, apiType);
       return baseShowParameter;
   }

}
