/*
 * The basic info of a layout scheme: the form it is for (the base data field formnumber, whose
 * primary key is the form id) and the layout of that form it starts from (the combo layoutnumber_d,
 * holding a layout number). The combo offers the form's PC layouts; with none chosen, the first
 * layout is taken. Values are set between beginInit and endInit, so they fire no property change:
 * the edit plug-in rebuilds the control grid itself after each step.
 */
package kd.bos.form.plugin.layoutscheme.scheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;

public class LayoutSchemeBasicInfoWidget {
    private static final String KEY_FORMNUMBER = "formnumber";
    private static final String KEY_LAYOUT = "layoutnumber_d";

    private final IFormView view;
    private final IDataModel model;

    protected LayoutSchemeBasicInfoWidget(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    /** Offers the chosen form's layouts and keeps the stored layout, or takes the first. */
    protected void init() {
        bindLayouts(false);
    }

    /** The id of the chosen form, or null while none is chosen. */
    protected String getFormId() {
        DynamicObject form = (DynamicObject)model.getValue(KEY_FORMNUMBER);
        return form == null ? null : String.valueOf(form.getPkValue());
    }

    /** The number of the chosen layout, or null. */
    protected String getLayoutId() {
        Object layout = model.getValue(KEY_LAYOUT);
        return StringUtils.isBlank(layout) ? null : layout.toString();
    }

    /** Another form was chosen: its layouts are offered and its first layout is taken. */
    protected void changeForm() {
        bindLayouts(true);
    }

    /** Another layout was chosen: the combo shows it. */
    protected void changeLayout(String layoutId) {
        view.updateView(KEY_LAYOUT);
    }

    private void bindLayouts(boolean reset) {
        String formId = getFormId();
        List<ComboItem> items = new ArrayList<>();
        List<Map<String, Object>> layouts = formId == null ? new ArrayList<>()
            : BillTypeServiceHelper.getBillLayoutByFormId(formId, true);
        for (Map<String, Object> layout : layouts) {
            ILocaleString name = (ILocaleString)layout.get("name");
            items.add(new ComboItem(new LocaleString(name == null ? null : name.getLocaleValue()), layout.get("number")));
        }
        ComboEdit combo = view.getControl(KEY_LAYOUT);
        combo.setComboItems(items);
        if (reset || getLayoutId() == null) {
            model.beginInit();
            model.setValue(KEY_LAYOUT, layouts.isEmpty() ? null : layouts.get(0).get("number"));
            model.endInit();
        }
        view.updateView(KEY_LAYOUT);
    }
}
