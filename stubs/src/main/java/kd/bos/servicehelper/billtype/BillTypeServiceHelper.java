// Stand-in for the host platform: the layouts of a form (PC or mobile), read from the designer metadata registry: id, number, name.
package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

public class BillTypeServiceHelper {
    public static List<Map<String, Object>> getBillLayoutByFormId(String formId, boolean isPc) {
        List<Map<String, Object>> layouts = new ArrayList<>();
        for (AbstractMetadata meta : MetadataDao.getMetas(MetaCategory.Form)) {
            FormMetadata form = (FormMetadata)meta;
            if (formId.equalsIgnoreCase(form.getBizFormId()) && form.isMobile() != isPc) {
                Map<String, Object> layout = new HashMap<>();
                layout.put("id", form.getId());
                layout.put("number", form.getKey());
                layout.put("name", form.getName());
                layouts.add(layout);
            }
        }
        return layouts;
    }
}
