// Stand-in for the host platform: the control settings of every field a layout (by number or id) shows, in layout order, read from its designer metadata.
package kd.bos.metadata;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

public class FieldApInfoUtils {
    private static final String ALL_STATUS = "init,new,edit,view,submit,audit";

    /** A field without visible states is shown in every status; one without lock states is locked in none. */
    public static Map<String, BillTypeControlInfo> getFullControlInfos(String layoutId, String formId) {
        Map<String, BillTypeControlInfo> infos = new LinkedHashMap<>();
        String id = MetadataDao.getIdByNumber(layoutId, MetaCategory.Form);
        AbstractMetadata meta = MetadataDao.readRuntimeMeta(id == null ? layoutId : id, MetaCategory.Form);
        if (!(meta instanceof FormMetadata)) {
            return infos;
        }
        for (ControlAp<?> item : ((FormMetadata)meta).getItems()) {
            if (!(item instanceof FieldAp) || ((FieldAp)item).getField() == null) {
                continue;
            }
            FieldAp fieldAp = (FieldAp)item;
            Field<?> field = fieldAp.getField();
            BillTypeControlInfo info = new BillTypeControlInfo();
            info.setFieldKey(fieldAp.getKey());
            info.setFieldId(field.getId());
            info.setEntityFieldKey(field.getKey());
            info.setFieldName(fieldAp.getName() == null ? fieldAp.getKey() : fieldAp.getName().getLocaleValue());
            info.setFieldType(field.getClass().getSimpleName());
            info.setMustInput(field.isMustInput());
            info.setMustInputType(field.getMustInputType());
            info.setDefValueType(field.getDefValueType());
            String visible = StringUtils.isBlank(fieldAp.getVisible()) ? ALL_STATUS : fieldAp.getVisible();
            info.getVisibleStatus().addAll(Arrays.asList(visible.split(",")));
            if (StringUtils.isNotBlank(fieldAp.getLock())) {
                info.getLockStatus().addAll(Arrays.asList(fieldAp.getLock().split(",")));
            }
            infos.put(info.getFieldKey(), info);
        }
        return infos;
    }
}
