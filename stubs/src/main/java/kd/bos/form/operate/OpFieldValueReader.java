// Stand-in for the host platform: reads field values of the view's bills from the store (the bill number by key).
package kd.bos.form.operate;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;

public class OpFieldValueReader {
    private final IFormView view;

    private OpFieldValueReader(IFormView view) {
        this.view = view;
    }

    public static OpFieldValueReader get(IFormView view) {
        return new OpFieldValueReader(view);
    }

    public String getBillNo(Object pkValue) {
        MainEntityType type = view.getModel().getDataEntityType();
        DynamicObject bill = MemoryStore.get(type.getName(), pkValue);
        if (bill == null || !(type instanceof BillEntityType) || !bill.containsProperty(((BillEntityType)type).getBillNo())) {
            return null;
        }
        return bill.getString(((BillEntityType)type).getBillNo());
    }
}
