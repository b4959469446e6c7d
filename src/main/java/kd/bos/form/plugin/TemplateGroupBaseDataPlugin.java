/*
 * Marks the view as a grouped list at start-up. When the "iscontainlower" checkbox changes in a
 * single-entry change set, it rebuilds the bill list filter from the selected tree node. A node
 * with a long number filters on its own id, widened with OR conditions for its children's ids when
 * lower levels are included. The root matches an empty group value unless lower levels are
 * included, in which case the cached tree filter is cleared instead. Any other node filters on its
 * id. Page-cached fast filters are then appended, the disabled-data flag is copied, and the list
 * refreshes, with selection cleared unless it is a lookup.
 */
package kd.bos.form.plugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.QFilterDto;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.QueryFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Base data plugin to show tree list view.
 */
@ScriptDeprecated
@SdkPublic
public class TemplateGroupBaseDataPlugin extends TemplateTreePlugin implements IDataModelChangeListener {
	
	private static final Log log = LogFactory.getLog(TemplateGroupBaseDataPlugin.class);

	public void initialize() {
		super.initialize();
		this.getView().getFormShowParameter().setCustomParam("isGroup", true);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		// Change sets with more than one entry are ignored.
		if (e.getProperty().getName().equals("iscontainlower") && e.getChangeSet().length == 1) {
			boolean iscontainLower = ((Boolean)e.getChangeSet()[0].getNewValue()).booleanValue();
			if (this.getTreeListView().getTreeModel() == null) {
			}
			else {
				Object nodeId = this.getTreeListView().getTreeModel().getCurrentNodeId();
				TreeNode rootNode = this.getTreeListView().getTreeModel().getRoot();
				if (nodeId != null && rootNode != null) {
					GroupProp groupProp = this.getTreeListView().getTreeModel().getGroupProp();
					TreeNode currentNode = rootNode.getTreeNode(nodeId.toString());
					BillList billList = (BillList) this.getControl("billlistap");
					List<QFilter> filters = new ArrayList(2);
					if (groupProp != null) {
						String groupName = groupProp.getName();
						if (currentNode != null) {
							if (StringUtils.isNotBlank(currentNode.getLongNumber())) {
								int dbType = groupProp.getDbType();
								// Ids are converted to the group column's JDBC type so that the
								// comparison matches the column.
								QFilter qFiter = new QFilter(groupName, "=",
										DbTypeConverter.safeConvert(dbType, currentNode.getId()));
								filters.add(qFiter);
								String longNumber = currentNode.getLongNumber();
								if (iscontainLower) {
									IQuery query = QueryFactory.createQuery();
									// Child ids found by long number are OR-ed onto the same
									// filter, so the list still holds one group condition.
									List<String> idArrays = query.getChildsId(groupProp, longNumber);
									List<Object> ids = idArrays.stream()
											.map(obj -> DbTypeConverter.safeConvert(dbType, obj))
											.collect(Collectors.toList());
									for (Object string : ids) {
										qFiter.or(new QFilter(groupName, "=", string));
									}
								}
							}
							else if (currentNode.getId().equals(rootNode.getId())) {
								if (!iscontainLower) {
							        int dbType = groupProp.getDbType();
									Object value;
									// Character types (VARCHAR, NVARCHAR, CHAR) use a single space
									// as the empty group value; every other type uses 0.
									if ((Types.VARCHAR != dbType && Types.NVARCHAR != dbType && Types.CHAR != dbType)) {								
										value = 0;
									}
									else {
										value = " ";
									}
									QFilter qFiter = new QFilter(groupName, "=", value);
									filters.add(qFiter);
								}
								else {
									IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
									ListCache listCache = new ListCache(pageCache);
									// No group condition is added here; emptying the cached
									// tree-list filters lets the whole list show.
									listCache.getTreeListFilterParameter().setQFilters(Collections.emptyList());
								}
							}
							else {
								int dbType = groupProp.getDbType();
								QFilter qFiter = new QFilter(groupName, "=",
									DbTypeConverter.safeConvert(dbType, currentNode.getId()));
								filters.add(qFiter);
							}

							FieldEdit showDisabledDataEdit = (FieldEdit) this.getControl("isshowdisabled");
							boolean showDisabledData = false;
							if (showDisabledDataEdit != null) {
								showDisabledData = ((Boolean) showDisabledDataEdit.getModel()
										.getValue("isshowdisabled")).booleanValue();
							}
							billList.setShowDisabledData(showDisabledData);
							// Fast filters are added after the group condition in the same filter
							// list.
							addFastFilter(filters);
							billList.setQueryFilterParameter(new FilterParameter(filters, null));
							boolean isF7 = false;
							if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
								isF7 = ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
							}
							// A lookup list keeps its selection and entry state so that picks are
							// not lost on refresh.
							if (!isF7) {
								billList.clearEntryState();
								billList.clearSelection();
							}
							billList.refresh();
						}
					}
				}
			}
		}
	}
	/**
	 * Reads a JSON list of filter DTOs from the "fast:filter" page cache entry and deserializes
	 * each into a QFilter. A blank entry adds nothing. Any exception is logged as a warning, and
	 * filters already added before the failure stay in the list.
	 */
	private void addFastFilter(List<QFilter> filters) {
		try {
			String fastfilter = this.getPageCache().get("fast:filter");
			if (StringUtils.isNotBlank(fastfilter)) {
				List<QFilterDto> fastQfilters = SerializationUtils.fromJsonStringToList(fastfilter, QFilterDto.class);
				for (QFilterDto filterDto : fastQfilters) {
					filters.add(QFilter.fromSerializedString(filterDto.getFilter()));
			    }
			}
		} catch (Exception e) {
			log.warn("获取快速过滤条件失败", e);
		}
	}
}
