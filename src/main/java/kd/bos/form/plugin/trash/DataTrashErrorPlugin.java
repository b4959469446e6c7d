/*
 * Form plugin that, when the form creates its new data, fills the textareafield field with a
 * localized text listing five possible causes of a failed restore, ending with advice to restore
 * manually.
 */
package kd.bos.form.plugin.trash;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataTrashErrorPlugin extends AbstractFormPlugin {

    public DataTrashErrorPlugin() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("textareafield", ResManager.loadKDString("恢复失败，可能是下列原因：\n" +
                "1. 有字段要求唯一，恢复时已被占用；\n" +
                "2. 表结构发生变化，恢复字段缺失或不兼容；\n" +
                "3. 恢复时目标表正在修改，可稍后再试；\n" +
                "4. 恢复时数据已过期被清理；\n" +
                "5. 建议手动恢复。","DataTrashErrorPlugin_0",
                "bos-form-business",new Object[]{}));
    }
}
