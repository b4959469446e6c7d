/*
 * An ES-backed list data provider that always adds an "orgid" field to the list fields before
 * handing them to the base class.
 */
package kd.bos.form.plugin.aduitlog;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.logbill.ESDataProvider;

class AduitLogListDataProviderWrapper extends ESDataProvider {

    AduitLogListDataProviderWrapper(IFormView formView) {
        super(formView);
    }

    @Override
    public void setListFields(List<ListField> listFields) {
        // The list key, field name, key and property name are all "orgid". The caller's list is
        // changed in place, so calling this twice adds orgid twice.
        ListField listField = new ListField();
        listField.setListFieldKey("orgid");
        listField.setFieldName("orgid");
        listField.setKey("orgid");
        DynamicProperty dynamicProperty = new DynamicProperty();
        dynamicProperty.setName("orgid");
        listField.setFieldProp(dynamicProperty);
        listFields.add(listField);
        super.setListFields(listFields);
    }
}
