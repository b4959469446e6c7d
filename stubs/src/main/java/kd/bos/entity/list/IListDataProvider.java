// Stand-in for the host platform: what a list reads its rows, counts and summaries from.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

public interface IListDataProvider {
    DynamicObjectCollection getData(int start, int limit);

    EntityType getEntityType();

    void setEntityType(EntityType entityType);

    List<ListField> getListFields();

    void setListFields(List<ListField> listFields);

    List<QFilter> getQFilters();

    void setQFilters(List<QFilter> qFilters);

    String getOrderByExpr();

    List<SummaryResult> getSummaryResults();

    int getMaxReturnData();

    void setMaxReturnData(int maxReturnData);

    int getMaxCount();

    int getBillDataCount();

    int getRealCount();

    void setSearch(String search);

    String getSearch();
}
