/*
 * Form plugin that searches diagnostic trace logs through RedisThreadTraceHelper and fills an
 * entry grid with one row per trace block. The search button clears the grid, queries with the
 * index, keyword and limit fields, and keeps only rows whose Redis or DB count reaches the count
 * field. Clicking a row's message link opens a modal detail form with that message. Grid rows are
 * filled on the model and pushed to the client row by row.
 */
package kd.bos.form.plugin.diagnostic;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.KDDateUtils;

public class RedisThreadTracePlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String KEY_ENTRY = "entryentity";

    private static final String TXT_INDEX = "indexname";
    private static final String TXT_KEYWORD = "keyword";
    private static final String COMBO_LIMIT = "limit";
    private static final String COMBO_COUNT = "count";

    private static final String BTN_SEARCH = "searchbtn";
    private static final String BTN_CLEAR = "clearap";


    /**
     * The grid must get this plugin as its hyperlink listener, or hyperLinkClick is never called
     * for message links.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_SEARCH, BTN_CLEAR);
        EntryGrid entryGrid = getView().getControl(KEY_ENTRY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Clearing first makes each search replace the earlier rows rather than append to them.
        if (BTN_SEARCH.equals(key)) {
            doClear();
            doSearch();
        } else if (BTN_CLEAR.equals(key)) {
            doClear();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        if (fieldName.equals("message")) {
            int row = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY);
            DynamicObject entryData = this.getModel().getEntryRowEntity(KEY_ENTRY, row);
            String message = entryData.getString("message");
            String id = entryData.getString("key");
            FormShowParameter formShowParameter = new FormShowParameter();
            // The full block text goes to the detail form as the custom parameter value, and the
            // hit id is shown as the caption.
            formShowParameter.setFormId("bos_redisbigkey_detail");
            formShowParameter.setCustomParam("value", message);

            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCaption(id);
            this.getView().showForm(formShowParameter);
        }
    }

    private void doClear() {
        this.getModel().deleteEntryData(KEY_ENTRY);
        this.getView().updateView(KEY_ENTRY);
    }

    /**
     * Blank index and keyword values are replaced with defaults by the helper, but the limit and
     * count fields must hold integers or parseInt throws. An IOException from the search is
     * rethrown unchecked.
     */
    private void doSearch() {
        String index = getModel().getValue(TXT_INDEX).toString();
        String keyword = getModel().getValue(TXT_KEYWORD).toString();
        int limit = Integer.parseInt(getModel().getValue(COMBO_LIMIT).toString());
        int count = Integer.parseInt(getModel().getValue(COMBO_COUNT).toString());
        try {
            List<Map<String, Object>> logList = RedisThreadTraceHelper.queryData(index, keyword, limit);
            logList = RedisThreadTraceHelper.filterLog(logList, count);
            showMessage(logList);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty result returns before touching the model, so the grid stays cleared.
     */
    private void showMessage(List<Map<String, Object>> logList) {
        if (logList.isEmpty()) {
            return;
        }
        EntryGrid grid = getView().getControl(KEY_ENTRY);
        IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
        int size = logList.size();

        // All rows are created in one batch between beginInit and endInit, and their indexes come
        // back in the same order as logList.
        getModel().beginInit();
        int[] rows = getModel().batchCreateNewEntryRow(KEY_ENTRY, size);
        for (int i = 0; i < size; i++) {
            int rowIndex = rows[i];
            Map<String, Object> log = logList.get(i);
            DynamicObject rowObj = this.getModel().getEntryRowEntity(KEY_ENTRY, rowIndex);
            rowObj.set("key", log.get("key"));
            rowObj.set("index", log.get("index"));
            // The source maps use camelCase keys such as instanceId and xAxis, while the row
            // fields are all lowercase.
            rowObj.set("instanceid", log.get("instanceId"));
            rowObj.set("xaxis", log.get("xAxis"));
            try {
                // xaxis keeps the raw text, and xaxis1 gets it parsed as yyyy-MM-dd HH:mm:ss in
                // the user's time zone. A non-string value or a parse failure leaves xaxis1 unset.
                Object date = log.get("xAxis");
                if (date instanceof String) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dateFormat.setTimeZone(KDDateUtils.getUserTimeZone());
                    Date xaxis = dateFormat.parse((String) date);
                    rowObj.set("xaxis1", xaxis);
                }
            } catch (ParseException e) {
                // leave xaxis1 empty when the time text can't be parsed
            }
            rowObj.set("appname", log.get("appName"));
            rowObj.set("assisttype", log.get("assistType"));
            rowObj.set("summary", log.get("summary"));
            rowObj.set("redismax", log.get("redismax"));
            rowObj.set("dbmax", log.get("dbmax"));
            rowObj.set("message", log.get("message"));
            // Each filled row's bound values are sent to the client grid right away, and the view
            // is refreshed once after endInit.
            BindingContext bindCtx = new BindingContext(rowObj.getDataEntityType(), rowObj, rowIndex);
            List<Object> rowValues = grid.getRowBindValue(bindCtx);
            viewProxy.appendRow(grid.getKey(), rowValues);
        }
        getModel().endInit();
        this.getView().updateView(KEY_ENTRY);
    }
}
