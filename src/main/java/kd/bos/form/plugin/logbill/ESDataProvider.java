/*
 * Supplies paged rows, counts and summaries for a log list form, reading through an ESQuery or a
 * SqlQuery chosen by the static enableES switch. getData builds a fresh QueryBuilder from this
 * provider's settings, puts the date-range and fuzzy-search filters from getLogFilter ahead of the
 * builder's own filters, and runs it. The two log ORM error codes are reported on the form instead
 * of being thrown. Counts all go through getESDataCount, which uses CountQuery on the SQL path and
 * LogORM.count otherwise. getSummaryResults and the SQL count reuse the builder stored by the last
 * getData call, so getData must run before them.
 */
package kd.bos.form.plugin.logbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.RequestContextInfo;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.list.query.impl.ESQuery;
import kd.bos.list.query.impl.SqlQuery;
import kd.bos.list.query.impl.SumQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.time.DateUtils;

public class ESDataProvider implements IListDataProvider {

	/**
	 * Records query failures, and at debug level the effective filters of each getData call.
	 */
	private static Log log = LogFactory.getLog(ESDataProvider.class);
	
	/**
	 * Static, so it is shared by every provider; getQuery reads it on each call, so changing it
	 * swaps the query object on next use.
	 */
	public static boolean enableES = true;
	private final IFormView formView;

	public ESDataProvider(IFormView formView) {
		this.formView = formView;
	}

	//start-end for user
	private Date startDate;
	/**
	 * Together with startDate, this bounds the opdate filter built in getLogFilter; a null leaves
	 * that side of the range open.
	 */
	private Date endDate;
	
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * 过滤条件
	 */
	private List<QFilter> qFilters = new ArrayList<>();

	/**
	 * 过滤条件对应的参数
	 */
	private List<SqlParameter> param = new ArrayList<>();

	/**
	 * 轻量级ORM的Query对象
	 */
	private IQuery query;

	/**
	 * 需要查询多种实体的单据
	 */
	private List<IDataEntityType> dataEntityTypes;

	private ListUserOption listUserOption;
	
	/**
	 * 基础单据列表的QueryBuilder
	 */
	private QueryBuilder queryBuilder;

	/**
	 * Passed as the last argument to QueryBuilderFactory.createQueryBuilder on every getData call.
	 */
	private boolean defaultOrder;
	
	/**
	 * Creates the query lazily and caches it, replacing it whenever its class no longer matches
	 * enableES, so rows, results and counts come from the same backend.
	 */
	private IQuery getQuery() {

		if (ESDataProvider.enableES) {
			if (query == null || (query != null && !(query instanceof ESQuery))) {
				query = new ESQuery();

			}
			return query;
		}

		if (query == null || (query != null && !(query instanceof SqlQuery))) {
			query = new SqlQuery();
		}

		return query;
	}

	public void setDefaultOrder(boolean defaultOrder) {
		this.defaultOrder = defaultOrder;
	}

	public QueryBuilder getQueryBuilder() {
		return queryBuilder;
	}

	public void setQueryBuilder(QueryBuilder queryBuilder) {
		this.queryBuilder = queryBuilder;
	}

	public void setListUserOption(ListUserOption listUserOption) {

		this.listUserOption = listUserOption;

	}

	public List<IDataEntityType> getDataEntityTypes() {
		return dataEntityTypes;
	}

	public void setDataEntityTypes(List<IDataEntityType> dataEntityTypes) {
		this.dataEntityTypes = dataEntityTypes;
	}

	public void setParam(List<SqlParameter> param) {
		this.param = param;
	}

	private String orderByExpr;

	/**
	 * 排序表达式，字段名+asc|dsc,更新字段+asc|desc
	 */
	public String getOrderByExpr() {
		return orderByExpr;
	}

	public void setOrderByExpr(String orderByExpr) {
		this.orderByExpr = orderByExpr;
	}

