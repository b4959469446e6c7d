// Stand-in for the host platform: the stored assignment of a layout scheme (an annotated entity; the ORM caches its query results by type).
package kd.bos.entity.bill;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

@DataEntityTypeAttribute(tableName = "t_bas_layoutschemeassign")
public class BillLayoutSchemeAssignEntity {
}
