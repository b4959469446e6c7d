/*
 * Lists the form layouts built on a given base entity and hands the chosen one back to the form
 * that opened this view. Before data binding, beforeBindData reads the "context" custom parameter
 * and queries designer metadata for matching forms. It then fills one layoutlist row per result.
 * On the OK button, getCurrentSelector packs the selected row together with the caller's itemId,
 * metaType and propertyName into a map, and returnData passes that map to the parent. A click on
 * either registered button then closes the view.
 */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.dao.designer.DesignerMetaDao;
import kd.bos.orm.query.QFilter;

public class BaseLayoutPlugin extends AbstractFormPlugin {
   private static final String KEY_BTNOK = "btnok";
   private static final String KEY_FNUMBER = "fnumber";
   private static final String KEY_FNAME = "fname";
   private static final String MODEL_TYPE = "ModelType";
   private static final String BASEENTITYID = "BaseEntityId";
   private static final String BASE_FORM_MODEL = "BaseFormModel";

   public void initialize() {
      super.initialize();
      this.addClickListeners(new String[]{"btnok"});
   }

   public void registerListener(EventObject e) {
      Button btn = (Button)this.getControl("btnok");
      btn.addClickListener(this);
      Button btnCancel = (Button)this.getControl("btncancel");
      btnCancel.addClickListener(this);
   }

   public void click(EventObject evt) {
      // Only the OK button returns data. Cancel falls through to the close below, and OK also
      // closes the view when no row is selected.
      if (((Button)evt.getSource()).getKey().equals("btnok")) {
         this.returnData();
      }

      this.getView().close();
   }

   public void beforeBindData(EventObject e) {
      super.beforeBindData(e);
      FormShowParameter formShowParameter = this.getView().getFormShowParameter();
      // The context arrives either as a Map or as a JSON array of maps. For an array, only the
      // first element is used, and an empty array leaves the list blank.
      Object ctx = formShowParameter.getCustomParam("context");
      if (ctx == null) {
         return;
      }

      Map map;
      if (ctx instanceof Map) {
         map = (Map)ctx;
      } else {
         List<Map<String, Object>> list = (List<Map<String, Object>>)SerializationUtils.fromJsonStringToList(ctx.toString(), Map.class);
         if (list.size() <= 0) {
            return;
         }

         map = (Map)list.get(0);
      }

      String modelType = "BaseFormModel";
      String baseEntitId;
      // A context whose _Type_ is UserField always uses the fixed entity id below. Any other
      // context must carry BaseEntityId, or no rows are loaded.
      if ("UserField".equals(map.get("_Type_"))) {
         baseEntitId = "68bde9ca00000eac";
      } else {
         if (!map.containsKey("BaseEntityId")) {
            return;
         }

         baseEntitId = map.get("BaseEntityId").toString();
      }

      // A ModelType in the context overrides the BaseFormModel default. If that value is empty,
      // the filter below excludes PrintModel instead of matching a single type.
      if (map.containsKey("ModelType")) {
         modelType = map.get("ModelType").toString();
      }

      QFilter filter1 = new QFilter("basedatafield", "=", baseEntitId);
      // Excludes the base entity's own form, so only forms whose basedatafield points at it are
      // listed. Entries with type "2" are left out as well.
      QFilter filter2 = new QFilter("id", "!=", baseEntitId);
      QFilter filter3;
      if (StringUtils.isNotEmpty(modelType)) {
         filter3 = new QFilter("modeltype", "=", modelType);
      } else {
         filter3 = new QFilter("modeltype", "!=", "PrintModel");
      }

      QFilter filter4 = new QFilter("type", "!=", "2");
      DesignerMetaDao dao = new DesignerMetaDao();
      DynamicObject[] formMetas = dao.getFormDesignMeta("id,name,number", new QFilter[]{filter1, filter2, filter3, filter4});
      if (formMetas != null && formMetas.length > 0) {
         // Rows are created in one batch and then filled by index, so row i holds the i-th query
         // result in the order it was returned.
         this.getModel().batchCreateNewEntryRow("layoutlist", formMetas.length);
         int i = 0;

         for(DynamicObject formMeta : formMetas) {
            this.getModel().setValue("fieldnumber", formMeta.get("number"), i);
            this.getModel().setValue("fieldfid", formMeta.get("id"), i);
            this.getModel().setValue("layoutname", formMeta.get("name"), i);
            ++i;
         }
      }

   }

   private void returnData() {
      Map<String, Object> row = this.getCurrentSelector();
      if (row != null) {
         this.getView().returnDataToParent(row);
      }

   }

   private Map<String, Object> getCurrentSelector() {
      EntryGrid entryGrid = (EntryGrid)this.getControl("layoutlist");
      // Only the first selected row counts. With no selection, null is returned and returnData
      // sends nothing.
      int[] indexs = entryGrid.getEntryState().getSelectedRows();
      if (indexs != null && indexs.length != 0) {
         String fieldnumber = this.getModel().getValue("fieldnumber", indexs[0]).toString();
         Map<String, Object> para = new HashMap();
         para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
         para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
         para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
         // The layout number is sent as both value and alias.
         para.put("value", fieldnumber);
         para.put("alias", fieldnumber);
         para.put("name", this.getModel().getValue("layoutname", indexs[0]));
         para.put("id", this.getModel().getValue("fieldfid", indexs[0]));
         return para;
      } else {
         return null;
      }
   }
}