	/**
	 * getESDataCount appends this list to the log filters when counting through LogORM.
	 */
	public void addQFilters(QFilter qFilter) {
		qFilters.add(qFilter);
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	/**
	 * 单据列表控件的字段集合
	 */
	private List<ListField> listFields = new ArrayList<>();

	/**
	 * @see kd.bos.entity.list.IListDataProvider#getListFields()
	 */
	public List<ListField> getListFields() {
		return listFields;
	}

	public void setListFields(List<ListField> listFields) {
		this.listFields = listFields;
	}

	/**
	 * 主键集合
	 */
	private List<ListField> pkFields = new ArrayList<ListField>();

	public List<ListField> getPKFields() {
		return pkFields;
	}

	public void setPKFields(List<ListField> pkFields) {
		this.pkFields = pkFields;
	}

	/**
	 * 关键字段集合
	 */
	private List<ListField> keyFields = new ArrayList<ListField>();

	public List<ListField> getKeyFields() {
		return keyFields;
	}

	public void setKeyFields(List<ListField> keyFields) {
		this.keyFields = keyFields;
	}

	/**
	 * 实体类型
	 */
	private EntityType entityType;

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	/**
	 * 返回查询的QueryResult
	 */
	public QueryResult getQueryResult() {
		return getQuery().getQueryResult();
	}

	/**
	 * 可选字段集合
	 */
	private List<ListField> visibleSelectFieldList = new ArrayList<>();

	public List<ListField> getVisibleSelectFieldList() {
		return visibleSelectFieldList;
	}

	public void setVisibleSelectFieldList(List<ListField> visibleSelectFieldList) {
		this.visibleSelectFieldList = visibleSelectFieldList;
	}

	/**
	 * ListUserOption
	 */
	public ListUserOption getListUserOption() {
		return listUserOption;
	}

	/**
	 * 是否增量获取数据；是，增量获取数据；否，全量获取数据
	 */
	private boolean isNeedResumFlag = false;

	/**
	 * No setter exists here, so this always reports false, meaning full rather than incremental
	 * retrieval.
	 */
	public boolean isNeedResum() {
		return isNeedResumFlag;
	}

	// 自定义列表数据提供者标志
	private boolean isCustomListDataProviderFlag;

	public boolean isCustomListDataProvider() {
		return isCustomListDataProviderFlag;
	}

	public void setCustomListDataProvider(boolean isCustomListDataProvider) {
		this.isCustomListDataProviderFlag = isCustomListDataProvider;
	}

	/**
	 * @see kd.bos.entity.list.IListDataProvider#getData()
	 */
	public DynamicObjectCollection getData(int start, int limit) {

		// Rebuilt on every call with the paging window, overwriting any builder given through
		// setQueryBuilder; getSummaryResults and the SQL count path read this stored builder.
		queryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false, true, this.defaultOrder);

		// getLogFilter returns a new mutable list, so the builder's filters can be appended after
		// the log filters without touching the originals.
		List<QFilter> list = getLogFilter();
		QFilter[] filters = queryBuilder.getFilters();
		list.addAll(Arrays.asList(filters));
		queryBuilder.setFilters(list.toArray(new QFilter[0]));

		if (log.isDebugEnabled()) {
			log.debug("ESDataProvider getData filter : " + Arrays.asList(queryBuilder.getFilters()));
		}

		// For the two log ORM codes the user sees a tip or an error titled "Elastic Error", and
		// the method falls through to an empty collection of the entity type; any other
		// KDException is rethrown.
		try {
			return getQuery().getData(queryBuilder);
		} catch (KDException e) {
			log.error(e);
			if (e.getErrorCode() == BosErrorCode.logormWarn) {
				formView.showTipNotification(e.getMessage());
			} else if (e.getErrorCode() == BosErrorCode.logorm) {
				formView.showErrMessage(e.getMessage(), "Elastic Error");
			} else {
				throw e;
			}
		}
		return new DynamicObjectCollection(getEntityType(), null);
	}

