/*
 * Operation parameter editor for choosing the entry that an operation works on. When new data is
 * created, it fills the "OperateParam" combo with entry-type fields from the metadata context
 * passed in custom params. It then preselects the saved EntryId, or the first entry if none is
 * saved. showParameter and returnParameter copy the choice between the model and an
 * EntryOpParameter, and check reports a message when nothing is chosen.
 */
package kd.bos.form.plugin.aduitlog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.metadata.entity.operation.EntryOpParameter;

public class EntryBusLogParaEditPlugin extends AbstractOpParameterPlugin<EntryOpParameter> {

    private static final String OPERATE_PARAM = "OperateParam";
    private static final String PARAMETER = "Parameter";
    private static final String ENTRY_ID = "EntryId";

    public void afterCreateNewData(EventObject e) {
        // "MetaContext" is a list of lists of field maps, and only the first inner list is used.
        // Without it the combo gets no items and no default is set.
        List<List<Map<String, Object>>>  formContext = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParams()
                .get("MetaContext");

        Map<String, Object> parameter = (Map<String, Object>) getView().getFormShowParameter().getCustomParams()
                .get(PARAMETER);

        List<Map<String, Object>> list = null;
        if (formContext != null) {
            list = formContext.get(0);
        }

        updateComboItems(list, parameter);

    }
    
    private void updateComboItems(List<Map<String, Object>> formContext,Map<String, Object> parameter) {
    	List<ComboItem> operateParamItems = new ArrayList<>();
    	if(formContext != null) {
        	for(Map<String, Object> field : formContext) {
        		String fieldType = field.get("_Type_").toString();
                // The six entry kinds are matched case-insensitively. Each match becomes an item
                // with its Name as the caption, in the default locale, and its Id as the value.
                if (fieldType.equalsIgnoreCase("EntryEntity") || fieldType.equalsIgnoreCase("SubEntryEntity") || fieldType.equalsIgnoreCase("TreeEntryEntity")
                        || fieldType.equalsIgnoreCase("JsonSubEntryEntity") || fieldType.equalsIgnoreCase("TreeSubEntryEntity")
                        || fieldType.equalsIgnoreCase("EmbedSubEntryEntity")) {
                    operateParamItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()),field.get("Id").toString()));
                }
        	}
        	//设置下拉项
            ComboEdit combo = (ComboEdit)this.getView().getControl(OPERATE_PARAM);
            combo.setComboItems(operateParamItems);
    	}
    	
    	if(operateParamItems.size()>0) {
            // A saved EntryId takes priority over the first item. With items e1 and e2 and no
            // EntryId, e1 is selected. Nothing is set when there are no items.
            this.getModel().setValue(OPERATE_PARAM,
            		parameter != null && parameter.containsKey(ENTRY_ID) ? parameter.get(ENTRY_ID) : operateParamItems.get(0).getValue());
    	}
    }

    public boolean check(StringBuilder msgBuilder){
        // A null or empty selection appends the localized "select an entry" message and returns
        // false.
        String entryId = (String)this.getModel().getValue(OPERATE_PARAM);
        if (StringUtils.isEmpty(entryId)) {
            msgBuilder.append(ResManager.loadKDString("请选择分录。", "EntryBusLogParaEditPlugin_0", "bos-form-business", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    protected EntryOpParameter createNewOpParameter() {
        return new EntryOpParameter();
    }

    protected IDataEntityType getDataEntityType() {
        return DataEntityType.getDataEntityType(EntryOpParameter.class);
    }

    protected void showParameter(EntryOpParameter v) {
        // Loads the parameter's saved entry id into the combo.
        this.getModel().setValue(OPERATE_PARAM, v.getEntryId());
    }

    protected void returnParameter(EntryOpParameter v) {
        // Writes the combo's current value back into the parameter as its entry id.
        v.setEntryId(this.getModel().getValue(OPERATE_PARAM));
    }


}
