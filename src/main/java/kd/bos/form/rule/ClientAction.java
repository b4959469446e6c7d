/*
 * Form rule action that queues its actionId on the client view proxy once for each row the rule
 * touched. Callers fill actionId and dependencyFields, usually through setParameter, before
 * execute runs. For each row, execute picks a target: -1 for the whole form, an entry row index,
 * or an entry row index plus its parent row index for an embedded sub-entry grid. A row is skipped
 * when its entry grid is stopping cell updates.
 */
package kd.bos.form.rule;

import java.util.List;
import java.util.Map;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.control.EntryGrid;

public class ClientAction extends FormAction
{
    private String actionId;
    private List<String> dependencyFields;

    public void setParameter(Map<String, Object> param)
    {
        this.actionId = (String)param.get("actionId");
        // An unchecked raw List cast, and the value stays null if the key is absent;
        // isLockWholeEntry treats null as no dependencies.
        this.dependencyFields = ((List)param.get("dependencyFields"));
    }

    public String getActionId()
    {
        return this.actionId;
    }

    public void setActionId(String actionId)
    {
        this.actionId = actionId;
    }

    public List<String> getDependencyFields()
    {
        return this.dependencyFields;
    }

    public void setDependencyFields(List<String> dependencyFields)
    {
        this.dependencyFields = dependencyFields;
    }

    public void execute(FormRuleExecuteContext executeContext)
    {
        MainEntityType mainEntityType = executeContext.getModel().getDataEntityType();
        IClientViewProxy proxy = (IClientViewProxy)executeContext.getView().getService(IClientViewProxy.class);

        for (RowDataEntity rowDataEntity : executeContext.getDataEntities())
        {
            // Both stay -1 when a dependency field sits on the main entity or the row is not an
            // entry row, so the action targets the whole form.
            int index = -1;
            int parentIndex = -1;
//            判断依赖字段是否锁定整个分录
            if (!isLockWholeEntry(mainEntityType))
            {
//                判断是否在分录界面
                if ((rowDataEntity.getDataEntity().getDynamicObjectType() instanceof EntryType))
                {
//                    分录Grid停止更新单元格时，不下发该行的规则动作
                    index = rowDataEntity.getRowIndex();
                    EntryGrid entryGrid = (EntryGrid)executeContext.getView().getControl(rowDataEntity.getDataEntity().getDynamicObjectType().getName());
                    if ((entryGrid != null) && (entryGrid.isStopUpdateCell()))
                    {
                        // The row gets no rule action at all, not even a whole-form one.
                        continue;
                    }
//                    字段为子分录的情况获取父分录行
                    if (entryGrid instanceof EmbedSubEntryGrid)
                    {
                        parentIndex = rowDataEntity.getParentRowIndex();
                    }
                }
            }

            // Chooses the proxy overload: with parentIndex at -1 only the row index is sent,
            // otherwise the sub-entry row and its parent row.
            if (parentIndex == -1)
            {
                proxy.addRuleAction(this.actionId, index);
            }
            else
            {
                proxy.addRuleAction(this.actionId, index, parentIndex);
            }
        }
    }

    /**
     * Returns true as soon as any dependency field's parent is the main entity itself, meaning it
     * is a header field rather than an entry field; null dependencies return false.
     */
    private boolean isLockWholeEntry(MainEntityType mainEntityType)
    {
        if (this.dependencyFields == null)
        {
            return false;
        }
        return this.dependencyFields.stream()
                .anyMatch(field -> mainEntityType.findProperty(field).getParent() instanceof MainEntityType);
    }
}