	/**
	 * Builds the date range and fuzzy-search filters from this provider's fields. Example:
	 * startDate 10:00:00 and endDate 10:30:00 give opdate >= 10:00:00 and opdate < 10:30:01, so
	 * the whole end second is included.
	 */
	private List<QFilter> getLogFilter() {
		List<QFilter> list = new ArrayList<>(16);
		if (startDate != null) {
			QFilter filterStart = new QFilter("opdate", ">=", startDate);
			list.add(filterStart);
		}
		if (endDate != null) {
			QFilter filterStart = new QFilter("opdate", "<", DateUtils.addSeconds(endDate, 1));
			list.add(filterStart);
		}
		// With {"fieldName":["a","b"],"value":["1","2"]} the loops give a like %1% or a like %2%
		// or b like %1% or b like %2%. Each map adds one entry to the filter list.
		if (StringUtils.isNotBlank(search)) {
			// 全字段模糊查询
			// [{"fieldName":["entityname","entityid","entitynumber"],"value":["123","456"]}]
			List<Map<String, Object>> searchMapList = (List<Map<String, Object>>)SerializationUtils.fromJsonString(search,List.class);
			List<QFilter> searchFilter = new ArrayList<>(10);
			for(Map<String, Object> map : searchMapList) {
				QFilter filter = null;
				for(String fieldName : (List<String>)map.get("fieldName")) {
					for(String value : (List<String>)map.get("value")) {
						QFilter qFilter = new QFilter(fieldName, "like", "%" + value + "%");
						if(filter == null) {
							filter = qFilter;
						}else {
							// or() adds to the first filter in place, so filter keeps growing as
							// the one combined condition for this map.
							filter.or(qFilter);
						}
					}
				}
				searchFilter.add(filter);
			}
			list.addAll(searchFilter);
		}
		return list;
	}

	@Deprecated
	public int getDataCount() {
		// Always 0; counts come from getRealCount, getBillDataCount and getMaxCount instead.
		return 0;
	}

	private int maxReturnData;

	@Override
	public int getMaxReturnData() {
		return maxReturnData;
	}

	@Override
	public void setMaxReturnData(int maxReturnData) {
		this.maxReturnData = maxReturnData;
	}

	/**
	 * 可查询数据条数最大
	 */
	@Override
	public int getMaxCount() {

		// No separate cap: this is the same count as getRealCount, and it re-runs the count query
		// on each call.
		return getESDataCount();
	}

	/**
	 * @return QFilter中的数量
	 */
	@Override
	public int getBillDataCount() {
		return getESDataCount();
	}

	/**
	 * Depends on the builder stored by getData and adds the log filters to it in place.
	 */
	public List<SummaryResult> getSummaryResults() {
		List<QFilter> list = getLogFilter();
		QFilter[] filters = queryBuilder.getFilters();
		list.addAll(Arrays.asList(filters));
		queryBuilder.setFilters(list.toArray(new QFilter[0]));
		RequestContextInfo rc = RequestContextInfo.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		// When elastic is enabled for the current tenant and account, no summaries are returned;
		// otherwise SumQuery aggregates over the builder.
		if(MCApi.create().enableElastic(tenantId, accountId)) {
			return Collections.emptyList();
		}
		return SumQuery.getSummaryResults(queryBuilder);
	}

	/**
	 * @see kd.bos.entity.list.IListDataProvider#getRealCount()
	 */
	@Override
	public int getRealCount() {
		return getESDataCount();
	}

	/**
	 * @return QFilter中的数量
	 */
	private int getESDataCount() {
		// The SQL path counts with the stored builder, whose filters already include the log
		// filters from getData.
		if(getQuery() instanceof SqlQuery) {
			return CountQuery.getCount(queryBuilder);
		}
		LogORM logORM = LogORM.create();
		List<QFilter> list = getLogFilter();
		list.addAll(getQFilters());
		try {
			// The LogORM path counts by entity name using only the log filters plus qFilters, not
			// the builder's filters; the long result is narrowed to int.
			long count = logORM.count(getEntityType().getName(), list.toArray(new QFilter[0]));
			return (int) count;
		} catch (KDException e) {
			log.error(e);
			// Both log ORM codes are reduced to a count of 0, so the list shows nothing instead of
			// failing; other codes propagate.
			if (e.getErrorCode() == BosErrorCode.logormWarn || e.getErrorCode() == BosErrorCode.logorm) {
				return 0;
			}
			throw e;
		}
	}

	/** 模糊搜索 **/
	private String search;
	
	@Override
	public void setSearch(String search) {
		// Raw JSON in the form shown in getLogFilter, read on the next query or count; a blank
		// value turns fuzzy search off.
		this.search = search;
	}

	@Override
	public String getSearch() {
		return search;
	}

}
