/*
 * Builds and runs SQL queries that find current employee records in the hr database. It also
 * passes plain reads and writes of talent-list and imported-employee records through to two
 * HRBaseServiceHelper repositories. The employee queries start from the employee table and add
 * joins to the position-organisation and job relation tables only when a condition needs their
 * columns. Conditions collect in a separate where builder that is appended last. FIELD_SQL_MAP
 * ties each condition key to the join it needs and to the column fragment it filters on.
 * queryEmployeeByFilter first lets dealLevelGradeSql turn job level and grade ranges into ID
 * lists; this removes the range keys from the caller's map before the main loop reads it.
 */
package kd.tdc.tlmg.bussiness.domain.roster.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;

import org.apache.commons.lang3.tuple.Pair;

public class TalentManageDomainService {

	private static final Log LOGGER = LogFactory.getLog(TalentManageDomainService.class);
	private static final HRBaseServiceHelper TALENTMANAGE_REPOSITORY = new HRBaseServiceHelper("tlmg_talentmanagelist");
	private static final HRBaseServiceHelper IMPORTEMPLOYEE_REPOSITORY = new HRBaseServiceHelper("tlmg_importemployee");
	/**
	 * Maps a condition key to a pair. The pair's key names the join the column needs (employeeSql
	 * means the base table, with no join), and its value is the SQL fragment to which an IN list
	 * or an ID is appended. It is filled once in the static block and only read afterwards.
	 */
	private static final Map<String,Pair<String,String>> FIELD_SQL_MAP = Maps.newHashMapWithExpectedSize(15);

	static {
		FIELD_SQL_MAP.put("laborreltype",Pair.of("employeeSql"," and t1.flaborreltypeid "));
		FIELD_SQL_MAP.put("laborrelstatus",Pair.of("employeeSql"," and t1.flaborrelstatus "));
		FIELD_SQL_MAP.put("adminorg",Pair.of("posOrgJoinSql"," and t3.fadminorgid "));
		FIELD_SQL_MAP.put("position",Pair.of("posOrgJoinSql"," and t3.fpositionid "));
		FIELD_SQL_MAP.put("job",Pair.of("jobRelJoinSql"," and t4.fjobid "));
		FIELD_SQL_MAP.put("jobseq",Pair.of("jobRelJoinSql"," and t4.fjobseqid "));
		FIELD_SQL_MAP.put("jobfamily",Pair.of("jobRelJoinSql"," and t4.fjobfamilyid "));
		FIELD_SQL_MAP.put("jobclass",Pair.of("jobRelJoinSql"," and t4.fjobclassid "));
		// Unlike most entries, the scheme fragments end in an equals sign, so a single Long value
		// appended after them forms a complete comparison.
		FIELD_SQL_MAP.put("joblevelscm",Pair.of("jobRelJoinSql"," and t4.fjoblevelscmid = "));
		FIELD_SQL_MAP.put("joblevel",Pair.of("jobRelJoinSql"," and t4.fjoblevelid "));
		FIELD_SQL_MAP.put("jobgradescm",Pair.of("jobRelJoinSql"," and t4.fjobgradescmid = "));
		FIELD_SQL_MAP.put("jobgrade",Pair.of("jobRelJoinSql"," and t4.fjobgradeid "));
	}

	public DynamicObject queryPkId(Object pkId){
		return TALENTMANAGE_REPOSITORY.queryOne(pkId);
	}

	public DynamicObject[] query(String selectProperties, QFilter[] filters){
		return TALENTMANAGE_REPOSITORY.query(selectProperties,filters);
	}

	public DynamicObject[] loadDynamicObjectArray(QFilter[] filters){
		return TALENTMANAGE_REPOSITORY.loadDynamicObjectArray(filters);
	}

	public void save(DynamicObject[] dynamicObjects){
		TALENTMANAGE_REPOSITORY.save(dynamicObjects);
	}

	public void update(DynamicObject[] dynamicObjects){
		TALENTMANAGE_REPOSITORY.update(dynamicObjects);
	}

	public DynamicObject generateEmptyDynamicObject(){
		return TALENTMANAGE_REPOSITORY.generateEmptyDynamicObject();
	}


