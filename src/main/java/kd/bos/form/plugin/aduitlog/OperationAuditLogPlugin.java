/*
 * Shows the change history of one business record as a timeline beside a tree of its monitored
 * fields, and lets the user narrow the timeline by picking a tree node. The form's custom
 * parameters name the entity (bizobj), the record id, an optional entry key and entry primary key,
 * and which log store to read. On creation, enabled rules give the monitored fields, TreeBuilder
 * turns them into the tree, and loadData queries log rows, renders each row's change JSON into
 * text lines and fills the timeline. The tree is kept as JSON in the page cache under the tree
 * key; node clicks and searches read it back, and the changed-only checkbox rebuilds it from the
 * field set that the first loadData caches. Clicking a timeline entry opens the detail form with
 * the log id and time.
 */
package kd.bos.form.plugin.aduitlog;

import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICreateTimeProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TimeLineStyle;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineContentOption;
import kd.bos.form.control.TimelineLabelOption;
import kd.bos.form.control.TimelineOption;
import kd.bos.form.control.TimelineOptionClickArg;
import kd.bos.form.control.TimelineOptionKey;
import kd.bos.form.control.TimelineText;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TimelineEvent;
import kd.bos.form.control.events.TimelineListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.utils.AduitLogParameterUtil;
import kd.bos.logorm.LogORM;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.mservice.svc.picture.IPictureProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Acts as the form plugin and as the listener for the left tree's node clicks and the search box's
 * Enter key; registerListener wires both, plus a timeline listener.
 */
