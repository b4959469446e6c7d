/*
 * When a new record is created, the validation message passed in the custom parameter "validteMsg"
 * is shown in the text field.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.form.FormShowParameter;

/**
 * @description: 处理组合字段唯一性校验失败后的描述性文本 比如： 年度:2010 月份:1 币别:人民币 与本币币别重复，请重新选择
 */
public class UniqueValidatePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        getModel().setValue("textfield", parameter.getCustomParam("validteMsg"));
        IDataEntityProperty property = getModel().getDataEntityType().findProperty("title");
        // The title is set only when the form's "title" property is a text area.
        if (property instanceof TextAreaProp) {
            getModel().setValue("title", ResManager.loadKDString("组合字段唯一性校验失败", "UniqueValidatePlugin_0", "bos-form-business"));
        }
    }
}