	/**
	 * 查询所有在职人员
	 * 管理范围不为空时按管理范围过滤
	 * @param adminOrgSet
	 * @return
	 */
	public DataSet queryEmployeeByAll(Set<Long> adminOrgSet){
		ExternalApplicationService externalApplicationService = new ExternalApplicationService();
		//基础sql
		String headSelectSql = "select t1.fid employee from t_hrpi_employee t1";
		// Base conditions shared by both employee queries are the current-version,
		// business-status, data-status and init-status flags. Joined tables carry their own
		// current-version and business-status checks in the ON clause.
		String headWhereSql = " where t1.fiscurrentversion = '1' and t1.fbusinessstatus = '1' and t1.fdatastatus = '1' and t1.finitstatus = '2' ";
		String posOrgJoinSql = " join t_hrpi_empposorgrel t3 on t1.fid = t3.femployeeid and t3.fiscurrentversion = '1' and t3.fbusinessstatus = '1'";

		SqlBuilder joinHalfSql = new SqlBuilder();
		joinHalfSql.append(headSelectSql);
		SqlBuilder whereHalfSql = new SqlBuilder();
		whereHalfSql.append(headWhereSql);

		//有连表的增加连表SQL
		if (!CollectionUtils.isEmpty(adminOrgSet)){
			joinHalfSql.append(posOrgJoinSql);
			Pair<String, String> sqlPair = FIELD_SQL_MAP.get("adminorg");
			whereHalfSql.appendIn(sqlPair.getValue(),adminOrgSet.toArray());
		}

		//劳动关系状态范围限定
		List<Long> labRelStatusList = externalApplicationService.queryLaborRelStatus();
		whereHalfSql.appendIn(FIELD_SQL_MAP.get("laborrelstatus").getValue(), labRelStatusList.toArray());

		//sql组装
		joinHalfSql.appendSqlBuilder(whereHalfSql).append(";");
		//sql打印
		LOGGER.info(MessageFormat.format("TalentManageQueryEmployeeByAll##final query sql: {0}", joinHalfSql.toString()));

		return DB.queryDataSet("TalentManageQueryEmployeeByAll",new DBRoute("hr"),joinHalfSql);
	}