public class OperationAuditLogPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
    SearchEnterListener {
  /**
   * Resource project passed to ResManager for every localized string of this class.
   */
  private static final String BOS_FORM_BUSINESS = "bos-form-business";

  /**
   * Custom parameter key; when its value equals ESADUITLOG, logs are read through LogORM from
   * bos_aduit_log_new instead of the bos_aduit_log_view entity, and the flag is forwarded to the
   * detail form.
   */
  private static final String ADUITLOG = "aduitLog";

  private static final String ESADUITLOG = "esAduitLog";

  /**
   * Used both as the custom parameter holding the record id and as the log column holding that id,
   * optionally suffixed with + or -.
   */
  private static final String MODIFYBILLID = "modifybillid";

  private static final String KEY_C = "c";

  private static final String KEY_K = "k";

  private static final String POINT = ".";

  private static final String KEY_WORKFLOW_INFO = "workflowinfo";

  private static final String BIZOBJ = "bizobj";

  private static final String KEY_LEFTTREEVIEW = "lefttree";

  private static final String LEFTSEARCH = "leftsearch";

  /**
   * Name of the checkbox field watched in propertyChanged, and also the page cache key for the set
   * of fields that appear in the loaded logs.
   */
  private static final String ONLYMODIFYFIELD = "onlymodifyfield";

  /**
   * Id that TreeBuilder gives the header node; clicking that node clears the timeline instead of
   * querying.
   */
  private static final String HEAD_NODE_ = "_headNode_";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    Timeline timeline = this.getView().getControl("timelineap");
    timeline.addTimelineListener(new TimelineListener() {

      @Override
      public void update(TimelineEvent timelineEvent) {

      }

      @Override
      public void optionClick(TimelineOptionClickArg e) {
        // The option key is built in loadData as viewdetail$id or viewdetail$id$millis; for
        // viewdetail$42$5000 the split gives id "42" and time 5000, while a key without a time
        // leaves opdate null.
        String[] strs = e.getOptionKey().split("\\$");
        Object pkId = strs[1];
        Long opdate = null;
        if (strs.length > 2) {
          opdate = Long.parseLong(strs[2]);
        }
        viewDetails(pkId, opdate);
      }
    });

    // 注册左侧树形控件
    TreeView treeview = (TreeView) this.getControl(KEY_LEFTTREEVIEW);
    treeview.addTreeNodeClickListener(this);
    // 注册左侧树搜索框
    Search searchEdit = this.getControl(LEFTSEARCH);
    searchEdit.addEnterListener(this);
  }

  /**
   * Opens the detail form modally with the log id and operation time, and forwards the log-store
   * flag so the detail form reads from the same store as this timeline.
   */
  private void viewDetails(Object pkId, Long opdate) {
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("bos_aduit_log_detail");
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setCustomParam("pkId", pkId);
    fsp.setCustomParam("opdate", opdate);

    Object esAduitLog = this.getView().getFormShowParameter().getCustomParam(ADUITLOG);
    if (esAduitLog != null && ESADUITLOG.equals(esAduitLog)) {
      fsp.setCustomParam(ADUITLOG, ESADUITLOG);
    }
    this.getView().showForm(fsp);
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    String[] monitorFields = this.getMonitorFields();

    String entryKey = getEntryKey();
    String entryPk = getEntryPk();
    initTree(monitorFields, entryKey);
    this.loadData("", entryKey, entryPk, true);

    super.afterBindData(e);
  }

  /**
   * Turns one change object into readable lines appended to logSteps. Each key other than c, k and
   * workflowinfo is a field: a list value holds entry row changes handed to addEntryLogStep, which
   * calls back here for modified rows with parentC naming the row; an object value is a single
   * field change. Keys whose value is neither a list nor an object produce no line. The f value of
   * the object decides whether a field change is worded as an added value or as an update.
   */
  private void parseModifyFields(String dataVsersion, JSONObject mJsonObject, List<String> logSteps,
      String parentC) {
    String mType = mJsonObject.getString("f");
    // The entity type is looked up on every call, including each call for entry rows; with no
    // bizobj it stays null, field names become empty and getDisplayVal receives a null property.
    String bizobj = getBizObj();
    MainEntityType entityType = null;
    if (StringUtils.isNotEmpty(bizobj)) {
      entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(bizobj);
    }
    for (Map.Entry<String, Object> entry : mJsonObject.entrySet()) {
      String entryKey = entry.getKey();
      if (KEY_C.equals(entryKey) || KEY_K.equals(entryKey)
          || KEY_WORKFLOW_INFO.equals(entryKey)) {
        // c,k字段，用于表示集合类里面的位置。不做记录，这里会产生很多无表示义的文本。
        // 不展示工作流相关字段
        continue;
      }
      String fieldName = getLocaleFieldName(entityType, entryKey);
      IDataEntityProperty property = null;
      if (entityType != null && StringUtils.isNotEmpty(entryKey)) {
        property = entityType.findProperty(entryKey);
      }
      // JSONArray的页面显示逻辑处理
      if (entry.getValue() instanceof List) {
        List<JSONObject> jsonObjects = (List<JSONObject>) entry.getValue();
        // 字段值为空，不显示该字段
        if (jsonObjects.isEmpty()) {
          continue;
        }
        addEntryLogStep(dataVsersion, logSteps, jsonObjects, fieldName);
      } else if (entry.getValue() instanceof JSONObject) {
        JSONObject jsonObject = (JSONObject) entry.getValue();
        // For an added value only o is shown and parentC is not included, so the line is the field
        // name, the added-value text and the value, with <空> in place of blank parts.
        if ("+".equals(mType)) {
          String s1 = ResManager.loadKDString("新增值为", "OperationAuditLogPlugin_9",
              BOS_FORM_BUSINESS, new Object[0]);
          String s2 = ResManager.loadKDString("<空>", "OperationAuditLogPlugin_10",
              BOS_FORM_BUSINESS, new Object[0]);
          // 没有值时显示成<空>
          logSteps.add(String.format("%s %s %s", bettyContent(fieldName, s2), s1,
              bettyContent(getDisplayVal(dataVsersion, jsonObject.get("o"), property, entityType), s2)));
        } else {
          // For an update the line is parentC, field, the from text, the o value, the updated-to
          // text, then the n value; at the top level parentC is empty, so the line starts with a
          // space.
          String s1 = ResManager.loadKDString("从", "OperationAuditLogPlugin_0", BOS_FORM_BUSINESS,
              new Object[0]);
          String s2 = ResManager.loadKDString("更新为", "OperationAuditLogPlugin_1",
              BOS_FORM_BUSINESS, new Object[0]);
          String s3 = ResManager.loadKDString("<空>", "OperationAuditLogPlugin_10",
              BOS_FORM_BUSINESS, new Object[0]);
          logSteps.add(String.format("%s %s %s %s %s %s", parentC,
              // 没有值时显示成<空>
              bettyContent(fieldName, s3), s1,
              bettyContent(getDisplayVal(dataVsersion, jsonObject.get("o"), property, entityType), s3), s2,
              bettyContent(getDisplayVal(dataVsersion, jsonObject.get("n"), property, entityType), s3)));
        }
      }
    }
  }

  /**
   * Returns the property's display name, an empty string when no entity type is known, and null
   * when the key is not a property of the entity.
   */
  private String getLocaleFieldName(MainEntityType dataEntityType, String nextKey) {
    if (dataEntityType == null) {
      return "";
    }
    IDataEntityProperty findProperty = dataEntityType.findProperty(nextKey);
    String fieldName = null;
    if (findProperty != null) {
      fieldName = findProperty.getDisplayName().toString();
    }
    return fieldName;
  }

  /**
   * Uses the placeholder when the content is blank, so a missing field name or value still reads
   * as <空> in the sentence.
   */
  private Object bettyContent(Object content, String emptyText) {
    return StringUtils.isBlank(content) ? emptyText : content;
  }

  private boolean isNotNullOrZero(final Integer integer) {
    return integer != null && integer != 0;
  }

  /**
   * Summarises a list of entry row changes under one field name. Rows whose f is + or - are only
   * counted; any other row is treated as modified and sent back to parseModifyFields, whose lines
   * come before the summary. Example: rows with f values +, +, - and x give the detail lines for
   * the x row, then one summary of the field name, added 2 rows, deleted 1 row.
   */
  private void addEntryLogStep(String dataVsersion, List<String> logSteps,
      List<JSONObject> jsonObjects, String fieldName) {
    Map<String, Integer> entityNameAddedContents = new LinkedHashMap<>();
    Map<String, Integer> entityNameDeletedContents = new LinkedHashMap<>();
    Map<String, Integer> entityNameModifiedContents = new LinkedHashMap<>();

    Set<String> entityNames = new LinkedHashSet<>(10);

    for (JSONObject jsonObject : jsonObjects) {
      String f = jsonObject.getString("f");
      String[] cParts = jsonObject.getString(KEY_C).split("\\" + POINT);

      // Every row adds the same fieldName, so the set holds at most one name and the summary loop
      // below runs at most once.
      entityNames.add(fieldName);
      if ("+".equals(f)) {
        Integer added = entityNameAddedContents.get(fieldName);
        if (added == null) {
          added = 0;
        }
        entityNameAddedContents.put(fieldName, ++added);
        continue;
      }
      if ("-".equals(f)) {
        Integer deleted = entityNameDeletedContents.get(fieldName);
        if (deleted == null) {
          deleted = 0;
        }
        entityNameDeletedContents.put(fieldName, ++deleted);
        continue;
      }

      // Prefixes modified-row lines with the field name and the second segment of c; with field
      // name Lines and c equal to a.3 the prefix is Lines.3, and a c without a dot leaves just
      // Lines.
      String parentC = fieldName;
      if (cParts.length > 1) {
        parentC = fieldName + POINT + cParts[1];
      }
      parseModifyFields(dataVsersion, jsonObject, logSteps, parentC);
    }
    StringBuilder logStep = new StringBuilder();
    String s1 = ResManager.loadKDString("添加了", "OperationAuditLogPlugin_2", BOS_FORM_BUSINESS,
        new Object[] {});
    String s2 = ResManager.loadKDString("修改了", "OperationAuditLogPlugin_3", BOS_FORM_BUSINESS,
        new Object[] {});
    String s3 = ResManager.loadKDString("删除了", "OperationAuditLogPlugin_4", BOS_FORM_BUSINESS,
        new Object[] {});
    String s4 = ResManager.loadKDString("行数据", "OperationAuditLogPlugin_5", BOS_FORM_BUSINESS,
        new Object[] {});
    for (String entityName : entityNames) {
      Integer added = entityNameAddedContents.get(entityName);
      Integer deleted = entityNameDeletedContents.get(entityName);
      Integer modified = entityNameModifiedContents.get(entityName);

      // Null and zero counts are treated alike, so a field whose rows were all modified adds no
      // summary line here.
      if (isNotNullOrZero(added) || isNotNullOrZero(modified) || isNotNullOrZero(deleted)) {
        logStep.append(entityName).append(" ");
      }
      if (isNotNullOrZero(added)) {
        logStep.append(String.format("%s %s %s ", s1, added, s4));
      }
      if (isNotNullOrZero(modified)) {
        logStep.append(String.format("%s %s %s ", s2, modified, s4));
      }
      if (isNotNullOrZero(deleted)) {
        logStep.append(String.format("%s %s %s ", s3, deleted, s4));
      }
      // Nothing is appended when no count was written, keeping an empty summary out of the
      // timeline.
      if (StringUtils.isNotBlank(logStep)) {
        logSteps.add(logStep.toString());
      }
    }
  }

  /**
   * 日志数据加载
   * 
   * @param modifyField 数据更新字段，为空时加载单据全部日志
   */
  private void loadData(String modifyField) {
    // Used by tree clicks; no entry scope or primary key is applied, and the cached changed-field
    // set is left as it was.
    this.loadData(modifyField, null, null, false);
  }

  /**
   * Queries the log rows of the current record and renders them into the timeline. modifyField
   * narrows to logs whose field list contains that exact field; otherwise entryName narrows to
   * fields under that entry; with both empty every log of the record is shown. entryPk further
   * limits to logs whose change JSON holds that k value. When isInitOnlyModField is true, the
   * fields named in the loaded logs are cached for the changed-only checkbox. Each call replaces
   * all timeline options.
   */
  private void loadData(String modifyField, String entryName, String entryPk,
      boolean isInitOnlyModField) {
    String bizobj = this.getBizObj();
    String modifybillid =
        (String) this.getView().getFormShowParameter().getCustomParam(MODIFYBILLID);
    Object esAduitLog = this.getView().getFormShowParameter().getCustomParam(ADUITLOG);
    DynamicObject[] dynamicObjects = null;
    String optime;
    // The two stores name the time column differently, so optime holds the column that is later
    // read for the title and the option key.
    if (esAduitLog != null && ESADUITLOG.equals(esAduitLog)) {
      optime = "opdate";
      LogORM logOrm = LogORM.create();

      List<QFilter> qFilterList = new ArrayList<>(8);
      qFilterList.add(new QFilter("bizobjnumber", "=", bizobj));
      // The id plus its + and - forms cover update, creation and deletion logs of the same record.
      qFilterList.add(new QFilter(MODIFYBILLID, "in",
          new String[] {modifybillid, modifybillid + "+", modifybillid + "-"}));
      if (StringUtils.isNotEmpty(entryPk)) {
        // Matches the serialized JSON text, so it only hits when k and the primary key appear
        // exactly as "k":"value" with no spacing.
        qFilterList.add(new QFilter("modifycontent_tag", "like", "%\"" + KEY_K + "\":\"" + entryPk + "\"%"));
      }

      // The commas on both sides make the pattern match only a field name that sits between two
      // commas in the stored list, so qty does not match qtyx.
      if (StringUtils.isNotEmpty(modifyField)) {
        // 按字段过滤日志
        QFilter qFilter = new QFilter("modifyfields", "like", "%,"
            + modifyField + ",%");
        qFilterList.add(qFilter);
      } else if (StringUtils.isNotEmpty(entryName)) {
        // 按实体过滤日志
        QFilter qFilter = new QFilter("modifyfields", "like", "%,"
            + entryName + ".%").or(new QFilter("modifyfields", "like", "%."
            + entryName + ".%"));
        // Either pattern matches a field path whose entry segment equals entryName: ,entry.qty at
        // the start of a path or .entry.qty deeper inside one.
        qFilterList.add(qFilter);
      }
      // ========start====== 减少无用数据量 ======start======
      if (StringUtils.isNotEmpty(bizobj) && StringUtils.isNotEmpty(modifybillid)) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bizobj);
        if (entityType != null) {
          ICreateTimeProperty createTimeProperty = entityType.getCreateTimeProperty();
          IModifyTimeProperty modifyTimeProperty = entityType.getModifyTimeProperty();
          if (createTimeProperty != null && modifyTimeProperty != null) {
            String selector = createTimeProperty.getName() + "," + modifyTimeProperty.getName();
            DynamicObject dObj = BusinessDataServiceHelper.loadSingle(modifybillid, bizobj, selector);
            if (dObj != null) {
              Object val = createTimeProperty.getValue(dObj);
              if (val instanceof Date) {
                Date val2 = new Date(((Date) val).getTime() - (1000 * 10L));
                qFilterList.add(new QFilter(optime, ">=", val2));
              }
              Object valMod = modifyTimeProperty.getValue(dObj);
              if (valMod instanceof Date) {
                Date val2 = new Date(((Date) valMod).getTime() + (1000 * 10L));
                qFilterList.add(new QFilter(optime, "<=", val2));
              }
            }
          }
        }
      }
      // ======== end ====== 减少无用数据量 ====== end ======
      DynamicObjectCollection col =
          logOrm.query("bos_aduit_log_new", "id,username,opdate,modifybillid,modifycontent_tag,modifyfields",
              qFilterList.toArray(new QFilter[0]), 10000, 0);
      // Results are capped at 10000 rows from offset 0 and no sort order is requested, unlike the
      // view branch, which sorts newest first.
      dynamicObjects = col.toArray(new DynamicObject[0]);
    } else {
      // 获取当前实体下所有的数据修改日志进行展示
      optime = "optime";
      // In this branch the entry primary key filter is applied only together with an entry name,
      // while the LogORM branch applies it whenever it is present.
      List<QFilter> qFilters = new ArrayList<>();
      qFilters.add(new QFilter("bizobj", "=", bizobj));
      qFilters.add(new QFilter(MODIFYBILLID, "in",
          new String[] {modifybillid, modifybillid + "+", modifybillid + "-"}));

      if (StringUtils.isNotEmpty(modifyField)) {
        QFilter qFilter = new QFilter("modifyfields", "like", "%,"
            + modifyField + ",%");
        qFilters.add(qFilter);
      } else if (StringUtils.isNotEmpty(entryName)) {
        QFilter qFilter = new QFilter("modifyfields", "like", "%,"
            + entryName + ".%").or(new QFilter("modifyfields", "like", "%."
            + entryName + ".%"));
        qFilters.add(qFilter);

        // 树控件选择的是条目节点
        if (StringUtils.isNotEmpty(entryPk)) {
          qFilters.add(new QFilter("modifycontent_tag", "like", "%\"" + KEY_K + "\":\"" + entryPk + "\"%"));
        }
      }
      // Sorted by optime descending, so the newest change comes first in the timeline.
      dynamicObjects =
          BusinessDataServiceHelper.load("bos_aduit_log_view",
              "username,optime,modifybillid,modifycontent_tag,modifyfields",
              qFilters.toArray(new QFilter[0]), "optime desc");
    }

    // Collects every field path named in the loaded logs; filled only when no single field was
    // requested, so only a full load yields a complete set.
    Set<String> onlymodifyfield = new HashSet<>(8);

    List<TimelineOption> timelineOptions = new ArrayList<>(dynamicObjects.length);
    for (DynamicObject dynamicObject : dynamicObjects) {
      // 未指定字段时收集日志中修改过的字段
      if (StringUtils.isEmpty(modifyField)) {
        String[] monitorFieldStr = null;
        String modifyfields = dynamicObject.getString("modifyfields");
        if (StringUtils.isNotEmpty(modifyfields)) {
          monitorFieldStr = modifyfields.split(",");
        }
        if (monitorFieldStr != null) {
          for (String s : monitorFieldStr) {
            if (!StringUtils.isEmpty(s)) {
              onlymodifyfield.add(s);
            }
          }
        }
      }

      // A row with no time gets an empty time part, and its option key below carries only the id.
      Date date = dynamicObject.getDate(optime);
      DateFormat parseDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // 标题：操作时间 + 用户名
      LocaleString title =
          new LocaleString(
              String.format(
                  "%s  %s", date == null ? "" : parseDateFormat.format(date),
                  dynamicObject.getString("username")));

      String modifycontentTag = dynamicObject.getString("modifycontent_tag");
      List<String> logSteps = new ArrayList<>();
      // The change JSON must be a JSON object; its v value is passed down as the data version that
      // getDisplayVal uses to format values.
      JSONObject jsonObject = (JSONObject) JSONObject.parse(modifycontentTag);
      String dbmodifybillid = dynamicObject.getString(MODIFYBILLID);
      // The first line states creation or deletion from the id suffix; for a plain update it is an
      // empty string, which still becomes a timeline text.
      logSteps.add(getModifyOpDesc(dbmodifybillid));
      String dataVsersion = jsonObject.getString("v");
      // 数据包修改
      if (!dbmodifybillid.endsWith("+") && !dbmodifybillid.endsWith("-")) {
        // Field-level lines are produced only for updates; creation and deletion logs show just
        // the first line.
        parseModifyFields(dataVsersion, jsonObject, logSteps, "");
      }
      // 日志行记录
      List<TimelineText> timelineTexts = new ArrayList<>(10);
      for (String logStep : logSteps) {
        TimelineText timelineText = new TimelineText();
        timelineText.setText(new LocaleString(logStep));
        TimeLineStyle style = new TimeLineStyle();
        // The height cap and the webkit line clamp together keep each text to at most three lines
        // in the timeline.
        style.setMaxHeight("50px !important");
        style.setDisplay("-webkit-box");
        style.setWebKidBoxOrient("vertical");
        // 文本过长时最多显示三行
        style.setWebKitLineClamp("3");
        timelineText.setStyle(style);
        timelineTexts.add(timelineText);
      }

      TimelineContentOption timelineContentOption = new TimelineContentOption(title, timelineTexts);

      TimelineOption timelineOption = new TimelineOption(new TimelineLabelOption(), timelineContentOption);

      List<TimelineOptionKey> optionKeys = new ArrayList<>();

      // 审计日志表ID&&时间戳构造Key。
      String operaKey = "viewdetail$" + dynamicObject.getString("id");
      // The key format must stay in step with optionClick, which splits on $ and reads the id at
      // index 1 and the time at index 2.
      if (date != null) {
        operaKey += "$" + date.getTime();
      }
      optionKeys.add(new TimelineOptionKey(new LocaleString(ResManager.loadKDString("查看详情", "OperationAuditLogPlugin_11",
          BOS_FORM_BUSINESS, new Object[0])), operaKey));

      timelineOption.setOptionKeys(optionKeys);
      timelineOptions.add(timelineOption);
    }

    // 初次加载时缓存修改过的字段
    if (isInitOnlyModField) {
      // Keeps only the last two segments of longer paths so cached names match the entry.field or
      // field form that TreeBuilder compares against; a.b.qty becomes b.qty, while b.qty and qty
      // stay as they are.
      Set<String> set = new HashSet<>(onlymodifyfield.size());
      for (String field : onlymodifyfield) {
        if (StringUtils.isNotEmpty(field)) {
          String[] split = field.split("\\" + POINT);
          if (split.length > 2) {
            field = split[split.length - 2] + POINT + split[split.length - 1];
          }
          set.add(field);
        }
      }
      // Stored as JSON; propertyChanged reads it back when the changed-only checkbox is ticked.
      this.getView().getPageCache().put(ONLYMODIFYFIELD, SerializationUtils.toJsonString(set));
    }

    Timeline timeline = this.getControl("timelineap");
    timeline.setClientTimelineOptions(timelineOptions);
  }

  /**
   * Reads the suffix the log stored on the record id: + gives the created text, - the deleted
   * text, anything else an empty string.
   */
  private String getModifyOpDesc(String modifybillid) {
    if (modifybillid.endsWith("+")) {
      return ResManager.loadKDString("新增了单据", "OperationAuditLogPlugin_6", BOS_FORM_BUSINESS,
          new Object[0]);
    } else if (modifybillid.endsWith("-")) {
      return ResManager.loadKDString("删除了单据", "OperationAuditLogPlugin_7", BOS_FORM_BUSINESS,
          new Object[0]);
    }
    return "";
  }

  /**
   * Entity number of the record from the form's custom parameters; getEntryPk and getEntryKey
   * below read their values the same way and may return null.
   */
  private String getBizObj() {
    return (String) this.getView().getFormShowParameter().getCustomParam(BIZOBJ);
  }

  private String getEntryPk() {
    return (String) this.getView().getFormShowParameter().getCustomParam("entrypk");
  }

  private String getEntryKey() {
    return (String) this.getView().getFormShowParameter().getCustomParam("entrykey");
  }

  /**
   * Reloads the timeline for the clicked node: the root shows every log, a field node shows logs
   * touching that field, an entity node shows logs of fields under that entry, and the header node
   * clears the timeline. The tree is read from the page cache, so initTree must have run first.
   */
  @Override
  public void treeNodeClick(TreeNodeEvent evt) {
    if (!(evt.getNodeId() instanceof String)) {
      return;
    }

    String nodeId = (String) evt.getNodeId();
    TreeNode root = SerializationUtils.fromJsonString(
        (String) this.getPageCache().get(KEY_LEFTTREEVIEW), TreeNode.class);
    TreeNode treeNode = root.getTreeNode(nodeId);

    if (nodeId.equals(root.getId())) {
      // 点击单据查看全部日志
      loadData("");
    } else if (treeNode != null) {
      // Field nodes carry their property type as the node type, while entity nodes from
      // buildEntityNode have none; this is how the two kinds are told apart.
      if (StringUtils.isNotEmpty(treeNode.getType())) {
        // 点击字段用属性名查询数据
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(getBizObj()).findProperty(nodeId);
        // Builds the dotted path of the field by prefixing each parent type's name except the
        // bizobj itself; a field qty in entry e under the main entity becomes e.qty, the form
        // stored in modifyfields.
        String modifyField = null;
        if (prop != null) {
          modifyField = prop.getName();
          IDataEntityType parent = prop.getParent();
          while (parent != null) {
            if (!getBizObj().equals(parent.getName())) {
              modifyField = parent.getName() + POINT + modifyField;
            }
            parent = parent.getParent();
          }
        }
        // The entry key is passed too, but loadData only uses it when no property was found and
        // modifyField is null.
        loadData(modifyField, getEntryKey(), getEntryPk(), false);
      } else if (StringUtils.isEmpty(treeNode.getType())) {
        // 点击实体查询实体下所有数据
        // 如果选中单据头节点，清除已展示日志
        if (HEAD_NODE_.equals(treeNode.getId())) {
          Timeline timeline = this.getControl("timelineap");
          timeline.setClientTimelineOptions(Collections.emptyList());
        } else {
          // The node id is the entry's entity name, which loadData matches against the entry
          // segment of the stored field paths.
          loadData(null, treeNode.getId(), getEntryPk(), false);
        }
      }
    }

  }

  // 搜索
  private void doSearch(String searchText) {
    // 加载缓存的树模型
    String treeNode_cache = (String) this.getPageCache().get(KEY_LEFTTREEVIEW);
    // Works on a fresh copy from the page cache, so filtering never changes the cached full tree
    // and a later blank search restores every node.
    TreeNode root = SerializationUtils.fromJsonString(treeNode_cache, TreeNode.class);
    TreeView treeView = this.getView().getControl(KEY_LEFTTREEVIEW);

    // 搜索文字为空，加载全部节点
    if (StringUtils.isNotBlank(searchText)) {
      List<TreeNode> childrenNode = getChildrenNode(searchText, root);
      root.setChildren(childrenNode);
    }
    // 加载树节点
    treeView.updateNode(root);
    expandAllNodes(treeView, root);
  }

  /**
   * Keeps a node if any descendant matches, or, when none does, if its own text contains the
   * search text; the match is case-sensitive. Kept parents get their children replaced by the
   * matching subset and are marked open. The root itself is never tested, only its descendants.
   */
  private List<TreeNode> getChildrenNode(String searchText, TreeNode parentNode) {
    List<TreeNode> childrenNodes = new ArrayList<>();
    if (parentNode == null || parentNode.getChildren() == null) {
      return childrenNodes;
    }
    for (TreeNode childrenNode : parentNode.getChildren()) {
      List<TreeNode> subChildrenNodes = getChildrenNode(searchText, childrenNode);
      if (!subChildrenNodes.isEmpty()) {
        childrenNode.setChildren(subChildrenNodes);
        childrenNode.setIsOpened(true);
        childrenNodes.add(childrenNode);
      } else {
        if (childrenNode.getText().contains(searchText)) {
          childrenNodes.add(childrenNode);
        }
      }
    }
    return childrenNodes;
  }

  // 按下回车进行搜索
  @Override
  public void search(SearchEnterEvent evt) {
    // Only the left search box triggers filtering; a blank text re-shows the full cached tree.
    Search source = (Search) evt.getSource();
    String key = source.getKey();
    if (StringUtils.equals(LEFTSEARCH, key)) {
      String searchText = evt.getText();
      doSearch(searchText);
    }
  }

  /**
   * Returns the modifyfields text of every enabled rule for the current entity, loaded through the
   * cache; an empty list when no entity is set or no rule is found.
   */
  private List<String> getMonitorRule() {
    // 获取当前单据对应的实体编码
    String bizObj = getBizObj();
    if (StringUtils.isEmpty(bizObj)) {
      return Collections.emptyList();
    }
    Map<Object, DynamicObject> rulesMap = BusinessDataServiceHelper.loadFromCache("al_rule_setting",
        "modifyfields", new QFilter[] {new QFilter("bizobj", "=", bizObj),
            new QFilter("enable", "=", '1')});
    if (rulesMap.size() == 0) {
      return Collections.emptyList();
    }
    return rulesMap.values().stream().map(v -> v.get("modifyfields").toString())
        .collect(Collectors.toList());
  }

  /**
   * 属性改变监听
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Rebuilds the tree when the changed-only checkbox flips: ticked uses the field set cached by
    // the first loadData, falling back to all monitored fields when nothing was cached; unticked
    // uses all monitored fields. The timeline itself is not reloaded.
    if (ONLYMODIFYFIELD.equals(e.getProperty().getName())) {
      String[] monitorFields;
      boolean isOnlymodify = (boolean) this.getModel().getValue(ONLYMODIFYFIELD);
      if (isOnlymodify) {
        // 获取缓存
        String monitorFieldsStr = (String) this.getPageCache().get(ONLYMODIFYFIELD);
        if (StringUtils.isNotEmpty(monitorFieldsStr)) {
          // The cache holds a JSON array, read back as a raw HashSet of strings.
          HashSet set = SerializationUtils.fromJsonString(monitorFieldsStr, HashSet.class);
          monitorFields = (String[]) set.toArray(new String[0]);
        } else {
          monitorFields = this.getMonitorFields();
        }
      } else {
        monitorFields = this.getMonitorFields();
      }
      // 初始化树
      initTree(monitorFields, getEntryKey());
    }
  }

  /**
   * Flattens all rule texts into a distinct field set. In each comma-separated rule the first
   * segment is skipped, and each later segment keeps the text after its last ( up to, but not
   * including, its final character; a rule x,Qty(e.qty),Name(name) yields e.qty and name. The
   * order of the result is undefined because a HashSet is used.
   */
  private String[] getMonitorFields() {
    Set<String> set = new HashSet<>(16);
    for (String ruleField : getMonitorRule()) {
      String[] oldArr = ruleField.split(",");
      for (int i = 1; i < oldArr.length; i++) {
        set.add(oldArr[i].substring(oldArr[i].lastIndexOf("(") + 1, oldArr[i].length() - 1));
      }
    }
    String[] array = new String[set.size()];
    set.toArray(array);
    return array;
  }

  /**
   * Builds the left tree from the main entity's metadata, keeping only properties whose
   * modify-field key is in the monitored set and only entries that end up with at least one child.
   * When an entry is given, only that entry and its ancestors are walked, and fields of the
   * ancestors are hidden.
   */
  static class TreeBuilder {
    private MainEntityType rootEntity;

    private String[] monitorFields;

    private Set<String> modifyFieldsList;

    /**
     * Largest length a text field may have and still be shown; longer text fields get an empty key
     * and are left out.
     */
    private int fieldMaxLength;

    private String entry;

    /**
     * Lower-cased names of the main entity and of every entry type enclosing the given entry,
     * filled once in the constructor.
     */
    private Set<String> entryParentSet = new LinkedHashSet<>(6);

    TreeBuilder(MainEntityType rootEntity, String[] monitorFields, String entry) {
      this.rootEntity = rootEntity;
      this.monitorFields = monitorFields;
      this.modifyFieldsList = new HashSet<>(Arrays.asList(this.monitorFields));
      this.fieldMaxLength = AduitLogParameterUtil.getMonitoringFieldMaxLength();
      this.entry = entry;

      if (rootEntity != null && StringUtils.isNotEmpty(entry)) {
        IDataEntityProperty property = rootEntity.findProperty(entry);
        if (StringUtils.isNotEmpty(rootEntity.getName())) {
          entryParentSet.add(rootEntity.getName().toLowerCase(Locale.ENGLISH));
        }
        if (property != null) {
          IDataEntityType parentType = property.getParent();
          // Climbs parent types only while they are entry types, so the walk stops at the main
          // entity, which was added above.
          while (parentType instanceof EntryType) {
            if (StringUtils.isNotEmpty(parentType.getName())) {
              entryParentSet.add(parentType.getName().toLowerCase(Locale.ENGLISH));
            }
            parentType = parentType.getParent();
          }
        }
      }
    }

    TreeNode build() {
      TreeNode root = buildRootNode();
      // With no monitored fields only the root is returned, whose text is the entity's display
      // name or, lacking one, its name.
      if (monitorFields == null || monitorFields.length == 0) {
        return root;
      }
      _build(rootEntity, root, true);
      return root;
    }

    /**
     * Walks the properties of one entity type. Entry properties whose item type is an EntryType
     * are built recursively into entity nodes, held back and added after the field nodes, so
     * fields come first under each parent. isFilter limits descent to the target entry and its
     * ancestors; once the target entry is reached it is cleared, so every nested entry below it is
     * shown.
     */
    private void _build(DynamicObjectType entityType, TreeNode parentNode, boolean isFilter) {

      if (entityType == null || StringUtils.isEmpty(entityType.getName())) {
        return;
      }

      List<TreeNode> entryNodes = new ArrayList<>(6);

      for (IDataEntityProperty property : entityType.getProperties()) {
        if ((property instanceof EntryProp)
            && (((EntryProp) property).getDynamicCollectionItemPropertyType() instanceof EntryType)) {
          DynamicObjectType entity = (DynamicObjectType) ((EntryProp) property)
              .getDynamicCollectionItemPropertyType();
          if (entity == null || entity.getName() == null) {
            continue;
          }
          boolean filter = isFilter;
          if (StringUtils.isNotEmpty(entry)) {
            if (filter && !entry.equalsIgnoreCase(entity.getName())
                && !entryParentSet.contains(entity.getName().toLowerCase(Locale.ENGLISH))) {
              continue;
            }
            if (entry.equalsIgnoreCase(entity.getName())) {
              filter = false;
            }
          }
          TreeNode entityNode = buildEntityNode(entity);
          _build(entity, entityNode, filter);
          // Entities without any monitored field or non-empty nested entity are dropped.
          if (entityNode.getChildren() != null && !entityNode.getChildren().isEmpty()) {
            entryNodes.add(entityNode);
          }

        }
        // 指定分录时，其上级实体下的字段不显示
        if (StringUtils.isNotEmpty(entry) && entryParentSet.contains(entityType.getName().toLowerCase())) {
          // Fields of the target entry's ancestors, the main entity included, are skipped here,
          // though their entry properties were already walked above.
          continue;
        }

        // Properties whose key is not in the monitored set are left out.
        if (!this.modifyFieldsList.contains(this.getModifyFieldsKey(property.getName(),
            (IDataEntityProperty) property, this.fieldMaxLength))) {
          continue;
        }
        List<TreeNode> childNodes =
            this.buildPropNodes((IDataEntityProperty) property, parentNode,
                String.valueOf(entityType.getDisplayName()));
        for (TreeNode node : childNodes) {
          parentNode.addChild(node);
        }
      }

      for (TreeNode entryNode : entryNodes) {
        parentNode.addChild(entryNode);
      }

    }

    /**
     * Builds a single field node whose id and data are the property name and whose type is the
     * property type; the long text prefixes the parent entity's display name, giving for example
     * Order.Qty.
     */
    private List<TreeNode> buildPropNodes(IDataEntityProperty property, TreeNode parentNode, String parentText) {
      List<TreeNode> nodes = new ArrayList<>(10);

      TreeNode node = new TreeNode();
      node.setParentid(parentNode.getId());
      node.setId(property.getName());
      node.setData(property.getName());
      node.setType(String.valueOf(property.getPropertyType()));
      node.setText(String.valueOf(property.getDisplayName()));
      String longText = node.getText();

      if (StringUtils.isNotBlank(parentText)) {
        longText = parentText + POINT + longText;
      }
      node.setLongText(longText);

      nodes.add(node);

      return nodes;
    }

    /**
     * Entry types get their name as id and a display text tagged as entry or sub-entry; any other
     * type gets the fixed header id and text. The parent id is always the main entity's name, even
     * for sub-entries.
     */
    private TreeNode buildEntityNode(DynamicObjectType entity) {
      TreeNode entityNode = new TreeNode();
      if (entity instanceof EntryType) {
        entityNode.setParentid(rootEntity.getName());
        entityNode.setId(entity.getName());
        entityNode.setData(entity.getName());
        String entityTypeName =
            entity instanceof SubEntryType ? ResManager.loadKDString("(子单据体)",
                "EntityFieldTreeBuilderImpl_1", "bos-metadata", new Object[0]) : ResManager
                .loadKDString("(单据体)", "EntityFieldTreeBuilderImpl_2", "bos-metadata", new Object[0]);
        if (entity.getDisplayName() == null) {
          entityNode.setText(entity.getName() + entityTypeName);
        } else {
          entityNode.setText(entity.getDisplayName() + entityTypeName);
        }

        entityNode.setLongText(String.valueOf(entity.getDisplayName()));
      } else {
        entityNode.setParentid(rootEntity.getName());
        entityNode.setId("_headNode_");
        entityNode.setData(rootEntity.getName());
        entityNode.setText(ResManager.loadKDString("单据头", "EntityFieldTreeBuilderImpl_0", "bos-metadata",
            new Object[0]));
        entityNode.setLongText(entityNode.getText());
      }
      return entityNode;
    }

    /**
     * Builds the key compared with the monitored set: field for header fields and
     * parentEntry.field for entry fields. Picture, attachment and large text properties, and
     * fields of link entries, get an empty key, as do text fields longer than the configured
     * maximum; with a maximum of 255, a text field of length 300 is excluded, while a length 100
     * field name in entry e gives e.name.
     */
    private String getModifyFieldsKey(String key, IDataEntityProperty value, int fieldMaxLength) {
      String v = "";
      IDataEntityType parent = value.getParent();
      String parentKey = parent.getName();
      if (!(value instanceof IPictureProp) && !(value instanceof IAttachmentProp)
          && !(value instanceof LargeTextProp) && !(parent instanceof LinkEntryType)) {

        if (parent instanceof EntryType) {
          if (value instanceof TextProp) {
            int maxLength = ((TextProp) value).getMaxLenth();
            if (maxLength <= fieldMaxLength) {
              v = parentKey + POINT + key;
            }
          } else {
            v = parentKey + POINT + key;
          }
        } else if (value instanceof TextProp) {
          int maxLength = ((TextProp) value).getMaxLenth();
          if (maxLength <= fieldMaxLength) {
            v = key;
          }
        } else {
          v = key;
        }

      }
      return v;
    }

    /**
     * The root id is always root, which treeNodeClick compares with the clicked id; the long text
     * is set only when a display name exists.
     */
    private TreeNode buildRootNode() {
      TreeNode root = new TreeNode();
      root.setParentid("");
      root.setId("root");
      root.setIsOpened(true);
      root.setData(rootEntity.getName());
      LocaleString displayName = rootEntity.getDisplayName();
      if (displayName == null) {
        root.setText(rootEntity.getName());
      } else {
        root.setText(displayName.toString());
        root.setLongText(root.getText());
      }
      return root;
    }
  }

  /**
   * Builds the tree, shows it and caches it as JSON for later clicks and searches. Without an
   * entity number an empty node is only cached; with an entity but no monitored fields an empty
   * node is also shown. With an entry key the root is hidden and its first child is focused;
   * otherwise the root is focused.
   */
  private void initTree(String[] monitorFields, String entry) {
    String bizobj = getBizObj();
    TreeNode root = new TreeNode();
    if (StringUtils.isNotEmpty(bizobj)) {
      MainEntityType entityType = EntityMetadataCache.getDataEntityType(bizobj);
      if (entityType != null && monitorFields != null && monitorFields.length > 0) {
        TreeBuilder treeBuilder = new TreeBuilder(entityType, monitorFields, entry);
        root = treeBuilder.build();
      }

      if (root != null) {
        TreeView treeView = this.getControl(KEY_LEFTTREEVIEW);
        TreeNode focusNode = null;
        if (StringUtils.isNotEmpty(entry)) {

          treeView.setRootVisible(false);
          if (entityType != null) {
            IDataEntityProperty property = entityType.findProperty(entry);
            // For a sub-entry the built tree nests it under its parent entry; this lifts the first
            // child of the first entry node up to be the root's only child, so the sub-entry
            // appears at the top.
            if (property instanceof SubEntryProp && root.getChildren() != null
                && !root.getChildren().isEmpty()) {
              TreeNode entryNode = root.getChildren().get(0);
              if (entryNode != null && !entryNode.getChildren().isEmpty()) {
                TreeNode subEntryNode = entryNode.getChildren().get(0);
                root.getChildren().clear();
                root.addChild(subEntryNode);
              }
            }
          }
          if (root.getChildren() != null && !root.getChildren().isEmpty()) {
            focusNode = (TreeNode) root.getChildren().get(0);
          }
        } else {
          focusNode = root;
        }
        // Existing nodes are removed first, so a rebuild from propertyChanged replaces the tree
        // instead of adding a second one.
        treeView.deleteAllNodes();
        treeView.addNode(root);
        expandAllNodes(treeView, root);

        if (focusNode != null) {
          treeView.focusNode(focusNode);
        }

      }
    }
    this.getPageCache().put(KEY_LEFTTREEVIEW, SerializationUtils.toJsonString(root));
    this.getView().updateView(KEY_LEFTTREEVIEW);
  }

  /**
   * Expands the node and all its descendants, depth first, by node id.
   */
  private void expandAllNodes(TreeView treeView, TreeNode node) {
    if (node == null) {
      return;
    }
    treeView.expand(node.getId());
    List<TreeNode> children = node.getChildren();
    if (children != null && !children.isEmpty()) {
      for (TreeNode child : children) {
        expandAllNodes(treeView, child);
      }
    }
  }

  /**
   * Hands value formatting, keyed by the log's data version, to AduitLogCommonUtil.
   */
  private Object getDisplayVal(final String dataVersion, final Object val, final IDataEntityProperty property,
      final MainEntityType entityType) {
    return AduitLogCommonUtil.getDisplayVal(dataVersion, val, property, entityType);
  }
}
