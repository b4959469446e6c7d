// Stand-in for the host platform: gives each report column its field property, from the report's entity type (a plain text field when the type has none).
package kd.bos.mvc.report;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.ReportColumn;

public class ReportPropUtil {
    public static void createReportType(MainEntityType type, List<ReportColumn> columns) {
        for (ReportColumn column : columns) {
            IDataEntityProperty property = type.findProperty(column.getFieldKey());
            if (property == null) {
                property = type.addProperty(new TextProp(column.getFieldKey()));
            }
            column.setFieldProperty((DynamicProperty)property);
        }
    }
}