	/**
	 * 根据条件查询所有在职人员
	 * 是否增加管理范围过滤  true 增加 false 不增加
	 * @param propertyValueMap
	 * @return
	 */
	public DataSet queryEmployeeByFilter(HashMap<String, Object> propertyValueMap,boolean isCheckPerm){
		ExternalApplicationService externalApplicationService = new ExternalApplicationService();
		Set<Long> adminOrgSet = new HashSet<>();
		// With isCheckPerm false the set stays empty, which the loop treats as no organisation
		// restriction.
		if (isCheckPerm){
			//根据权限获取条线下管理范围
			adminOrgSet = externalApplicationService.getAdminOrgSetByPermItem("tlmg","tlmg_talentfile","47150e89000000ac","affiliateadminorg");
		}
		//基础sql
		String headSelectSql = "select t1.fid employee,t1.fpersonid person from t_hrpi_employee t1";
		String headWhereSql = " where t1.fiscurrentversion = '1' and t1.fbusinessstatus = '1' and t1.fdatastatus = '1' and t1.finitstatus = '2' ";
		String posOrgJoinSql = " join t_hrpi_empposorgrel t3 on t1.fid = t3.femployeeid and t3.fiscurrentversion = '1' and t3.fbusinessstatus = '1'";
		String jobRelJoinSql = " join t_hrpi_empjobrel t4 on t1.fid = t4.femployeeid and t4.fiscurrentversion = '1' and t4.fbusinessstatus = '1'";

		//字段是否有存放标记
		boolean labRelStatusFlag = false,adminOrgFlag = false,posOrgJoin = false,jobRelJoin = false;

		SqlBuilder joinHalfSql = new SqlBuilder();
		joinHalfSql.append(headSelectSql);
		SqlBuilder whereHalfSql = new SqlBuilder();
		whereHalfSql.append(headWhereSql);

		//特殊处理层次等级
		jobRelJoin = dealLevelGradeSql(propertyValueMap, jobRelJoinSql, jobRelJoin, joinHalfSql, whereHalfSql);

		//遍历条件字段
		for (Map.Entry<String, Object> entry : propertyValueMap.entrySet()) {
			String field = entry.getKey();
			Object value = entry.getValue();
			// Null values are ignored entirely, so a key with a null value neither filters nor
			// counts as given.
			if (value == null){
				continue;
			}

			//存放劳动关系状态标记（空列表不算已填写，仍按默认在职状态限定）
			if (StringUtils.equals("laborrelstatus",field) && !(value instanceof List && ((List<?>) value).isEmpty())){
				labRelStatusFlag = true;
			}
			//有管理范围限制的段落
			if (!CollectionUtils.isEmpty(adminOrgSet)){
				//存放管理范围标记：仅当所给组织都在管理范围内时，才不再追加管理范围条件
				if (StringUtils.equals("adminorg",field) && !adminOrgFlag){
					adminOrgFlag = value instanceof List ? !((List<?>) value).isEmpty() && adminOrgSet.containsAll((List<?>) value) : adminOrgSet.contains(value);
				}
			}else {
				//无须限制管理范围标签默认为已填写
				adminOrgFlag = true;
			}
			//获取字段对应的SQL语句
			Pair<String, String> sqlPair = FIELD_SQL_MAP.get(field);
			// Keys with no entry in FIELD_SQL_MAP add no SQL, though the flags above were already
			// updated for them.
			if (sqlPair == null){
				continue;
			}

			//有连表的增加连表SQL
			if (!posOrgJoin  && StringUtils.equals(sqlPair.getKey(), "posOrgJoinSql")){
				posOrgJoin = true;
				joinHalfSql.append(posOrgJoinSql);
			}
			if (!jobRelJoin && StringUtils.equals(sqlPair.getKey(), "jobRelJoinSql")){
				jobRelJoin = true;
				joinHalfSql.append(jobRelJoinSql);
			}

			//sql组装
			if (value instanceof List){
				ArrayList<Long> collection = (ArrayList)value;
				if (collection.size() != 0){
					whereHalfSql.appendIn(sqlPair.getValue(),collection.toArray());
				}
			}else if (value instanceof Long){
				Long id = (Long)value;
				whereHalfSql.append(sqlPair.getValue()).append(""+id);
			}
		}

		//没有管理范围限制的增加已在上级遍历中写入   有则把管理范围在数据库中的实际数据按IDSET加入查询SQL
		if (!adminOrgFlag && !CollectionUtils.isEmpty(adminOrgSet)){
			if (!posOrgJoin){
				joinHalfSql.append(posOrgJoinSql);
			}
			Pair<String, String> adminOrgSqlPair = FIELD_SQL_MAP.get("adminorg");
			whereHalfSql.appendIn(adminOrgSqlPair.getValue(),adminOrgSet.toArray());
		}
		//没有劳动关系状态限制的增加已在上级遍历中写入   有则把影响劳动关系状态在数据库中的实际数据按IDSET加入查询SQL
		if (!labRelStatusFlag){
			List<Long> labRelStatusList = externalApplicationService.queryLaborRelStatus();
			whereHalfSql.appendIn(FIELD_SQL_MAP.get("laborrelstatus").getValue(), labRelStatusList.toArray());
		}

		//sql组装
		joinHalfSql.appendSqlBuilder(whereHalfSql).append(";");
		//sql打印
		LOGGER.info(MessageFormat.format("TalentManageDomainService##final query sql: {0}", joinHalfSql.toString()));

		return DB.queryDataSet("TalentManageDomainService",new DBRoute("hr"),joinHalfSql);
	}

	/**
	 * 职务层次/职务等级 特殊处理
	 * @param propertyValueMap
	 * @param jobRelJoinSql
	 * @param jobRelJoin
	 * @param joinHalfSql
	 * @param whereHalfSql
	 * @return
	 */
	private boolean dealLevelGradeSql(HashMap<String, Object> propertyValueMap, String jobRelJoinSql, boolean jobRelJoin, SqlBuilder joinHalfSql, SqlBuilder whereHalfSql) {
		//获得职务层次和等级的ID集合
		Map<String, List<Long>> levelGradeIdMap = getLevelGradeIdMap(propertyValueMap);
		List<Long> jobLevelIds = levelGradeIdMap.get("joblevel");
		List<Long> jobGradeIds = levelGradeIdMap.get("jobgrade");

		//查询条件中增加集合查询（范围已查询但无匹配ID时，空集合不匹配任何人）
		if (jobLevelIds != null){
			Pair<String, String> sqlPair = FIELD_SQL_MAP.get("joblevel");
			whereHalfSql.appendIn(sqlPair.getValue(),jobLevelIds.toArray());
			jobRelJoin = true;
		}
		if (jobGradeIds != null){
			Pair<String, String> sqlPair = FIELD_SQL_MAP.get("jobgrade");
			whereHalfSql.appendIn(sqlPair.getValue(),jobGradeIds.toArray());
			jobRelJoin = true;
		}

		//存在职务条件则添加需要连表的sql
		if (jobRelJoin){
			joinHalfSql.append(jobRelJoinSql);
		}
		return jobRelJoin;
	}

	/**
	 * 获得职务层次和等级的ID集合
	 * @param propertyValueMap
	 * @return
	 */
	private Map<String,List<Long>> getLevelGradeIdMap(HashMap<String, Object> propertyValueMap){
		ExternalApplicationService externalApplicationService = new ExternalApplicationService();
		List<QFilter> jobLevelFilters = Lists.newArrayListWithExpectedSize(2);
		List<QFilter> jobGradeFilters = Lists.newArrayListWithExpectedSize(2);

		//职务层次、职务等级需要特殊处理的字段
		List<String> specialFields = Lists.newArrayList("joblevelscm","lowjoblevel","highjoblevel","jobgradescm","lowjobgrade","highjobgrade");
		boolean levelFlag = false,gradeFlag = false;

		//遍历获得初始查询条件
		Iterator<Map.Entry<String, Object>> iterator = propertyValueMap.entrySet().iterator();
		while (iterator.hasNext()){
			Map.Entry<String, Object> entry = iterator.next();
			String fieldName = entry.getKey();
			if (!specialFields.contains(fieldName)){
				continue;
			}
			Object value = entry.getValue();
			switch (fieldName){
				//职务层次方案条件构造
				case "joblevelscm":
					jobLevelFilters.add(new QFilter("joblevelscm.id","=",value));
					break;
				//职务层次条件构造 大于等于序列
				case "lowjoblevel":
					levelFlag = true;
					// Range keys are removed through the iterator, which avoids a
					// ConcurrentModificationException during the loop. They have no FIELD_SQL_MAP
					// entry in any case.
					iterator.remove();
					jobLevelFilters.add(new QFilter("joblevelseq",">=",value));
					break;
				//职务层次条件构造 小于等于序列
				case "highjoblevel":
					levelFlag = true;
					iterator.remove();
					jobLevelFilters.add(new QFilter("joblevelseq","<=",value));
					break;
				//职务等级方案条件构造
				case "jobgradescm":
					jobGradeFilters.add(new QFilter("jobgradescm.id","=",value));
					break;
				//职务等级条件构造 大于等于序列
				case "lowjobgrade":
					gradeFlag = true;
					iterator.remove();
					jobGradeFilters.add(new QFilter("jobgradeseq",">=",value));
					break;
				//职务等级条件构造 小于等于序列
				case "highjobgrade":
					gradeFlag = true;
					iterator.remove();
					jobGradeFilters.add(new QFilter("jobgradeseq","<=",value));
					break;
			}
		}

		//条件查询获得层次、等级的ID集合，key分别为joblevel jobgrade
		Map<String, List<Long>> levelGradeMap = Maps.newHashMapWithExpectedSize(2);

		//查询职务层次ID
		if (levelFlag && !CollectionUtils.isEmpty(jobLevelFilters)){
			List<Long> jobLevelIds = externalApplicationService.queryJobLevelIds(jobLevelFilters.toArray(new QFilter[0]));
			levelGradeMap.put("joblevel",jobLevelIds);
		}
		//查询职务等级ID
		if (gradeFlag && !CollectionUtils.isEmpty(jobGradeFilters)){
			List<Long> jobGradeIds = externalApplicationService.queryJobGradeIds(jobGradeFilters.toArray(new QFilter[0]));
			levelGradeMap.put("jobgrade",jobGradeIds);
		}
		// A key is absent when its lookup did not run, so the caller's get returns null and no
		// condition is added; a lookup that found nothing gives an empty list, which matches nobody.
		return levelGradeMap;
	}

	public DynamicObject[] queryImportEmployee(String selectProperties, QFilter[] filters) {
		return IMPORTEMPLOYEE_REPOSITORY.queryOriginalArray(selectProperties,filters);
	}

	/**
	 * Deletes every imported-employee record that matches all the given filters.
	 */
	public void deleteImportEmployeeByFilter(QFilter[] filters) {
		IMPORTEMPLOYEE_REPOSITORY.deleteByFilter(filters);
	}
}
