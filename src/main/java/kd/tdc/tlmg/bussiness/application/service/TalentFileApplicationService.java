/*
 * Coordinates the lifecycle of talent-file records: bulk creation for sets of employees, creation,
 * update and invalidation driven by position-organization records, license occupation and release,
 * and read helpers for a talent file's work history. Persistence and record building go through
 * TalentFileDomainService, HR master data comes through HRApplicationService, and license checks
 * go through TDCSCertCommonHelper. Bulk generation runs on shared thread pools. It signals
 * progress through per-thread flags in the application cache. The three record-driven entry points
 * first run checkSameBuTalentFileByEmpPosOrgRel to split the ids. They then resolve each record's
 * BU through batchGetAdminOrg2BuMap. Each one reports per-category failure id lists in the map
 * from buildEmptyReturnData.
 */
package kd.tdc.tlmg.bussiness.application.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.ext.hr.thread.HRThreadExecutorService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tdcs.common.util.CommonUtils;
import kd.tdc.tdcs.enums.common.TDCUnifiedTaskTypeEnum;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.domain.file.enums.InsertTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileDomainService;
import kd.tdc.tlmg.common.utils.CommonUtil;

/**
 * Holds no instance state, and each method creates the helper services it needs. State shared
 * between calls lives only in the static pools and in the "tlmg" application cache. Bulk
 * generation keys that cache by thread id.
 */
public class TalentFileApplicationService {
	
	private static final Log LOG = LogFactory.getLog(TalentFileApplicationService.class);
	
	/**
	 * Result key for the set of employee ids whose file was generated, in the map that
	 * batchGeneTalentFile and geneTalentFile return.
	 */
	private static final String SUCCESS_EMPID_SET = "successEmpIdSet";
	
	/**
	 * Result key for the map from error number to the employee ids that failed for that reason.
	 */
	private static final String ERROR_INFO = "errorInfo";

	//批量处理员工规模
    private static final int BATCH_EMP_LENGTH = 10000;
    
	/**
	 * Worker pool used by the async bulk generation task, the parallel org-to-BU lookups and the
	 * head/tail file scans. It is also handed to the domain service for its multi-threaded insert.
	 */
	private static final ExecutorService executorService = ThreadPools.newCachedExecutorService("InitTalentFileExecutorService",
			10, 10);

	/**
	 * Separate pool that runs only the progress monitor, whose loop polls the cache until a flag
	 * flips.
	 */
	private static final ExecutorService monitorExecutorService = ThreadPools.newCachedExecutorService("TalentFileMonitorExecutorService",
			10, 10);

    /**
     * 应用缓存实现类
     */
	private static final HRAppCacheImpl I_HR_APPCACHE = (HRAppCacheImpl) HRAppCache.get("tlmg");
	
	/**
     * 单次执行获取员工数量
     */
    private static final int BATCH_LIST_EMP = 10000;
	
	/**
	 * 废弃人才档案记录
	 * @param oldEmployeeId
	 * @param empEnDy
	 * @return
	 */
	public ApiResult terminateFile(Object oldEmployeeId, DynamicObject empEnDy) {
		// Pure delegation; the domain service decides what terminating means for the employee's
		// file.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		return talentFileDomainService.terminateFile(oldEmployeeId, empEnDy);
	}
	
	
	/**
	 * Passes the filters unchanged and returns the full loaded objects.
	 */
	public DynamicObject[] loadDynamicObjectArray(QFilter[] qFilters){
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		return talentFileDomainService.loadDynamicObjectArray(qFilters);
	}

	/**
	 * 根据id获取人才档案数据
	 * @param selectProperties
	 * @param talentFileId
	 * @return
	 */
	public DynamicObject queryOriginalOneById(String selectProperties,long talentFileId) {
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		return talentFileDomainService.queryOriginalOneById(selectProperties, talentFileId);
		
	}

	/**
	 * 根据id查询人才档案基本信息
	 * @param talentFileId
	 * @return
	 */
	public DynamicObject[] queryFilter(Long talentFileId){
		// Matches active rows (datastatus "1") of any version, so the array may hold several
		// versions of the same id, or none.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		QFilter q1 = new QFilter("id", QCP.equals, talentFileId);
		QFilter q2 = new QFilter("datastatus", QCP.equals, "1");
		QFilter[] qFilters = new QFilter[] {q1, q2};
		return talentFileDomainService.query("datastatus,affiliateadminorg,empgroup,org", qFilters);

	}


	/**
	 * Matches the current version of any data status and expects at least one row; with none,
	 * indexing the empty array throws.
	 */
	public DynamicObject queryFilter(String selectProperties ,Long talentFileId){
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		QFilter q1 = new QFilter("id", QCP.equals, talentFileId);
		QFilter q2 = new QFilter("iscurrentversion", QCP.equals, "1");
		QFilter[] qFilters = new QFilter[] {q1, q2};
		return talentFileDomainService.query(selectProperties, qFilters)[0];
	}

	/**
	 * 查询是否存在生效为状态的档案
	 * @param employeeId
	 * @return
	 */
	public boolean isExistEnableFile(Long employeeId) {
		// True only when the employee has an active and current-version talent file; only the id
		// column is fetched because existence is all that is needed.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		QFilter q1 = new QFilter("employee", QCP.equals, employeeId);
		QFilter q2 = new QFilter("datastatus", QCP.equals, "1");
		QFilter q3 = new QFilter("iscurrentversion", QCP.equals, "1");
		QFilter[] qFilters = new QFilter[] {q1, q2,q3};
		DynamicObject[] dynamicObjects = talentFileDomainService.queryOriginalArray("id", qFilters);
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Busy-polls the cache for the calling thread's flags. It completes with "1" once the
	 * insert-exception flag is "1", and with "0" once the insert-finish flag is "1". The exception
	 * flag is checked first, so it wins when both are set. If neither ever becomes "1", the loop
	 * keeps running on monitorExecutorService.
	 */
	private CompletableFuture<String> monitorInit() {
        // Captured on the caller's thread before the async hop, because the flags are keyed by the
        // caller's id, not the monitor thread's.
        long threadId = Thread.currentThread().getId();
		return CompletableFuture.supplyAsync(() -> {
			while (true) {

				//发生异常
				if ("1".equals(I_HR_APPCACHE.get("tlmg_talentfile_is_insert_exception" + threadId,
						String.class))) {
					// These reads only feed the error log line, so a missing value just prints as
					// null.
					String productFinishFlag = I_HR_APPCACHE.get("tlmg_talentfile_is_product_finish" + threadId,
							String.class);
					String insertFinishFlag = I_HR_APPCACHE.get("tlmg_talentfile_is_insert_finish" + threadId,
							String.class);
					String insertExceptionFlag = I_HR_APPCACHE.get("tlmg_talentfile_is_insert_exception" + threadId,
							String.class);
					Long insertTime = I_HR_APPCACHE.get("tlmg_talentfile_insert_time" + threadId, Long.class);
					String insertExceptionReason = I_HR_APPCACHE.get("tlmg_talentfile_is_insert_exception_reason" + threadId,
							String.class);

					String logStr = MessageFormat.format("init talentfile monitor insert exception,productFinishFlag:{0},insertFinishFlag:{1},insertExceptionFlag:{2},insertTime:{3},insertExceptionReason:{4}",
							productFinishFlag, insertFinishFlag, insertExceptionFlag, insertTime, insertExceptionReason);

					LOG.error(logStr);
					// The return value only tells the waiter which flag ended the loop; the
					// generation result itself comes from the separate init future.
					return "1";
				}
				//初始化完成
				if ("1".equals(I_HR_APPCACHE.get("tlmg_talentfile_is_insert_finish" + threadId, String.class))) {
					LOG.info("init talentfile monitor insert finish");
					return "0";
				}
			}
		}, monitorExecutorService);

	}

	/**
	 * Must run on the same thread whose id is later passed to geneTalentFile, since every key is
	 * suffixed with Thread.currentThread().getId(). It clears the flags and installs empty
	 * collections so stale values from an earlier run on a reused thread id are not read back.
	 */
	private void resetControlParam() {
		Long threadId = Thread.currentThread().getId();
		I_HR_APPCACHE.put("tlmg_talentfile_insert_time" + threadId,  0L);
		I_HR_APPCACHE.put("tlmg_talentfile_is_insert_finish" + threadId, "0");
		I_HR_APPCACHE.put("tlmg_talentfile_is_product_finish" + threadId, "0");
		I_HR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "0");
		// geneTalentFile reads the success and exist sets back at the end of a run, so they must
		// exist before it starts.
		I_HR_APPCACHE.put("tlmg_talentfile_success_gene_talentfile_empid_set" + threadId, new HashSet<>(16));
		I_HR_APPCACHE.put("tlmg_talentfile_fail_gene_talentfile_exist_empid_set" + threadId, new HashSet<>(16));
		// Stored as a list, not a set, so employees are appended batch by batch in processing
		// order.
		I_HR_APPCACHE.put("tlmg_talentfile_dealt_empid_set" + threadId, new ArrayList<>(10));
	}



	/**
	 * Selects employees whose person maps to exactly one BU and that BU is 0, meaning none of
	 * their org records resolved to a BU. Example: buIdMap {person 7 -> {0:[100]}} puts the
	 * employee in the set, while {person 7 -> {0:[100], 5:[200]}} does not. A person with no entry
	 * is skipped.
	 */
	private Set<Long> collectBuIsZeroEmpIdSet(Map<Long, List<DynamicObject>> expDyMap, Map<Long, Map<Long, List<Long>>> buIdMap) {
		Set<Long> empIdSet = new HashSet<>(16);
		expDyMap.forEach((employeeId,list) -> {
			// Looks up by the person on the employee's first record, relying on every record in
			// one employee's list sharing the same person.
			Map<Long, List<Long>> map = buIdMap.get(list.get(0).get("person"));
			if (map == null || map.size() != 1 || !map.containsKey(0L)) {
				return;
			}
			empIdSet.add(employeeId);
		});

		return empIdSet;
	}

	/**
	 * Set difference returning a new set, so neither argument is modified; ids present in allEmpId
	 * but absent from empInfoId are the result.
	 */
	private Set<Long> collectEmpInfoIsNullEmpIdSet(Set<Long> allEmpId, Set<Long> empInfoId) {
		Set<Long> set = new HashSet<>(allEmpId);
		set.removeAll(empInfoId);

		return set;
	}

	/**
	 * Same difference as above, applied to employees that have HR info but no
	 * position-organization record.
	 */
	private Set<Long> collectEmpposorgrelIsNullEmpIdSet(Set<Long> allEmpId, Set<Long> empposorgrelInfoId) {
		Set<Long> set = new HashSet<>(allEmpId);
		set.removeAll(empposorgrelInfoId);

		return set;
	}
	
	
	
	/**
	 * 更新人才档案
	 *
	 * @param talentFileId
	 * @param orgId
	 * @param adminOrgId
	 * @param empGroupId
	 */
	public void update(long talentFileId, long orgId, long adminOrgId, long empGroupId) {
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		talentFileDomainService.update(talentFileId,orgId,adminOrgId,empGroupId);
		
	}
	
	/**
	 * 获取员工信息，集合形式返回
	 * @param employeeIdSet
	 */
	public Map<Long,Map<String,Object>> getEmployeeMap(Set<Long> employeeIdSet){
		// Converts the HR service's list into a map keyed by employee id. An empty or null list
		// gives an empty map.
		HRApplicationService hrApplicationService = new HRApplicationService();
		List<Map<String,Object>> mapList = hrApplicationService.listEmpEntRel(employeeIdSet);
		if(mapList == null || mapList.isEmpty()){
			return new HashMap<>(16);
		}
		
		// Entries without an "employee" value are dropped, and when two entries share an employee
		// the first one kept wins.
		return mapList.stream().filter(value -> value.get("employee")!= null).collect(Collectors.toMap(value-> Long.parseLong(value.get("employee").toString()),
				value -> value,(v1, v2) -> v1));

	}
	
	/**
	 * 获取员工任职信息map
	 * @param idSet
	 */
	private Map<Long,DynamicObject> getEmpJobDyMap(Set<Long> idSet){
		// Loads the current, active job-level record per employee in chunks of BATCH_EMP_LENGTH
		// ids, so each IN filter holds at most 10000 values; 25000 ids become three queries.
		HRApplicationService hrApplicationService = new HRApplicationService();
		Map<Long, DynamicObject> map = new HashMap<>(16);
		List<List<Long>> list = Lists.partition(new ArrayList<>(idSet), BATCH_EMP_LENGTH);
		List<DynamicObject[]> resultList = new ArrayList<>();
		list.forEach(batchList -> {
			DynamicObject[] dynamicObjects = hrApplicationService.empJobLevelQueryByFilter(
					"id,employee.id,joblevel,job,jobgrade",
					new QFilter[] {
							new QFilter("employee", QCP.in, batchList),
							new QFilter("datastatus", QCP.equals, "1"),
							new QFilter("businessstatus", QCP.equals, "1"),
							new QFilter("iscurrentversion", QCP.equals, "1")
					});
			resultList.add(dynamicObjects);
		});
		if (CollectionUtils.isEmpty(resultList)) {
			return map;
		}
		List<DynamicObject> dynamicObjectList = new ArrayList<>();
		resultList.forEach(dynamicObjects -> 
			dynamicObjectList.addAll(Arrays.asList(dynamicObjects)));

		// Keys by employee.id and keeps the first record when an employee has several, so a second
		// matching row is ignored silently.
		return dynamicObjectList.stream()
				.collect(Collectors.toMap(value -> value.getLong("employee.id"), value -> value, (v1, v2) -> v1));

	}
	
	/**
	 * 获取员工任职经历map
	 * @param idSet
	 */
	private Map<Long,List<DynamicObject>> getExpMap(Set<Long> idSet){
		// Same chunked querying as getEmpJobDyMap, but for position-organization records. An
		// employee may have many, so the result keeps all of them as a list.
		HRApplicationService hrApplicationService = new HRApplicationService();
		Map<Long, List<DynamicObject>> map = new HashMap<>(16);
		List<List<Long>> list = Lists.partition(new ArrayList<>(idSet), BATCH_EMP_LENGTH);
		List<DynamicObject> resultList = new ArrayList<>();
		list.forEach(batchList -> {

			DynamicObject[] dynamicObjects = hrApplicationService
					.empPosOrgRelQueryOriginByFilter("id,adminorg,isprimary,employee,depemp,cmpemp,person,person.name,person.number,startdate,company,position,stdposition,job,apositiontype",
					new QFilter[] { 
							new QFilter("employee", QCP.in, batchList),
							new QFilter("businessstatus", QCP.equals, "1"),
							new QFilter("datastatus", QCP.equals, "1"),
							new QFilter("iscurrentversion", QCP.equals, "1") }, null);
			resultList.addAll(Arrays.asList(dynamicObjects));
		});

		if (CollectionUtils.isEmpty(resultList)) {
			return map;
		}

		// Groups by employee id, so every list is non-empty and employees without records are
		// simply absent from the map.
		return resultList.stream().collect(Collectors.groupingBy(value -> value.getLong("employee")));
	}

	/**
	 * 获取职责ID,数据结构为Map<personId,Map<buId,List<orgId>>>
	 * @param expDyMap
	 */
	private Map<Long,Map<Long,List<Long>>> getBuIdMap(Map<Long,List<DynamicObject>> expDyMap){
		// Builds person -> (BU id -> admin org ids) in two passes. The first pass collects every
		// admin org so their BUs can be resolved in one batched call. The second pass buckets each
		// record under its person and BU.
		Map<Long,Map<Long,List<Long>>> buIdMap = new HashMap<>(16);
		if(CollectionUtils.isEmpty(expDyMap)){
			return buIdMap;
		}

		// A set, so an org shared by many records is looked up only once.
		Set<Long> adminOrgIdSet = new HashSet<>();
		expDyMap.forEach((id,dyList) -> {
			if (CollectionUtils.isEmpty(dyList)) {
				return;
			}
			dyList.forEach(dynamicObject -> adminOrgIdSet.add(dynamicObject.getLong("adminorg")));
		});
		//所属行政组织
		Map<Long, Long> adminOrgId2BuMap = getAdminOrg2BuMap(adminOrgIdSet);
		expDyMap.forEach((id,dyList) -> {
			if (CollectionUtils.isEmpty(dyList)) {
				return;
			}
			dyList.forEach(dy -> {
				if(HRObjectUtils.isEmpty(dy)){
					return;
				}
				long adminOrgId = dy.getLong("adminorg");
				long perId = dy.getLong("person");

				// Orgs with no resolved BU, including orgs in batches that timed out in
				// getAdminOrg2BuMap, fall into BU 0. collectBuIsZeroEmpIdSet relies on that
				// marker.
				long buId = CollectionUtils.isEmpty(adminOrgId2BuMap) ? 0L :
						(HRObjectUtils.isEmpty(adminOrgId2BuMap.get(adminOrgId)) ? 0L
								: adminOrgId2BuMap.get(adminOrgId));

				// Example: records (person 7, org 100 -> BU 5) and (person 7, org 101 -> BU 5)
				// give {7 -> {5:[100,101]}}. A third record with org 300 and no BU adds 0:[300]. A
				// repeated org id is appended again, since the lists are not de-duplicated.
				Map<Long, List<Long>> idMapping = buIdMap.get(perId);

				if(idMapping == null){
					idMapping = new HashMap<Long,List<Long>>(16);
					idMapping.put(buId,Lists.newArrayList(adminOrgId));
					buIdMap.put(perId,idMapping);
					return;
				}

				List<Long> adminOrgIds = idMapping.get(buId);

				if(adminOrgIds == null){
					idMapping.put(buId,Lists.newArrayList(adminOrgId));
					return;
				}

				adminOrgIds.add(adminOrgId);
			});
		});

		return buIdMap;
	}

	/**
	 * 根据组织获取归属职责ID
	 * @param orgIdSet
	 */
	private Map<Long,Long> getAdminOrg2BuMap(Set<Long> orgIdSet){
		// Resolves admin org ids to BU ids in parallel on executorService and merges the per-chunk
		// maps.
		Map<Long,Long> map = new HashMap<>(16);

		if (CollectionUtils.isEmpty(orgIdSet)) {
			return map;
		}

		List<CompletableFuture<Map<Long, Long>>> completableFutureList = new ArrayList<>();
		// Chunks of 3000 orgs, so 7000 orgs run as three concurrent lookups of 3000, 3000 and
		// 1000.
		List<List<Long>> list = Lists.partition(new ArrayList<>(orgIdSet), 3000);
		list.forEach(batchList -> {
			CompletableFuture<Map<Long, Long>> completableFuture = CompletableFuture
					.supplyAsync(() -> batchGetAdminOrg2BuMap(batchList), executorService);
			completableFutureList.add(completableFuture);
		});

		List<Map<Long, Long>> resultList = completableFutureList.stream()
				.map(completableFuture -> {
					try {
						// Each chunk gets up to one minute, waited one after another. A failed,
						// interrupted or timed-out chunk contributes an empty map, so its orgs end
						// up unmapped rather than failing the whole call.
						return completableFuture.get(1, TimeUnit.MINUTES);
					} catch (ExecutionException | TimeoutException | InterruptedException e) {
						LOG.info("getAdminOrg2BuMap-->TimeoutException:{}", e.getMessage());
						return new HashMap<Long, Long>(16);
					}
				})
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(resultList)) {
			return map;
		}
		// Chunks hold disjoint org ids, so putAll never overwrites a value from another chunk.
		resultList.forEach(map::putAll);
		LOG.info("getAdminOrg2BuMap-->map:{}", map);
		return map;
	}
	
	/**
	 * 根据组织获取归属职责ID
	 * @param orgIdList
	 * @return 
	 */
	public Map<Long,Long> batchGetAdminOrg2BuMap(List<Long> orgIdList){
		// Synchronous single-call lookup used by the record-driven methods; getAdminOrg2BuMap fans
		// out to this same method per chunk.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		return talentFileDomainService.batchGetAdminOrg2BuMap(orgIdList);
	}
	public DynamicObject[] onlyQueryFieldsByFilter(String selectFields, QFilter[] qFilters) {
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		return talentFileDomainService.onlyQueryFieldsByFilter(selectFields, qFilters);
	}


	/**
	 * 功能描述：
	 * 按id排序批量查询人才档案基本信息
	 */
	public DynamicObject[] onlyQueryFieldsByFilterOrderById(String selectFields, QFilter[] qFilters) {
		// Queries the "tlmg_talentfile" entity, ordered by id, and copies the collection into an
		// array.
		return QueryServiceHelper.query("tlmg_talentfile", selectFields,
				qFilters, "id").toArray(new DynamicObject[0]);
	}

	/**
	 * 功能描述：
	 * 分页批量查询人才档案基本信息
	 */
	public DynamicObjectCollection onlyQueryFieldsByFilterOrderByIdPage(List<QFilter> qFilters,
																		String selectProperties,
																		int top) {
		// Returns at most top rows ordered by id. The caller pages by moving an id bound in its
		// filters, using the count method below to size the pages.
		return QueryServiceHelper.query("tdcs_talentfile", selectProperties,
				qFilters.toArray(new QFilter[0]), "id", top);
	}

	/**
	 * 功能描述：
	 * 分页查询人才档案数据总数,用以计算分页
	 */
	public int onlyQueryFieldsByFilterOrderByIdCount(List<QFilter> qFilters) {
		// Counts rows matching the same filters the paged query uses, so pages and totals line up.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		return talentFileDomainService.count(qFilters.toArray(new QFilter[0]));
	}

	/**
     * 功能描述：
     * 根据员工id集合批量生成人才档案
     */
    public Map<String, Object> batchGeneTalentFile(Set<Long> employeeIdSet) {
        // Runs generation asynchronously and blocks until both the monitor and the generation task
        // finish. The map always carries the SUCCESS_EMPID_SET and ERROR_INFO keys, including on
        // empty input and on failure.
        Map<String, Object> resultMap = new HashMap<>(2);
        
        // Null or empty input returns early without touching the cache flags or starting any task.
        if (employeeIdSet == null || employeeIdSet.isEmpty()) {
            resultMap.put(SUCCESS_EMPID_SET, new HashSet<>());
            resultMap.put(ERROR_INFO, new HashMap<String, Set<Long>>(16));
			return resultMap;
        }
        
        // The caller's thread id keys all progress flags. resetControlParam and monitorInit read
        // it themselves, so both must run on this thread, and geneTalentFile receives it
        // explicitly because it runs on a pool thread with another id.
        long threadId = Thread.currentThread().getId();
        // 重置控制参数
		resetControlParam();
		// 监控初始化生成人才档案情况
		CompletableFuture<String> monitor = monitorInit();
		// The request context is captured here and copied into the worker, which otherwise would
		// not have the caller's context.
		RequestContext rc = RequestContext.getOrCreate();
		// 异步生成人才初始化生成人才档案；生成异常终止时置异常标记，使监控结束等待
		CompletableFuture<Map<String, Object>> initFuture = CompletableFuture.supplyAsync(() -> {
			RequestContext.copyAndSet(rc);
			return geneTalentFile(employeeIdSet, threadId);
		}, executorService).whenComplete((result, ex) -> {
			if (ex != null) {
				I_HR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "1");
			}
		});

		try {
			// Waits for the monitor first; once it has returned, the generation result is awaited
			// with no timeout.
			monitor.get();
			return initFuture.get();
		} catch (ExecutionException | InterruptedException e) {
			// 抛出异常，任务停止
			initFuture.cancel(true);
			// On failure every requested employee is reported under SYSTEM_ERROR and the success
			// set is empty. The running task is cancelled.
			resultMap.put(SUCCESS_EMPID_SET, new HashSet<>());
			Map<String, Object> errorInfoMap = new HashMap<>(1);
			errorInfoMap.put(InsertTalentFileErrorEnum.SYSTEM_ERROR.getNumber(), employeeIdSet);
			resultMap.put(ERROR_INFO, errorInfoMap);
			// Restores the interrupt status for callers when this thread was interrupted.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return resultMap;
		}

    }

    /**
     * 功能描述：
     * 根据员工id集合生成人才档案
     *
     */
    public Map<String, Object> geneTalentFile(Set<Long> employeeIdSet, long threadId) {
        // Processes employees in chunks of BATCH_EMP_LENGTH. Each chunk skips employees that
        // already have a file, loads HR info, job level and position-organization records,
        // resolves BUs and hands everything to the domain service. The success and already-exists
        // sets are read back from the cache at the end under the given thread id. The other
        // failure categories are collected in local sets.
        TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		
        //返回结果
        Map<String, Object> map = new HashMap<>(2);
		//失败信息
		Map<String, Object> errorInfoMap = new HashMap<>(16);
        Set<Long> systemErrorEmpIdSet = new HashSet<>();
        
        //开始时间
        long startTime = System.currentTimeMillis();
        // Only used for the start log; progress is tracked through the dealt list in the cache.
        int totalCount = employeeIdSet.size();
        LOG.info("geneTalentFile talent file employeeIdSet.size:{},threadId:{}", totalCount, threadId);

        //已经存在的人才档案员工
        Set<Long> existFileEmpIdSet = new HashSet<>(16);

        Set<Long> buIsZeroEmpIdSet = new HashSet<>(16);

		Set<Long> empInfoIsNullEmpIdSet = new HashSet<>(16);

		Set<Long> empposorgrelIsNullEmpIdSet = new HashSet<>(16);

        //分批处理
        List<List<Long>> partitionEmpIdList = Lists.partition(new ArrayList<>(employeeIdSet), BATCH_EMP_LENGTH);
        // Chunks run one after another in this thread. The local failure sets and
        // existFileEmpIdSet accumulate across all chunks.
        partitionEmpIdList.forEach(empIdList -> {
            // Read-modify-write of the cached list, so each chunk's ids are appended and the list
            // holds every employee handled so far.
            List<Long> dealtEmpIdList = I_HR_APPCACHE.get("tlmg_talentfile_dealt_empid_set" + threadId, List.class);
            dealtEmpIdList.addAll(empIdList);
            I_HR_APPCACHE.put("tlmg_talentfile_dealt_empid_set" + threadId,dealtEmpIdList);

            // 过滤掉已经存在的人才档案员工
            // 过滤后需要创建人才档案的员工ID
			Set<Long> partitionEmpIdSet = new HashSet<>(empIdList);
			// filterExistTalentFile removes existing-file employees from partitionEmpIdSet in
			// place and returns that same set. The later empInfo-is-null difference is therefore
			// taken over the filtered set, so employees with a file are never also reported as
			// missing info.
			Set<Long> partitionEmpIdFilterSet = filterExistTalentFile(partitionEmpIdSet,existFileEmpIdSet);
        	//获取人才信息
			Map<Long, Map<String, Object>> employeeMap = getEmployeeMap(partitionEmpIdFilterSet);
			//获取人才信息为null
			empInfoIsNullEmpIdSet.addAll(collectEmpInfoIsNullEmpIdSet(partitionEmpIdSet, employeeMap.keySet()));
            // 采用多线程获取员工任职信息
			Future<Map<Long,DynamicObject>> empJobDyMapFuture = HRThreadExecutorService.submit(() -> getEmpJobDyMap(employeeMap.keySet()),TDCUnifiedTaskTypeEnum.TDC_TLMG_INITTALENTFILETASK,RequestContext.get(),OperationContext.get());
            // 采用多线程获取员工任职经历
			Future<Map<Long,List<DynamicObject>>> expDyMapFuture = HRThreadExecutorService.submit(() -> getExpMap(employeeMap.keySet()),TDCUnifiedTaskTypeEnum.TDC_TLMG_INITTALENTFILETASK,RequestContext.get(),OperationContext.get());

			// Both lookups were submitted before either get(), so the job-level and
			// position-organization queries run concurrently and the wait here is the longer of
			// the two.
			try{
				Map<Long, DynamicObject> empJobDyMap = empJobDyMapFuture.get();
				Map<Long,List<DynamicObject>> expDyMap = expDyMapFuture.get();

				//获取人员的职责与行政组织映射
				Map<Long,Map<Long,List<Long>>> buIdMap = getBuIdMap(expDyMap);
				// Sizes are logged per chunk; buIdMap is also logged in full, which can be large
				// for a 10000-employee chunk.
				LOG.info("geneTalentFile talent file empJobDyMap size:{}", empJobDyMap.size());
				LOG.info("geneTalentFile talent file expDyMap size:{}", expDyMap.size());
				LOG.info("geneTalentFile talent file buIdMap size:{}", buIdMap.size());
				LOG.info("geneTalentFile talent file buIdMap:{}", buIdMap);

				LOG.info("geneTalentFile talent file get data cost time :{}", System.currentTimeMillis() - startTime);

				// Computed from this chunk's maps before generation, so BU-0 employees are
				// reported here whatever the domain service then does with them.
				buIsZeroEmpIdSet.addAll(collectBuIsZeroEmpIdSet(expDyMap, buIdMap));

				// Employees with HR info but no current, active position-organization record.
				empposorgrelIsNullEmpIdSet.addAll(collectEmpposorgrelIsNullEmpIdSet(employeeMap.keySet(), expDyMap.keySet()));

				// Receives threadId so its writes to the cached success and exist sets land under
				// the keys read back below.
				talentFileDomainService.geneTalentFileMultiThread(employeeMap,empJobDyMap,expDyMap,buIdMap,executorService,threadId);
			} catch (ExecutionException | InterruptedException e) {
				// Setting the exception flag makes monitorInit return "1", releasing the wait in
				// batchGeneTalentFile. The chunk's employees are reported under SYSTEM_ERROR, and
				// later chunks still run, since the loop does not stop.
				I_HR_APPCACHE.put("tlmg_talentfile_is_insert_exception_reason" + threadId, e.getMessage());
				I_HR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "1");
				systemErrorEmpIdSet.addAll(employeeMap.keySet());
				LOG.error("geneTalentFile talent error", e);
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			}

        });

        // Read after all chunks finish; the set was created empty by resetControlParam.
        Set<Long> successGeneEmpSet =
                I_HR_APPCACHE.get("tlmg_talentfile_success_gene_talentfile_empid_set" + threadId, Set.class);

		LOG.info("geneTalentFile talent file total count :{},get data cost time :{}",
				successGeneEmpSet.size(), System.currentTimeMillis() - startTime);

		map.put(SUCCESS_EMPID_SET, successGeneEmpSet);
		// Reported under SYSTEM_ERROR even when empty, so the error map always has this key.
		errorInfoMap.put(InsertTalentFileErrorEnum.SYSTEM_ERROR.getNumber(), systemErrorEmpIdSet);

        //生成时已存在档案的员工
		Set<Long> failExistEmpSet =
				I_HR_APPCACHE.get("tlmg_talentfile_fail_gene_talentfile_exist_empid_set"+threadId, Set.class);
		// Merges employees found to have a file before generation with those reported by the
		// generation step itself, under one FILE_EXIST entry.
		existFileEmpIdSet.addAll(failExistEmpSet);
		errorInfoMap.put(InsertTalentFileErrorEnum.FILE_EXIST.getNumber(), existFileEmpIdSet);

		errorInfoMap.put(InsertTalentFileErrorEnum.BU_IS_ZERO.getNumber(), buIsZeroEmpIdSet);

		errorInfoMap.put(InsertTalentFileErrorEnum.EMPINFO_IS_NULL.getNumber(), empInfoIsNullEmpIdSet);

		errorInfoMap.put(InsertTalentFileErrorEnum.EMPPOSORGREL_IS_NULL.getNumber(), empposorgrelIsNullEmpIdSet);

		map.put(ERROR_INFO, errorInfoMap);

        return map;
    }

	/**
	 * @description  过滤掉已经存在人才档案的员工信息
	 * @param partitionEmpIdSet 本次传过来的员工信息
	 * @param existFileEmpIdSet 已经存在人才档案的员工信息
	 * @return java.util.Set<java.lang.Long>
	 */
	private Set<Long> filterExistTalentFile(Set<Long> partitionEmpIdSet, Set<Long> existFileEmpIdSet) {
		// Mutates both arguments: matching employees are added to existFileEmpIdSet and removed
		// from partitionEmpIdSet, which is then returned. Callers must not reuse the passed set
		// expecting the original ids.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();

		QFilter empFilter = new QFilter("employee",QCP.in ,partitionEmpIdSet);
		QFilter qFilterStatus = new QFilter("datastatus",QCP.equals ,"1");
		QFilter isCurrentVersionStatus = new QFilter("iscurrentversion",QCP.equals ,"1");
		QFilter[] qFilters = new QFilter[]{empFilter, qFilterStatus, isCurrentVersionStatus};

		//清除缓存
		DataEntityCacheManager manager = new DataEntityCacheManager("t_tdcs_talentfile");
		// Drops cached entities for the table first, so files written by earlier chunks or runs
		// are seen by the query.
		manager.removeByDt();

		DynamicObject[] dyArr =
				talentFileDomainService.query("employee",qFilters);

		LOG.info("filterExistTalentFile time:{},thread Name:{}",System.currentTimeMillis(),Thread.currentThread().getName());

		if (dyArr == null || dyArr.length == 0) {
			LOG.info("filterExistTalentFile,dyArr.len = 0");
			// No active current file exists, so the whole input set is returned unchanged.
			return partitionEmpIdSet;
		}

		LOG.info("filterExistTalentFile,dyArr.len = {}",dyArr.length);

		// Reads the "employee_id" column of each matching row; each such employee is recorded as
		// existing and removed from the set to create.
		Arrays.stream(dyArr).forEach(dynamicObject -> {
			//已有档案的员工ID
			long employeeId = dynamicObject.getLong("employee_id");
			existFileEmpIdSet.add(employeeId);

			//不存在人才档案员工信息
			partitionEmpIdSet.remove(employeeId);
		});
		return partitionEmpIdSet;
	}
	
	/**
	 * 首尾两路分批查询人才档案,按员工组装为Map
	 *
	 * @param qFilterList
	 * @return
	 */
	public Map<Long, Map<String, Object>> listAllInfoFromTalentFile(List<QFilter> qFilterList) {
		// Scans matching files from both ends of the id range at once, each side reading just over
		// half the total. Results go into one map keyed by employee, holding person, position,
		// position type and data status.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		
		long startTime = System.currentTimeMillis();

		Map<Long, Map<String, Object>> result = new HashMap<>(16);
		//统计总数
		int count = countAllEmpIdFromTalentFile(qFilterList.toArray(new QFilter[0]));
		//头尾查，一半多一点
        count = count/2 + 1;

        // Example: 25000 matching rows give count 12501, so each side plans 12501 / 10000 + 1 = 2
        // batches and can read up to 20000 rows. The two halves therefore overlap.
        final int finalCount = count;
		//异步处理首尾查
        List<CompletableFuture<Map<Long, Map<String, Object>>>> completableFutureList = new ArrayList<>();
        String selectFields = "id,employee,person,position,apositiontype,datastatus";
        //头查
		CompletableFuture<Map<Long, Map<String, Object>>> completableFutureHead = CompletableFuture.supplyAsync(() -> {

        	Map<Long, Map<String, Object>> headResult = new HashMap<>(16);

        	// Integer division plus one, so any count below 10000 still gives one batch.
        	int batch = finalCount / BATCH_LIST_EMP + 1;
			AtomicReference<Long> lastFid = new AtomicReference<>(0L);
			for (int i = 0; i < batch; i++) {
				// The bound is inclusive, so each batch re-reads the last row of the previous
				// batch. Keying by employee absorbs that repeat.
				QFilter idQFilter = new QFilter("id", QCP.greater_than_or_equals ,lastFid.get());
				List<QFilter> batchQFilter = new ArrayList<>();
				batchQFilter.add(idQFilter);
				batchQFilter.addAll(qFilterList);
				DataSet dataSet =
						talentFileDomainService.queryDataSet(selectFields,batchQFilter.toArray(new QFilter[0]),
								"id asc ",BATCH_LIST_EMP);

				for(Row next:dataSet){
					Map<String, Object> map = new HashMap<>(16);
					map.put("person", next.getLong("person"));
					map.put("position", next.getLong("position"));
					map.put("apositiontype", next.getString("apositiontype"));
					map.put("datastatus", next.get("datastatus"));

					// Keyed by employee, so a later row for the same employee overwrites an
					// earlier one; lastFid tracks the highest id seen so far.
					headResult.put(next.getLong("employee"), map);
					lastFid.set(next.getLong("id"));
				}
				dataSet.close();
			}
			return headResult;
		}, executorService);

			//尾查
			CompletableFuture<Map<Long, Map<String, Object>>> completableFutureTail = CompletableFuture.supplyAsync(() -> {
				// Mirror of the head scan: descending ids starting from Long.MAX_VALUE, moving an
				// inclusive upper bound down after each batch.
				int batch = finalCount / BATCH_LIST_EMP + 1;
				Map<Long, Map<String, Object>> tailResult = new HashMap<>(16);
				AtomicReference<Long> lastFid = new AtomicReference<>(Long.MAX_VALUE);
				for (int i = 0; i < batch; i++) {
					QFilter idQFilter = new QFilter("id", QCP.less_than_or_equals ,lastFid.get());
					List<QFilter> batchQFilter = new ArrayList<>();
					batchQFilter.add(idQFilter);
					batchQFilter.addAll(qFilterList);
					DataSet dataSet =
							talentFileDomainService.queryDataSet(selectFields,batchQFilter.toArray(new QFilter[0]),
									"id desc ",BATCH_LIST_EMP);

					for(Row next:dataSet){
						Map<String, Object> map = new HashMap<>(16);
						map.put("person", next.getLong("person"));
						map.put("position", next.getLong("position"));
						map.put("apositiontype", next.getString("apositiontype"));
						map.put("datastatus", next.get("datastatus"));

						tailResult.put(next.getLong("employee"), map);
						lastFid.set(next.getLong("id"));
					}
					dataSet.close();
				}
				return tailResult;
			}, executorService);

			completableFutureList.add(completableFutureHead);
			completableFutureList.add(completableFutureTail);

			//合并
		Set<Map<Long, Map<String, Object>>> scanResults = completableFutureList.stream().map(CompletableFuture::join)
				.collect(Collectors.toSet());
		// Rows read by both scans have the same content, so the merge order does not change the
		// values.
		scanResults.forEach(result::putAll);

		long costTime = System.currentTimeMillis() - startTime;
		LOG.info("listAllInfoFromTalentFile cost time :{},result map :{}", costTime, result.size());
		
		return result;
	}

	/**
	 * Counts with the caller's filters only; the head and tail scans use that count to size their
	 * batches.
	 */
	private static int countAllEmpIdFromTalentFile(QFilter[] qFilters) {
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		return talentFileDomainService.count(qFilters);
	}
	

	/**
	 * 获取工作履历信息
	 *
	 * @param talentFile 人才档案
	 * @return
	 */
	public List<Map<String, String>> getEmpPosOrgRelInfo(DynamicObject talentFile) {
		// Returns the person's current, active position-organization history, newest start date
		// first, as display maps. Dates are formatted yyyy-MM-dd and missing references become
		// empty strings.
		HRApplicationService hrApplicationService = new HRApplicationService();
		
		long personId = talentFile.getLong("person");
		String dataStatus = talentFile.getString("datastatus");
		List<QFilter> qFilters = Lists.newArrayList();
		qFilters.add(new QFilter("person", QCP.equals, personId));
		qFilters.add(new QFilter("iscurrentversion", QCP.equals, "1"));
		qFilters.add(new QFilter("datastatus", QCP.equals, "1"));
		// For a file with data status "2", history is limited to records starting on or before the
		// file's brled date. getString returning null would throw at equals, so datastatus must be
		// present.
		if (dataStatus.equals("2")) {
			qFilters.add(new QFilter("startdate", QCP.less_than_or_equals, talentFile.getDate("brled")));
		}

		String selectFields = "startdate,enddate,company,adminorg,position,job,isprimary,postype,posstatus,workplace,startprobation,endprobation,variationtype";
		DynamicObject[] result = hrApplicationService
				.empPosOrgRelQueryByFilter(selectFields, qFilters.toArray(new QFilter[0]),
						"startdate desc");
		
		// One map per record, kept in the query's start-date-descending order.
		List<Map<String, String>> list = new ArrayList<>(result.length);
		for (DynamicObject dynamicObject : result) {
			Map<String, String> map = new HashMap<>(16);
			map.put("empstartdate", (dynamicObject.get("startdate") == null) ? ""
					: HRDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd"));
			map.put("empenddate", (dynamicObject.get("enddate") == null) ? ""
					: HRDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd"));
			DynamicObject company = (DynamicObject) dynamicObject.get("company");
			map.put("empcompany", (company == null) ? "" : company.getString("name"));
			DynamicObject adminOrg = (DynamicObject) dynamicObject.get("adminorg");
			map.put("empadminorg", (adminOrg == null) ? "" : adminOrg.getString("name"));
			DynamicObject position = (DynamicObject) dynamicObject.get("position");
			map.put("empposition", (position == null) ? "" : position.getString("name"));
			DynamicObject job = (DynamicObject) dynamicObject.get("job");
			map.put("empjob", (job == null) ? "" : job.getString("name"));
			DynamicObject workplace = (DynamicObject) dynamicObject.get("workplace");
			map.put("workplace", (workplace == null) ? "" : workplace.getString("name"));

			DynamicObject posType = (DynamicObject) dynamicObject.get("postype");
			map.put("postype", (posType == null) ? "" : posType.getString("name"));

			DynamicObject variationtype = (DynamicObject) dynamicObject.get("variationtype");
			map.put("variationtype", (variationtype == null) ? "" : variationtype.getString("name"));

			list.add(map);
		}
		return list;
	}
	
	/**
	 * 获得以往从业信息
	 *
	 * @param personId 人员
	 * @return
	 */
	public DynamicObject[] getPreWorkInfo(long personId) {
		// Current, active previous-employment records for the person, sorted by start date, then
		// end date, then creation time, all descending.
		HRApplicationService hrApplicationService = new HRApplicationService();
		List<QFilter> qFilters = Lists.newArrayList();
		qFilters.add(new QFilter("person", QCP.equals, personId));
		qFilters.add(new QFilter("iscurrentversion", QCP.equals, "1"));
		qFilters.add(new QFilter("datastatus", QCP.equals, "1"));
		
		String selectFields = "startdate,enddate,unitname,department,duty,trade,businesstypeid,companyscale,createtime";
		return hrApplicationService.preWorkInfoQueryByFilter(selectFields, qFilters.toArray(new QFilter[0]),
				"startdate desc,enddate desc,createtime desc");
	}
	
	/**
	 * 获得项目信息
	 *
	 * @param personId
	 * @return
	 */
	public DynamicObject[] getProjectInfo(long personId) {
		// Same filters and sort as getPreWorkInfo, applied to the person's project records.
		HRApplicationService hrApplicationService = new HRApplicationService();
		List<QFilter> qFilters = Lists.newArrayList();
		qFilters.add(new QFilter("person", QCP.equals, personId));
		qFilters.add(new QFilter("iscurrentversion", QCP.equals, "1"));
		qFilters.add(new QFilter("datastatus", QCP.equals, "1"));
		
		String selectFields = "startdate,enddate,name,clientname,projecttype,role,duty,createtime";
		return hrApplicationService.projectInfoQueryByFilter(selectFields, qFilters.toArray(new QFilter[0]),
				"startdate desc,enddate desc,createtime desc");
	}
	
	/**
	 * 获得培训信息
	 *
	 * @param personId
	 * @return
	 */
	public DynamicObject[] getTrainInfo(long personId) {
		// Same filters and sort as getPreWorkInfo, applied to the person's training records.
		HRApplicationService hrApplicationService = new HRApplicationService();
		List<QFilter> qFilters = Lists.newArrayList();
		qFilters.add(new QFilter("person", QCP.equals, personId));
		qFilters.add(new QFilter("iscurrentversion", QCP.equals, "1"));
		qFilters.add(new QFilter("datastatus", QCP.equals, "1"));
		
		String selectFields = "startdate,enddate,name,traintype,organizer,trainmode,trainlength,description,createtime";
		return hrApplicationService.trainInfoQueryByFilter(selectFields, qFilters.toArray(new QFilter[0]),
				"startdate desc,enddate desc,createtime desc");
	}
	
	/**
	 * 变动修改任职信息
	 * @param messageBody
	 * @return
	 */
	public ApiResult changeEmpjobrel(Map<String, Object> messageBody) {
		// Reacts to a change record by copying the new job-level record into the employee's talent
		// file. buildMessageBody runs first because it fills "employee" and "newEmpJobId" into
		// messageBody from the change record.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		HRApplicationService hrApplicationService = new HRApplicationService();
		// A non-null result means the change record could not be loaded; it is returned as the
		// failure.
		ApiResult returnData = buildMessageBody(messageBody);
		if (returnData != null) {
			return returnData;
		}
		Object chgCategoryIdOb = messageBody.get("chgcategoryId");
		LOG.info(MessageFormat.format("message-body-parameter-chgCategoryId:{0}", chgCategoryIdOb));
		
		if (Objects.isNull(chgCategoryIdOb)) {
			return CommonUtils.buildApiResult(false, ResManager.getLocaleString("变动类型ID为空。",
					"TalentFileApplicationService_0", "tdc-tlmg-business"));

		}
		
		Object employee = messageBody.get("employee");
		// The employee key must hold a numeric value; if missing, String.valueOf yields "null" and
		// parsing throws.
		long employeeId = Long.parseLong(String.valueOf(employee));
		Object empJob = messageBody.get("newEmpJobId");
		// Employees without an active current file end as success with no change, so the caller
		// does not retry them.
		if (!isExistEnableFile(employeeId)) {

			return ApiResult.success(ResManager.getLocaleString("不处理不存在有效档案的人员。",
					"TalentFileApplicationService_1", "tdc-tlmg-business"));
		}

		// With no "newEmpJobId" in the body, the filter compares id to null and normally finds
		// nothing, which ends in the success reply below.
		DynamicObject empJobDy = hrApplicationService.empJobLevelQueryOne("id,joblevel,job,jobgrade",
				new QFilter[] { new QFilter("id", QCP.equals, empJob) });
		if (HRObjectUtils.isEmpty(empJobDy)) {
			return ApiResult.success(ResManager.getLocaleString("不处理不存在职级职等的人员。",
					"TalentFileApplicationService_2", "tdc-tlmg-business"));
		}

		talentFileDomainService.updateEmpJob(employee, empJobDy);
		return ApiResult.success(ResManager.getLocaleString("人才档案职级职等调整处理成功。",
				"TalentFileApplicationService_3", "tdc-tlmg-business"));
	}

	/**
	 * Direct entry for callers that already hold the job-level record and skip the change-record
	 * lookup.
	 */
	public void updateEmpJob(Long employee, DynamicObject empJobDy){
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		talentFileDomainService.updateEmpJob(employee, empJobDy);
	}
	
	/**
	 * 获取人才档案初始化变动核心参数
	 *
	 * @param messageBody
	 *
	 */
	private ApiResult buildMessageBody(Map<String, Object> messageBody) {
		// Loads the change record and writes its ids into messageBody in place. It returns null to
		// mean continue, or a failure ApiResult when the record cannot be read.
		HRApplicationService hrApplicationService = new HRApplicationService();
		//获取变动记录
		Map<String, Object> returnData =
				hrApplicationService.getChgInfoDetailByRecordId((Long) messageBody.get("recordId"));
		
		// Fails when the response is empty or its "success" flag is false. A null flag would throw
		// on unboxing.
		if (CollectionUtils.isEmpty(returnData) || !(Boolean) returnData.get("success")) {
			LOG.error("getChgInfoDetailByRecordId-records-cannot-be-queried-by-recordId,errorMsg:{}",
					returnData == null ? null : returnData.get("errorMsg"));
			
			return CommonUtils.buildApiResult(false,
					ResManager.getLocaleString("查询人事事务变动记录信息失败。",
							"TalentFileApplicationService_6", "tdc-tlmg-business"));
		}
		Map<String, Object> data = (Map<String, Object>) returnData.get("data");
		
		LOG.info("tlmg-getChgInfoDetailByRecordId:{}", data);
		
		// The detail list sits under data.data; each entry names an entity, its after-change id
		// and a change mode.
		List<Map<String, Object>> perIdList = (List<Map<String, Object>>) data.get("data");
		perIdList.forEach(perIdMap -> {
			String entityName = (String) perIdMap.get("entity");
			Object value = perIdMap.get("idafter");
			String chgmode = (String) perIdMap.get("chgmode");

			switch (entityName) {
			case "hrpi_employee":
				// The id is cast to long, so it must be a Long. Zero ids are ignored, leaving any
				// earlier "employee" value in place.
				if (!Objects.isNull(value))
					if ((long) value != 0) {
						messageBody.put("employee", value);
					}
				break;
			case "hrpi_depemp":
				if (!Objects.isNull(value))
					if ((long) value != 0) {
						messageBody.put("depemp", value);
					}
				break;
			case "hrpi_empjobrel":
				// Mode "0" supplies the new job-level id and mode "2" the old one; other modes are
				// ignored. chgmode must not be null here.
				if (chgmode.equals("0")) {
					messageBody.put("newEmpJobId", value);
				} else if (chgmode.equals("2")) {
					messageBody.put("oldEmpJobId", value);
				}
				break;
			}
		});
		
		LOG.info("tlmg-changeEmpjobrel-messageBody:{}", messageBody);
		
		// Null is the success signal read by changeEmpjobrel.
		return null;
	}
	
	

	/**
	 * 刷新人才档案是否可撤销标记
	 *
	 * @param successEmpIdSet
	 */
	public void refreshRevokeFlag(Set<Long> successEmpIdSet) {
		// Empty or null input returns before the domain call.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		
		if (CollectionUtils.isEmpty(successEmpIdSet)) {
			return;
		}
		talentFileDomainService.refreshRevokeFlag(successEmpIdSet);
		
	}

	/**
	 * Passes the date and user through to the domain service's task-driven refresh.
	 */
	public void refreshRevokeFlagByTask(Date currDate, long currUserId) {
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		talentFileDomainService.refreshRevokeFlagByTask(currDate,currUserId);
	}
	
	
	
	/**
	 * 更新人才档案是否可撤销标志位，是否失效标志位
	 *
	 * @param employeeId
	 * @param personId
	 */
	public void updateRevokeTalentFile(long employeeId, long personId) {
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		talentFileDomainService.updateRevokeTalentFile(employeeId, personId);
	}
	
	
	/**
	 * 根据员工更新人才档案指定字段信息
	 *
	 * @param employeeId
	 * @param paramsMap
	 */
	public void updateTalentFileByParams(long employeeId, HashMap<String, Object> paramsMap) {
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		talentFileDomainService.updateTalentFileByParams(employeeId, paramsMap);
	}


	/**
	 * 获取主任职经历：优先取主任职，否则取开始日期最晚的一条
	 */
	public DynamicObject getMainEmpPosOrgRel(List<DynamicObject> empPosOrgRelList){
		// Picks the record marked isprimary "1", taking the first one in list order. Only when
		// none is primary does it fall back to the latest start date, and in that case every
		// record needs a startdate. Null or empty input returns null.
		LOG.info("getMainEmpPosOrgRel###empPosOrgRelList:{}", empPosOrgRelList);
		if (CollectionUtils.isEmpty(empPosOrgRelList)) {
			return null;
		}
		DynamicObject expDy = empPosOrgRelList.stream()
				.filter(
						value -> HRStringUtils.equals(value.getString("isprimary"), "1"))
				.findFirst().orElse(null);

		if (Objects.isNull(expDy)) {
			// Example: primary flags all "0" with start dates 2019 and 2021 returns the 2021
			// record. Equal dates return whichever max keeps.
			expDy = empPosOrgRelList.stream().max(Comparator.comparing(exp -> exp.getDate("startdate").getTime()))
					.orElse(null);
		}
		LOG.info("getMainEmpPosOrgRel###expDy:{}", expDy);
		return expDy;
	}


	/**
	 * @description  根据员工ID更新X86中的人才档案的使用情况
	 * @param employeeIdList
	 * @return kd.hr.hbp.common.mservice.HRMServiceResult
	 */
	public HRMServiceResult updateUsedCertCountByEmployee(List<Long> employeeIdList){
		// Maps employees to person ids and checks which already hold a license. It occupies
		// licenses for those that do not, and returns which employees ended up covered.
		TalentManageApplicationService talentManageApplicationService = new TalentManageApplicationService();
		// 获取员工pid的对应关系
		Map<Long,Long> empIdPidMap = talentManageApplicationService.getEmpIdPidMap(employeeIdList);
		// No employee resolved to a person id, so nothing is occupied and the call fails.
		if (CollectionUtils.isEmpty(empIdPidMap)) {
			LOG.info("updateUsedCertCountByEmployee###empIdPidMap is empty.");
			return HRMServiceResult.fail("no valid data to occupy the cert.");
		}
		List<Long> pidList = empIdPidMap.values().stream().collect(Collectors.toList());

		// 核验X86中人才档案pid集合的有效性
		Map<String, Object> certRstMap =
				TDCSCertCommonHelper.verifyCertByPersonId("250E313JJAPH",
						"tlmg_talentfile" , pidList);
		// 不存在的数据，需新占用许可数量
		List<Long> notExistPids = (List<Long>) certRstMap.getOrDefault("NEXISTID", new ArrayList<>());
		LOG.info("updateUsedCertCountByEmployee###notExistPids：{}", notExistPids);

		// 接口调用异常的数据，剔除不用处理
		List<Long> exceptionPids = (List<Long>) certRstMap.getOrDefault("EXCEPTID", new ArrayList<>());
		LOG.info("updateUsedCertCountByEmployee###exceptionPids：{}", exceptionPids);

		// 获取正常占用许可的pid集合 = 员工传过来的pid集合剔除核验异常pid
		List<Long> normalPids = CommonUtil.difference(pidList, notExistPids);
		// Example: pids [1,2,3,4], NEXISTID [3], EXCEPTID [4] give normal [1,2]. Pid 3 needs a new
		// license, and pid 4 is left out entirely.
		normalPids = CommonUtil.difference(normalPids, exceptionPids);
		LOG.info("updateUsedCertCountByEmployee###normalPids：{}", normalPids);

		// 剩余的许可数量
		int certCount = talentManageApplicationService.getCertCount();
		// All-or-nothing: if the new pids outnumber the remaining licenses, none are occupied and
		// the call fails.
		if (notExistPids.size() > certCount) {
			LOG.info("updateUsedCertCountByEmployee###cert is not enough.");
			return HRMServiceResult.fail("cert is not enough, please check.");
		}
		// 更新许可使用数量
		if (!CollectionUtils.isEmpty(notExistPids)) {
			Map<String, Object> verifyCert = TDCSCertCommonHelper.updateUsedCertCount(
					"250E313JJAPH",
					"tlmg_talentfile",
					notExistPids);
			LOG.info("updateUsedCertCountByEmployee##verifyCert:{}",
					SerializationUtils.toJsonString(verifyCert));
			String state = (String) verifyCert.get("STATE");
			// Only a "FALSE" state with infoType "FORBIDDEN" fails the call; any other state
			// continues as if the update succeeded.
			if ("FALSE".equals(state)) {
				//X86返回的值
				Map<String, Object> data = (Map<String, Object>) verifyCert.get("DATA");
				//本次许可更新--被禁用
				if (StringUtils.equals("FORBIDDEN", (String) data.get("infoType"))) {
					LOG.info("updateUsedCertCountByEmployee###cert FORBIDDEN, please check.");
					return HRMServiceResult.fail("cert forbidden, please check.");
				}
			}
		}
		// 重新占用的数据 = 正常PID集合+不存在PID集合
		normalPids.addAll(notExistPids);

		// 通过员工id，pid关系表，筛选出占用许可成功的员工
        Set<Long> usedCertEmployeeIds = talentManageApplicationService.getEmpIdByPId(empIdPidMap, normalPids);

        // Employees not covered by a normal or newly occupied pid, such as those whose pid was in
        // EXCEPTID, are returned as excepted rather than failing the call.
        List<Long> usedCertExceptEmployeeIds = CommonUtil.difference(employeeIdList,new ArrayList<>(usedCertEmployeeIds));

        // 返回字段
        Map data = Maps.newHashMap();
        data.put("usedCertEmployeeIds", new ArrayList<>(usedCertEmployeeIds));
        data.put("usedCertExceptEmployeeIds", usedCertExceptEmployeeIds);
        LOG.info("updateUsedCertCountByEmployee##data:{}", data);

        return HRMServiceResult.success(data);
	}


    /**
     * @description 根据员工ID释放X86中的人才档案的使用情况
     * @param employeeIds
     * @return void
     */
    public void releaseCertByEmployee(List<Long> employeeIds) {
    	// Maps employees to person ids and releases their licenses in one call; empty input or no
    	// resolved pids does nothing.
    	TalentManageApplicationService talentManageApplicationService = new TalentManageApplicationService();
    	if (CollectionUtils.isEmpty(employeeIds)) {
    		return;
    	}
    	List<Long> pidByEmployee = talentManageApplicationService.getPidByEmployee(new HashSet<>(employeeIds));
    	if (!CollectionUtils.isEmpty(pidByEmployee)) {
    		TDCSCertCommonHelper.releaseCertByPid("250E313JJAPH", "tlmg_talentfile" , pidByEmployee);
    		LOG.info("releaseCertByEmployee successfully, pidByEmployee:{}", pidByEmployee);
    	}
    }


	/**
	 * @description  校验参数
	 * @param expIdList
	 * @return kd.hr.hbp.common.mservice.HRMServiceResult
	 */
	public HRMServiceResult checkParam(List<Long> expIdList){
		// Returns null when the list is acceptable and a failure result otherwise. The 1000 limit
		// is checked before duplicates are removed.
		if (CollectionUtils.isEmpty(expIdList)) {
			LOG.info("checkParam###expIdList is empty.");
			return HRMServiceResult.fail("expIdList is empty.");
		}

		if (expIdList.size() > 1000) {
			LOG.info("checkSameBuTalentFileByEmpPosOrgRel###expIdList is too long.");
			return HRMServiceResult.fail("The number of expIdList exceeded 1000");
		}
		return null;
	}


	/**
	 * @description  校验变化的人员异动记录是否在同一个职责，是否已有人才档案
	 * @param expIdList
	 * @return kd.hr.hbp.common.mservice.HRMServiceResult
	 */
	public HRMServiceResult checkSameBuTalentFileByEmpPosOrgRel(List<Long> expIdList) {
		// Sorts record ids into four lists. invalidExpIds are ids not found. notHrBuExpIds are
		// records whose org has no BU. existTalentFileExpIds are records whose employee already
		// has a file in that BU. notExistTalentFileExpIds are the rest.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		HRApplicationService hrApplicationService = new HRApplicationService();
		LOG.info("checkSameBuTalentFileByEmpPosOrgRel###expIdList:{}", expIdList);
		Map<String, List<Long>> data = Maps.newHashMap();
		// All four keys start on the same empty list, so a caller must replace a key rather than
		// add to it. Adding would show under every key.
		List<Long> emptyList = new ArrayList<>(10);
		data.put("invalidExpIds", emptyList);
		data.put("notHrBuExpIds", emptyList);
		data.put("existTalentFileExpIds", emptyList);
		data.put("notExistTalentFileExpIds", emptyList);

		if (CollectionUtils.isEmpty(expIdList)) {
			LOG.info("checkSameBuTalentFileByEmpPosOrgRel###expIdList is empty.");
			return HRMServiceResult.fail("expIdList is empty.");
		}

		if (expIdList.size() > 1000) {
			LOG.info("checkSameBuTalentFileByEmpPosOrgRel###expIdList is too long.");
			return HRMServiceResult.fail("The number of expIdList exceeded 1000");
		}
		// De-duplicated so the id differences computed below do not carry repeats.
		expIdList = expIdList.stream().distinct().collect(Collectors.toList());
		try {
			List<DynamicObject> empPosList = hrApplicationService.getEmpPosOrgRel(expIdList);
			// None of the ids resolved, so all are reported invalid and the call still succeeds.
			if (CollectionUtils.isEmpty(empPosList)) {
				LOG.info("checkSameBuTalentFileByEmpPosOrgRel###empPosList is empty.");
				data.put("invalidExpIds", expIdList);
				return HRMServiceResult.success(data);
			}
			// Records without an org or employee are dropped here and so end up in invalidExpIds
			// through the difference below.
			empPosList = empPosList.stream()
					.filter(p -> p.get("adminorg") != null && p.get("employee") != null)
					.collect(Collectors.toList());

			List<Long> adminOrgIdList = empPosList.stream()
					.map(p -> p.getLong("adminorg.id"))
					.distinct()
					.collect(Collectors.toList());

			List<Long> employeeIdList = empPosList.stream()
					.map(p -> p.getLong("employee.id"))
					.distinct()
					.collect(Collectors.toList());

			LOG.info("checkSameBuTalentFileByEmpPosOrgRel###adminOrgIdList:{}, employeeIdList:{}",
					adminOrgIdList, employeeIdList);
			Map<Long, Long> org2BuMap = batchGetAdminOrg2BuMap(adminOrgIdList);
			LOG.info("checkSameBuTalentFileByEmpPosOrgRel###org2BuMap:{}", org2BuMap);
			List<Long> notHrBuExpIds = new ArrayList<>(16);
			List<Long> existTalentFileExpIds = new ArrayList<>(16);
			// BU id -> employees that already have a talent file in that BU, loaded once for all
			// employees.
			Map<Long, Set<Long>> bu2EmpRelMap = talentFileDomainService.getTalentFileBuEmpMap(employeeIdList);

			for (DynamicObject empPosOrgRel : empPosList) {
				long empPosOrgRelId = empPosOrgRel.getLong("id");
				long adminOrgId = empPosOrgRel.getLong("adminorg.id");
				Long buId = org2BuMap.getOrDefault(adminOrgId, 0L);

				// Orgs missing from the lookup default to 0 and count as not belonging to an HR
				// BU.
				if (buId.equals(0L)) {
					notHrBuExpIds.add(empPosOrgRelId);
					continue;
				}
				long employeeId = empPosOrgRel.getLong("employee.id");
				Set<Long> employeeSets = bu2EmpRelMap.getOrDefault(buId, new HashSet<>());
				if (employeeSets.contains(employeeId)) {
					existTalentFileExpIds.add(empPosOrgRelId);
				}
			}

			List<Long> existEmpPosOrgRelIds = empPosList.stream()
					.map(p -> p.getLong("id")).collect(Collectors.toList());
			// Example: requested [1,2,3,4], usable records [1,2,3] give invalid [4].
			List<Long> invalidExpIds = CommonUtil.difference(expIdList,
					existEmpPosOrgRelIds);
			data.put("invalidExpIds", invalidExpIds);

			existEmpPosOrgRelIds = CommonUtil.difference(existEmpPosOrgRelIds,
					notHrBuExpIds);

			// Continuing the example: notHrBu [2] and existing [3] leave notExist [1].
			List<Long> notExistTalentFileExpIds = CommonUtil.difference(
					existEmpPosOrgRelIds,
					existTalentFileExpIds);

			data.put("notHrBuExpIds", notHrBuExpIds);
			data.put("existTalentFileExpIds", existTalentFileExpIds);
			data.put("notExistTalentFileExpIds", notExistTalentFileExpIds);
			LOG.info("checkSameBuTalentFileByEmpPosOrgRel###data:{}", data);
		} catch (Exception exception) {
			LOG.error("checkSameBuTalentFileByEmpPosOrgRel###exception:", exception);
			return HRMServiceResult.fail(exception.getMessage());
		}
		return HRMServiceResult.success(data);
	}


	/**
	 * Every list value is the same empty list, so callers overwrite keys with put and never mutate
	 * a list in place.
	 */
	private Map<String, Object> buildEmptyReturnData() {
		Map<String, Object> data = Maps.newHashMap();
		List<Long> emptyList = new ArrayList<>(10);
		data.put("successExpIds", emptyList);
		Map<String, List<Long>> failInfo = Maps.newHashMap();
		failInfo.put("notHrBuExpIds", emptyList);
		failInfo.put("invalidExpIds", emptyList);
		failInfo.put("existTalentFileExpIds", emptyList);
		failInfo.put("notExistTalentFileExpIds", emptyList);
		failInfo.put("certExceptExpIds", emptyList);
		failInfo.put("statusErrorExpIds", emptyList);
		failInfo.put("existUnderwayBusinessExpIds", emptyList);
		failInfo.put("unProcessedExpIds", emptyList);
		failInfo.put("needUpgradeExpIds", emptyList);
		failInfo.put("otherExpIds", emptyList);
		data.put("failInfo", failInfo);
		return data;
	}


	/**
	 * @description  根据异动记录生成人才档案
	 * @param expIdList
	 * @return kd.hr.hbp.common.mservice.HRMServiceResult
	 */
	public HRMServiceResult createTalentFileByEmpPosOrgRel(List<Long> expIdList) {
		// Creates one talent file per employee and BU for records that have none yet. It links
		// every record of that employee and BU to the file and occupies licenses first. All files,
		// links, index rows and revoke flags are saved in one transaction.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		HRApplicationService hrApplicationService = new HRApplicationService();
		HRMServiceResult checkParamResult = checkParam(expIdList);
		if (checkParamResult != null) {
			return checkParamResult;
		}
		// De-duplicated before the same-BU check so every later difference works on unique ids.
		expIdList = expIdList.stream().distinct().collect(Collectors.toList());
		LOG.info("createTalentFileByEmpPosOrgRel###expIdList:{}", expIdList);
		List<Long> emptyList = new ArrayList<>(10);
		Map<String, Object> data = buildEmptyReturnData();
		try {
			HRMServiceResult checkResult = checkSameBuTalentFileByEmpPosOrgRel(expIdList);
			if (!checkResult.isSuccess()) {
				return checkResult;
			}

			Map<String, List<Long>> returnData = (Map<String, List<Long>>) checkResult.getReturnData();
			Map<String, List<Long>> curFailInfo = (Map<String, List<Long>>) data.get("failInfo");
			// Copies the check's four lists into failInfo. notExistTalentFileExpIds is cleared
			// just below because those ids are the ones processed here.
			curFailInfo.putAll(returnData);

			List<Long> notExistTalentFileExpIds = returnData.get("notExistTalentFileExpIds");
			if (CollectionUtils.isEmpty(notExistTalentFileExpIds)) {
				LOG.info("createTalentFileByEmpPosOrgRel###notExistTalentFileExpIds is empty.");
				return HRMServiceResult.success(data);
			}
			// 批量查询任职经历信息
			curFailInfo.put("notExistTalentFileExpIds", emptyList);
			// Reloaded because the check only classified the ids; business status and full
			// references are needed now.
			List<DynamicObject> empPosList = hrApplicationService.getEmpPosOrgRel(notExistTalentFileExpIds);
			empPosList = empPosList.stream()
					.filter(p -> p.get("adminorg") != null && p.get("employee") != null)
					.collect(Collectors.toList());
			// Only business status "1" records are used. Ids dropped here or by the null filter
			// above become statusErrorExpIds.
			List<DynamicObject> validEmpPosList = empPosList.stream().filter(p -> "1".equals(p.getString("businessstatus"))).collect(Collectors.toList());
			List<Long> validExpIds = validEmpPosList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
			LOG.info("createTalentFileByEmpPosOrgRel###validExpIds:{}", validExpIds);
			List<Long> statusErrorExpIds = CommonUtil.difference(notExistTalentFileExpIds, validExpIds);
			curFailInfo.put("statusErrorExpIds", statusErrorExpIds);

			Set<Long> employeeIdSet = validEmpPosList.stream().map(p -> HRDyObjectPropUtil.getId(p.getDynamicObject("employee"))).collect(Collectors.toSet());
			LOG.info("createTalentFileByEmpPosOrgRel###employeeIdSet:{}", employeeIdSet);

			// An expired license stops the run after classification: every valid record is
			// reported as a license failure and the overall result is still success.
			Boolean licenseExpired = TDCSCertCommonHelper.isLicenseExpired();
			if (licenseExpired) {
				curFailInfo.put("certExceptExpIds", validExpIds);
				return HRMServiceResult.success(data);
			}

			// Licenses are occupied before any file is saved; if the save fails they are released
			// below.
			HRMServiceResult usedCertResult = updateUsedCertCountByEmployee(new ArrayList<>(employeeIdSet));
			if (!usedCertResult.isSuccess()) {
				curFailInfo.put("certExceptExpIds", validExpIds);
				return HRMServiceResult.success(data);
			}

			Map usedCertReturnData = (Map) usedCertResult.getReturnData();
			List<Long> usedCertEmployeeIds = (List<Long>) usedCertReturnData.get("usedCertEmployeeIds");
			LOG.info("createTalentFileByEmpPosOrgRel###usedCertEmployeeIds:{}", usedCertEmployeeIds);

			List<Long> usedCertExceptEmployeeIds = (List<Long>) usedCertReturnData.get("usedCertExceptEmployeeIds");
			LOG.info("createTalentFileByEmpPosOrgRel###usedCertExceptEmployeeIds:{}", usedCertExceptEmployeeIds);
			// Records of employees that could not get a license are removed from processing and
			// reported as certExceptExpIds.
			List<DynamicObject> certExceptExpDyList = validEmpPosList.stream().filter(p -> usedCertExceptEmployeeIds.contains(p.getLong("employee.id"))).collect(Collectors.toList());
			List<Long> certExceptExpIds = certExceptExpDyList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
			LOG.info("createTalentFileByEmpPosOrgRel###certExceptExpIds:{}", certExceptExpIds);
			curFailInfo.put("certExceptExpIds", certExceptExpIds);

			// 剔除许可异常的任职经历后按职责分组
			List<DynamicObject> toProcessEmpPosList = new ArrayList<>(validEmpPosList);
			toProcessEmpPosList.removeAll(certExceptExpDyList);
			List<Long> adminOrgIdList = toProcessEmpPosList.stream()
					.map(p -> p.getLong("adminorg.id"))
					.collect(Collectors.toList());
			Map<Long, Long> org2BuMap = batchGetAdminOrg2BuMap(adminOrgIdList);
			LOG.info("createTalentFileByEmpPosOrgRel###org2BuMap:{}", org2BuMap);
			// Groups by BU, with unresolved orgs under BU 0, so one file is built per BU and
			// employee.
			Map<Long, List<DynamicObject>> bu2ExpDyMap = toProcessEmpPosList.stream().collect(Collectors.groupingBy(p -> org2BuMap.getOrDefault(p.getLong("adminorg.id"), 0L)));

			Map<Long, Map<String, Object>> employeeInfoMap = getEmployeeMap(employeeIdSet);
			Map<Long, DynamicObject> empJobDyMap = getEmpJobDyMap(employeeIdSet);
			List<DynamicObject> createTalentFileList = new ArrayList<>(16);
			List<DynamicObject> createTalentFileRelList = new ArrayList<>(16);
			List<Long> successExpIds = new ArrayList<>(16);
			for (Map.Entry<Long, List<DynamicObject>> buEntry : bu2ExpDyMap.entrySet()) {
				Long buId = buEntry.getKey();
				List<DynamicObject> expDyValue =  buEntry.getValue();
				Map<Long, List<DynamicObject>> employee2ExpDyMap = expDyValue.stream()
						.collect(Collectors.groupingBy(p -> p.getLong("employee.id")));

				// Each employee's records within one BU share a single file; the main record
				// chosen from them fills the file's position data.
				for (Map.Entry<Long, List<DynamicObject>> employeeEntry : employee2ExpDyMap.entrySet()) {
					Long employeeId = employeeEntry.getKey();
					List<DynamicObject> expDyList =  employeeEntry.getValue();
					// 获取员工主任职经历
					DynamicObject mainEmpPosOrgRel = getMainEmpPosOrgRel(expDyList);
					if (Objects.isNull(mainEmpPosOrgRel)) {
						LOG.info("createTalentFileByEmpPosOrgRel###mainEmpPosOrgRel is null, employeeId:{}, expDyList:{}", employeeId, expDyList);
						continue;
					}
					// 创建人才档案
                    Map<String, Object> employeeInfo = employeeInfoMap.get(employeeId);
                    DynamicObject empJobDy = empJobDyMap.get(employeeId);

					// talent file create
					DynamicObject curTalentFile =
							talentFileDomainService.generateOrUpdateTalentFileDy(null, mainEmpPosOrgRel, employeeInfo, empJobDy, buId, "1");

					// talent file his
					curTalentFile.set("creator_id", 1L);
					// History row built from the new current row. It is passed that row's own
					// sourcevid, whereas the update paths generate a fresh id, pass it here and
					// write it back to sourcevid.
					DynamicObject historyTalentFile =
							talentFileDomainService.buildHistoryTalentFileDy(curTalentFile, curTalentFile.getLong("sourcevid"));
					historyTalentFile.set("creator_id", 1L);
					createTalentFileList.add(curTalentFile);
					createTalentFileList.add(historyTalentFile);

					// talent file rel
					expDyList.forEach(p -> createTalentFileRelList.add(
							talentFileDomainService.buildTalentFileRelDy(curTalentFile, p.getLong("id"))));

					List<Long> expIds = expDyList.stream()
							.map(p -> p.getLong("id")).collect(Collectors.toList());
					successExpIds.addAll(expIds);
				}
			}
			boolean saveResult;
			// One transaction for files, links, index rows and revoke flags. Any exception marks
			// rollback, and close in finally ends it either way.
			TXHandle txhandle = TX.required();
			try {
				saveResult
						= talentFileDomainService.saveTalentFile(createTalentFileList, createTalentFileRelList);
				// insert query
				List<Map<String, Long>> talentFileIndexList =
						talentFileDomainService.buildTalentFileIndexDataParam(createTalentFileList);
				// Index rows are built from all saved files, history rows included, inside the
				// same transaction so they roll back together.
				talentFileDomainService.insertTalentFileIndexData(talentFileIndexList);
				// canrevoke update
				List<Long> saveEmployeeIds = createTalentFileList.stream()
						.filter(p -> p.get("employee") != null)
						.map(p -> p.getLong("employee.id"))
						.distinct()
						.collect(Collectors.toList());
				// Refreshes the revoke flag only for employees whose files were saved.
				talentFileDomainService.updateCanRevokeInvalidField(saveEmployeeIds);
			} catch (Exception exc) {
				LOG.error("saveTalentFile###error:", exc);
				saveResult = false;
				txhandle.markRollback();
			} finally {
				txhandle.close();
			}
			// On a failed save the licenses just taken are released for every employee reported as
			// covered, then the call fails.
			if (!saveResult) {
				LOG.error("createTalentFileByEmpPosOrgRel###save talent file error.");
				releaseCertByEmployee(usedCertEmployeeIds);
				return HRMServiceResult.fail("save talent file error.");
			}
			// Records neither saved nor already reported as license or status failures go to
			// otherExpIds, for example an employee whose main record could not be chosen.
			List<Long> noSuccessIds = CommonUtil.difference(notExistTalentFileExpIds, successExpIds);
			List<Long> failExpIds = CommonUtil.difference(noSuccessIds, certExceptExpIds);
			failExpIds = CommonUtil.difference(failExpIds, statusErrorExpIds);

			data.put("successExpIds", successExpIds);
			curFailInfo.put("otherExpIds", failExpIds);
			LOG.info("createTalentFileByEmpPosOrgRel##data:{}", data);
		} catch (Exception e) {
			LOG.error("createTalentFileByEmpPosOrgRel##error:", e);
			return HRMServiceResult.fail(e.getMessage());
		}
		return HRMServiceResult.success(data);
	}

	/**
	 * @description  根据异动记录更新人才档案
	 * @param expIdList
	 * @return kd.hr.hbp.common.mservice.HRMServiceResult
	 */
	public HRMServiceResult updateTalentFileByEmpPosOrgRel(List<Long> expIdList) {
		// Adds newly seen records to an existing file for the same employee and BU. It recomputes
		// the file from all linked records, writes a fresh history row and invalidates other
		// versions under the same boid. Unlike creation, the save here runs without an explicit
		// transaction.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		HRApplicationService hrApplicationService = new HRApplicationService();
		HRMServiceResult checkParamResult = checkParam(expIdList);
		if (checkParamResult != null) {
			return checkParamResult;
		}
		expIdList = expIdList.stream().distinct().collect(Collectors.toList());
		LOG.info("updateTalentFileByEmpPosOrgRel###expIdList:{}", expIdList);

		List<Long> emptyList = new ArrayList<>(10);
		Map<String, Object> data = buildEmptyReturnData();
		// 校验
		HRMServiceResult checkResult = checkSameBuTalentFileByEmpPosOrgRel(expIdList);
		if (!checkResult.isSuccess()) {
			return checkResult;
		}
		Map<String, List<Long>> returnData = (Map<String, List<Long>>) checkResult.getReturnData();
		Map<String, List<Long>> curFailInfo = (Map<String, List<Long>>) data.get("failInfo");
		curFailInfo.putAll(returnData);
		// Only records already having a file in their BU can update; when there are none the
		// result is success with the check's lists.
		List<Long> existTalentFileExpIds = returnData.get("existTalentFileExpIds");
		if (CollectionUtils.isEmpty(existTalentFileExpIds)) {
			LOG.info("updateTalentFileByEmpPosOrgRel###existTalentFileExpIds is empty.");
			return HRMServiceResult.success(data);
		}
		// Cleared because these ids are the ones processed below; each is re-reported in a
		// specific list or in successExpIds.
		curFailInfo.put("existTalentFileExpIds", emptyList);
		try {
			List<DynamicObject> empPosList = hrApplicationService.getEmpPosOrgRel(existTalentFileExpIds);
			// Person is also required here because the license check below works on person ids.
			empPosList = empPosList.stream()
					.filter(p -> p.get("adminorg") != null && p.get("employee") != null
							&& p.get("person") != null)
					.collect(Collectors.toList());

			List<DynamicObject> validEmpPosList = empPosList.stream().filter(p -> "1".equals(p.getString("businessstatus"))).collect(Collectors.toList());
			List<Long> validExpIdList = validEmpPosList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
			LOG.info("updateTalentFileByEmpPosOrgRel###validExpIdList:{}", validExpIdList);
			List<Long> statusErrorExpIds = CommonUtil.difference(existTalentFileExpIds, validExpIdList);
			curFailInfo.put("statusErrorExpIds", statusErrorExpIds);
			if (CollectionUtils.isEmpty(validEmpPosList)) {
				LOG.info("updateTalentFileByEmpPosOrgRel###validEmpPosList is empty.");
				return HRMServiceResult.success(data);
			}
			Set<Long> employeeIdSet = validEmpPosList.stream().map(p -> HRDyObjectPropUtil.getId(p.getDynamicObject("employee"))).collect(Collectors.toSet());
			LOG.info("updateTalentFileByEmpPosOrgRel###employeeIdSet:{}", employeeIdSet);

			// 校验许可
			List<Long> certExceptExpIds = Lists.newArrayList();
			// Only checks licenses and never occupies one. Person ids reported as not existing or
			// in error exclude their records from the update.
			List<Long> personIds = validEmpPosList.stream().map(p -> HRDyObjectPropUtil.getId(p.getDynamicObject("person"))).distinct().collect(Collectors.toList());
			Map<String, Object> certRstMap =
					TDCSCertCommonHelper.verifyCertByPersonId("250E313JJAPH",
							"tlmg_talentfile" , personIds);
			LOG.info("certRstMap:{}", certRstMap);
			List<Long> exceptPidList = Lists.newArrayList();
			if (certRstMap.containsKey("NEXISTID")) {
				List<Long> notExistPids = (List<Long>) certRstMap.get("NEXISTID");
				exceptPidList.addAll(notExistPids);
			}

			if (certRstMap.containsKey("EXCEPTID")) {
				List<Long> exceptPids = (List<Long>) certRstMap.get("EXCEPTID");
				exceptPidList.addAll(exceptPids);
			}
			if (!CollectionUtils.isEmpty(exceptPidList)) {
				LOG.info("exceptPIdList.size():{},exceptPIdList:{}", exceptPidList.size(), exceptPidList);
				List<DynamicObject> exceptEmpPosList = validEmpPosList.stream()
						.filter(p -> exceptPidList.contains(p.getLong("person.id")))
						.collect(Collectors.toList());
				certExceptExpIds = exceptEmpPosList.stream()
						.map(p -> p.getLong("id")).collect(Collectors.toList());
				curFailInfo.put("certExceptExpIds", certExceptExpIds);
				// Removes the excluded records so they are neither grouped by BU nor linked.
				validEmpPosList.removeAll(exceptEmpPosList);
			}

			Map<Long, Map<String, Object>> employeeInfoMap = getEmployeeMap(employeeIdSet);
			Map<Long, DynamicObject> empJobDyMap = getEmpJobDyMap(employeeIdSet);

			List<Long> adminOrgIdList = validEmpPosList.stream()
					.map(p -> p.getLong("adminorg.id"))
					.distinct()
					.collect(Collectors.toList());
			Map<Long, Long> org2BuMap = batchGetAdminOrg2BuMap(adminOrgIdList);
			LOG.info("updateTalentFileByEmpPosOrgRel###org2BuMap:{}", org2BuMap);
			// Orgs without a BU are grouped under 0. The same-BU check already sent those ids to
			// notHrBuExpIds, so such a group normally stays empty.
			Map<Long, List<DynamicObject>> bu2ExpDyMap = validEmpPosList.stream().collect(Collectors.groupingBy(p -> org2BuMap.getOrDefault(p.getLong("adminorg.id"), 0L)));
			List<Long> buIds = bu2ExpDyMap.keySet().stream().distinct().collect(Collectors.toList());
			// Loads the existing links for these employees and BUs. Their boids name the files to
			// update, and their record ids let the main record be chosen across old and new links.
			DynamicObject[] relDyArr = talentFileDomainService.queryTalentFileRelByEmployeeAndBuId(new ArrayList<>(employeeIdSet), buIds);
			List<Long> relExpIdList = Arrays.stream(relDyArr).map(p -> p.getLong("empposrel.id")).collect(Collectors.toList());
			LOG.info("updateTalentFileByEmpPosOrgRel###relExpIdList:{}", relExpIdList);
			List<Long> relBoIdList = Arrays.stream(relDyArr).map(p -> p.getLong("boid")).collect(Collectors.toList());
			LOG.info("updateTalentFileByEmpPosOrgRel###relBoIdList:{}", relBoIdList);
			List<DynamicObject> relExpDyList = hrApplicationService.getEmpPosOrgRel(relExpIdList);

			DynamicObject[] curTalentFiles = talentFileDomainService.queryTalentFileByBoId(relBoIdList);
			Map<Long, List<DynamicObject>> boId2TalentFileMap = Arrays.stream(curTalentFiles)
					.collect(Collectors.groupingBy(p -> p.getLong("boid")));

			List<DynamicObject> updateTalentFileList = Lists.newArrayList();
			List<DynamicObject> updateTalentFileRelList = Lists.newArrayList();
			List<Long> unProcessedExpIds = Lists.newArrayList();
			List<Long> needUpgradeExpIds = Lists.newArrayList();

			for (Map.Entry<Long, List<DynamicObject>> buEntry : bu2ExpDyMap.entrySet()) {
				Long buId = buEntry.getKey();
				List<DynamicObject> expDyValue =  buEntry.getValue();
				Map<Long, List<DynamicObject>> employee2ExpDyMap = expDyValue.stream()
						.collect(Collectors.groupingBy(p -> p.getLong("employee.id")));

				for (Map.Entry<Long, List<DynamicObject>> employeeEntry : employee2ExpDyMap.entrySet()) {
					Long employeeId = employeeEntry.getKey();
					List<DynamicObject> expDyList =  employeeEntry.getValue();
					List<Long> empPosIds = expDyList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
					List<DynamicObject> relDyList = Arrays.stream(relDyArr)
							.filter(p -> employeeId.equals(p.getLong("employee.id"))
									&& buId.equals(p.getLong("org.id"))).collect(Collectors.toList());
					// No link for this employee and BU means the data still predates the link
					// table, so the records are reported as needing an upgrade.
					if (CollectionUtils.isEmpty(relDyList)) {
						needUpgradeExpIds.addAll(empPosIds);
						continue;
					}
					long boId = relDyList.get(0).getLong("boid");
					List<DynamicObject> talentFileList = boId2TalentFileMap.get(boId);
					// All links of one employee and BU are taken to share the file of the first
					// link's boid. Without a current-version row the employee is skipped without a
					// failure entry.
					Optional<DynamicObject> optional = talentFileList.stream()
							.filter(p -> p.getBoolean("iscurrentversion")).findFirst();
					if (!optional.isPresent()) {
						continue;
					}
					DynamicObject talentFile = optional.get();

					List<Long> empPosRelIds = relDyList.stream().map(p -> p.getLong("empposrel_id")).collect(Collectors.toList());

					// Only records not yet linked are added. When all are already linked, nothing
					// changes and they are reported as unprocessed.
					List<Long> newRelEmpPosIds = empPosIds.stream().filter(id -> !empPosRelIds.contains(id)).collect(Collectors.toList());
					if (CollectionUtils.isEmpty(newRelEmpPosIds)) {
						unProcessedExpIds.addAll(empPosIds);
						continue;
					}
					newRelEmpPosIds.forEach(empPosId -> updateTalentFileRelList.add(
							talentFileDomainService.buildTalentFileRelDy(talentFile, empPosId)));

					List<DynamicObject> curRelExpDyList = relExpDyList.stream().filter(p -> empPosRelIds.contains(p.getLong("id"))).collect(Collectors.toList());
					List<DynamicObject> allEmpList = new ArrayList<>(curRelExpDyList);
					allEmpList.addAll(expDyList);
					// Example: linked [11] plus new [12], where 12 is primary, makes 12 the main
					// record. With neither primary, the later start date wins.
					DynamicObject mainEmpPosOrgRel = getMainEmpPosOrgRel(allEmpList);

					Map<String, Object> empEnMap = employeeInfoMap.get(employeeId);
					DynamicObject empJobDy = empJobDyMap.get(employeeId);
					// Every other version under the same boid is handed to invalidTalentFile and
					// saved with the updated current row.
					talentFileList.remove(talentFile);

					List<DynamicObject> waitInvalidTalentFileList = talentFileDomainService.invalidTalentFile(talentFileList);

					talentFileDomainService.generateOrUpdateTalentFileDy(talentFile, mainEmpPosOrgRel, empEnMap, empJobDy, buId, "1");

					// The fresh id becomes the history row's id argument and is written back to
					// the current row's sourcevid.
					long id = ORM.create().genLongId("tlmg_talentfile");
					DynamicObject hisTalentFile = talentFileDomainService.buildHistoryTalentFileDy(talentFile, id);
					hisTalentFile.set("creator_id", 1L);
					talentFile.set("sourcevid", id);
					updateTalentFileList.addAll(waitInvalidTalentFileList);
					updateTalentFileList.add(talentFile);
					updateTalentFileList.add(hisTalentFile);
				}
			}

			// Revoke flags are refreshed even when the save reports false; only after that does
			// the call fail.
			boolean saveResult = talentFileDomainService.saveTalentFile(updateTalentFileList, updateTalentFileRelList);
			// canrevoke update
			List<Long> saveEmployeeIds = updateTalentFileList.stream().filter(p -> p.get("employee") != null)
					.map(p -> p.getLong("employee.id"))
					.distinct()
					.collect(Collectors.toList());
			talentFileDomainService.updateCanRevokeInvalidField(saveEmployeeIds);
			if (!saveResult) {
				return HRMServiceResult.fail("save talent file error.");
			}
			curFailInfo.put("unProcessedExpIds", unProcessedExpIds);
			curFailInfo.put("needUpgradeExpIds", needUpgradeExpIds);

			List<Long> failExpIds = Lists.newArrayList();
			failExpIds.addAll(unProcessedExpIds);
			failExpIds.addAll(certExceptExpIds);
			failExpIds.addAll(needUpgradeExpIds);

			// Success is every valid record minus those reported as unprocessed, license failures
			// or needing an upgrade.
			List<Long> successExpIds = CommonUtil.difference(validExpIdList, failExpIds);
			data.put("successExpIds", successExpIds);
			LOG.info("updateTalentFileByEmpPosOrgRel##data:{}", data);
		} catch (Exception exception) {
			LOG.error("updateTalentFileByEmpPosOrgRel##Exception ", exception);
			return HRMServiceResult.fail(exception.getMessage());
		}
		return HRMServiceResult.success(data);
	}


	/**
	 * @description  根据异动记录作废人才档案
	 * @param expIdList
	 * @return kd.hr.hbp.common.mservice.HRMServiceResult
	 */
	public HRMServiceResult invalidTalentFileByEmpPosOrgRel(List<Long> expIdList){
		// Removes the links of records whose business status is "2". A file left with no links is
		// invalidated, along with its other versions. A file that keeps links is recomputed from
		// them with a new history row. License releases follow for employees left with no active
		// file.
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		TalentManageApplicationService talentManageApplicationService = new TalentManageApplicationService();
		HRApplicationService hrApplicationService = new HRApplicationService();

		HRMServiceResult checkParamResult = checkParam(expIdList);
		if (checkParamResult != null){
			return checkParamResult;
		}

		expIdList = expIdList.stream().distinct().collect(Collectors.toList());
		LOG.info("invalidTalentFileByEmpPosOrgRel###expIdList:{}", expIdList);

		List<Long> emptyList = new ArrayList<>(10);
		Map<String, Object> data = buildEmptyReturnData();
		HRMServiceResult checkResult = checkSameBuTalentFileByEmpPosOrgRel(expIdList);
		if (!checkResult.isSuccess()) {
			return checkResult;
		}
		Map<String, List<Long>> returnData = (Map<String, List<Long>>) checkResult.getReturnData();
		Map<String, List<Long>> curFailInfo = (Map<String, List<Long>>) data.get("failInfo");
		curFailInfo.putAll(returnData);
		List<Long> existTalentFileExpIds = returnData.get("existTalentFileExpIds");
		if (CollectionUtils.isEmpty(existTalentFileExpIds)) {
			LOG.info("invalidTalentFileByEmpPosOrgRel###existTalentFileExpIds is empty.");
			return HRMServiceResult.success(data);
		}
		curFailInfo.put("existTalentFileExpIds", emptyList);

		try {
			// 获取已有人才档案的任职经历
			List<DynamicObject> empPosList = hrApplicationService.getEmpPosOrgRel(existTalentFileExpIds);

			empPosList = empPosList.stream()
					.filter(p -> p.get("adminorg") != null && p.get("employee") != null)
					.collect(Collectors.toList());
			List<Long> empPosIds = empPosList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
			LOG.info("invalidTalentFileByEmpPosOrgRel###empPosIds:{}", empPosIds);

			// Only business status "2" records are invalidated; all other ids from the
			// existing-file list are reported as statusErrorExpIds.
			List<DynamicObject> invalidEmpPosList = empPosList.stream().filter(p -> "2".equals(p.getString("businessstatus"))).collect(Collectors.toList());
			List<Long> invalidEmpPosIdList = invalidEmpPosList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());

			List<Long> statusErrorExpIds = CommonUtil.difference(existTalentFileExpIds, invalidEmpPosIdList);
			curFailInfo.put("statusErrorExpIds", statusErrorExpIds);

			if (CollectionUtils.isEmpty(invalidEmpPosIdList)) {
				LOG.info("invalidTalentFileByEmpPosOrgRel###invalidEmpPosIdList is empty.");
				return HRMServiceResult.success(data);
			}
			Set<Long> employeeIdSet = invalidEmpPosList.stream().map(p -> p.getLong("employee.id")).collect(Collectors.toSet());
			LOG.info("invalidTalentFileByEmpPosOrgRel###employeeIdSet:{}", employeeIdSet);

			// 获取人才档案集合
			DynamicObject[] talentFiles = queryTalentFileByEmployeeIds(new ArrayList<>(employeeIdSet));
			// Loads every active current file of these employees, not only those in the affected
			// BUs. The BU sets built from it are used later for the in-progress check.
			List<Long> talentFileIds = Arrays.stream(talentFiles).map(p -> p.getLong("id")).collect(Collectors.toList());
			LOG.info("invalidTalentFileByEmpPosOrgRel###talentFileIds:{}", talentFileIds);

			// employee -> BU ids of their files. A BU is removed from this set when that file is
			// invalidated, so an empty set means the employee loses every file.
			Map<Long, Set<Long>> employee2BuMap = Arrays.stream(talentFiles).collect(Collectors.groupingBy(p -> p.getLong("employee.id"), Collectors.mapping(p -> p.getLong("org.id"), Collectors.toSet())));
			LOG.info("invalidTalentFileByEmpPosOrgRel###employee2BuMap:{}", employee2BuMap);

			Map<Long, Map<String, Object>> employeeInfoMap = getEmployeeMap(employeeIdSet);
			Map<Long, DynamicObject> empJobDyMap = getEmpJobDyMap(employeeIdSet);

			List<Long> adminOrgIdList = invalidEmpPosList.stream()
					.map(p -> p.getLong("adminorg.id"))
					.distinct()
					.collect(Collectors.toList());
			LOG.info("invalidTalentFileByEmpPosOrgRel###adminOrgIdList:{}", adminOrgIdList);
			Map<Long, Long> org2BuMap = batchGetAdminOrg2BuMap(adminOrgIdList);
			LOG.info("invalidTalentFileByEmpPosOrgRel###org2BuMap:{}", org2BuMap);
			Map<Long, List<DynamicObject>> bu2ExpDyMap = invalidEmpPosList.stream().collect(Collectors.groupingBy(p -> org2BuMap.getOrDefault(p.getLong("adminorg.id"), 0L)));
			// Loads the links of these employees across all BUs; bu2RelMap then selects the links
			// of one BU by the link's org.
			DynamicObject[] relDyArr = talentFileDomainService.queryTalentFileRelByEmployee(new ArrayList<>(employeeIdSet));
			List<Long> boIdList = Arrays.stream(relDyArr).map(p -> p.getLong("boid")).distinct().collect(Collectors.toList());
			// Links are grouped by their own org field, so they meet the record groups keyed by
			// BU.
			Map<Long, List<DynamicObject>> bu2RelMap = Arrays.stream(relDyArr).collect(Collectors.groupingBy(p -> p.getLong("org.id")));

			// 获取rel对应的任职经历信息
			List<Long> relExpIds = Arrays.stream(relDyArr).map(p -> p.getLong("empposrel.id")).collect(Collectors.toList());
			List<DynamicObject> relExpDyList = hrApplicationService.getEmpPosOrgRel(relExpIds);
			List<Long> relExpDyAdminOrgIdList = relExpDyList.stream().map(p -> p.getLong("adminorg.id")).distinct().collect(Collectors.toList());
			Map<Long, Long> relExpOrg2BuMap = batchGetAdminOrg2BuMap(relExpDyAdminOrgIdList);
			LOG.info("invalidTalentFileByEmpPosOrgRel###relExpDyAdminOrgIdList:{}, relExpOrg2BuMap:{}", relExpDyAdminOrgIdList, relExpOrg2BuMap);
			// The records behind existing links, grouped by their own BU. They supply the
			// remaining records from which a kept file's main record is recomputed.
			Map<Long, List<DynamicObject>> org2ExpMap = relExpDyList.stream().collect(Collectors.groupingBy(p -> relExpOrg2BuMap.getOrDefault(p.getLong("adminorg.id"), 0L)));


			DynamicObject[] curTalentFiles = talentFileDomainService.queryTalentFileByBoId(boIdList);

			Map<Long, List<DynamicObject>> boId2TalentFileMap = Arrays.stream(curTalentFiles)
					.collect(Collectors.groupingBy(p -> p.getLong("boid")));


			// 校验许可
			Set<Long> certExceptionEmployeeIds = new HashSet<>();
			// Employees whose person id is reported as not existing or in error are barred only
			// from the recompute path. Full invalidation still proceeds for them.
			Map<Long, Long> empIdPidMap = talentManageApplicationService.getEmpIdPidMap(new ArrayList<>(employeeIdSet));
			if (!CollectionUtils.isEmpty(empIdPidMap)) {
				List<Long> pidList = empIdPidMap.values().stream().collect(Collectors.toList());
				Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId(
						"250E313JJAPH",
						"tlmg_talentfile",
						pidList);
				List<Long> notExistPids = (List<Long>) certRstMap.getOrDefault("NEXISTID",
						new ArrayList<>());
				LOG.info("updateUsedCertCountByEmployee###notExistPids：{}", notExistPids);

				List<Long> exceptionPids = (List<Long>) certRstMap.getOrDefault("EXCEPTID",
						new ArrayList<>());
				LOG.info("updateUsedCertCountByEmployee###exceptionPids：{}", exceptionPids);
				List<Long> certExceptionPids = new ArrayList<>();
				certExceptionPids.addAll(notExistPids);
				certExceptionPids.addAll(exceptionPids);

				certExceptionEmployeeIds =
						talentManageApplicationService.getEmpIdByPId(empIdPidMap, certExceptionPids);

			}


			List<DynamicObject> updateTalentFileList = Lists.newArrayList();
			List<DynamicObject> invalidTalentFileList = Lists.newArrayList();
			List<DynamicObject> invalidRelList = Lists.newArrayList();
			List<Long> invalidEmpIdList = Lists.newArrayList();
			List<Long> unProcessedExpIds = Lists.newArrayList();
			List<Long> needUpgradeExpIds = Lists.newArrayList();
			List<Long> certExceptExpIds = Lists.newArrayList();
			for (Map.Entry<Long, List<DynamicObject>> buEntry : bu2ExpDyMap.entrySet()) {
				Long buId = buEntry.getKey();
				List<DynamicObject> expDyList = buEntry.getValue();
				List<Long> expDyIdList = expDyList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
				// With no links in this BU, the records are reported as needing an upgrade.
				List<DynamicObject> relList = bu2RelMap.get(buId);

				if (CollectionUtils.isEmpty(relList)) {
					needUpgradeExpIds.addAll(expDyIdList);
					continue;
				}

				Map<Long, List<DynamicObject>> emp2RelDyMap = relList.stream().collect(Collectors.groupingBy(p -> p.getLong("employee.id")));
				Map<Long, List<DynamicObject>> emp2ExpDyMap = expDyList.stream().collect(Collectors.groupingBy(p -> p.getLong("employee.id")));
				// 该职责下已关联的全部任职经历
				List<DynamicObject> empPosDyList = org2ExpMap.getOrDefault(buId, new ArrayList<>());
				Map<Long, List<DynamicObject>> emp2AllExpDyMap = empPosDyList.stream().collect(Collectors.groupingBy(p -> p.getLong("employee.id")));
				for(Map.Entry<Long, List<DynamicObject>> needInvalidExpEntry : emp2ExpDyMap.entrySet()) {
					Long employeeId = needInvalidExpEntry.getKey();
					List<DynamicObject> employeeExpList = needInvalidExpEntry.getValue();
					List<Long> needInvalidExpIds = employeeExpList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());

					List<DynamicObject> curRelDyList = emp2RelDyMap.get(employeeId);
					if (CollectionUtils.isEmpty(curRelDyList)) {
						needUpgradeExpIds.addAll(needInvalidExpIds);
						continue;
					}

					List<Long> curRelExpIdList = curRelDyList.stream().map(p -> p.getLong("empposrel.id")).collect(Collectors.toList());

					// no data to invalid
					List<Long> noDataToInvalidExpId = CommonUtil.difference(needInvalidExpIds, curRelExpIdList);
					// Requested records not linked to this employee's file are unprocessed. Only
					// the linked ones are invalidated.
					unProcessedExpIds.addAll(noDataToInvalidExpId);
					// data to invalid
					List<Long> dataToInvalidExpId = CommonUtil.difference(needInvalidExpIds, noDataToInvalidExpId);
					if (CollectionUtils.isEmpty(dataToInvalidExpId)) {
						continue;
					}
					// rel invalid
					List<DynamicObject> removeRelList = new ArrayList<>();
					List<DynamicObject> curRelEmpPosList = emp2AllExpDyMap.get(employeeId);
					List<DynamicObject> curLoopInvalidRelList = Lists.newArrayList();
					// Each link to a requested record gets an invalidated copy, collected per
					// employee. The copies are kept only when the file is saved below.
					for (DynamicObject relDy : curRelDyList) {
						long empPosRelId = relDy.getLong("empposrel.id");
						if (needInvalidExpIds.contains(empPosRelId)) {
							DynamicObject invalidTalentFileRel = talentFileDomainService.invalidTalentFileRel(relDy);
							curLoopInvalidRelList.add(invalidTalentFileRel);
							removeRelList.add(relDy);
						}
					}

					// All of the employee's links in this BU are taken to share the boid of the
					// first link.
					DynamicObject talentFileRelDy = curRelDyList.get(0);
					long boId = talentFileRelDy.getLong("boid");

					List<DynamicObject> talentFileList = boId2TalentFileMap.getOrDefault(boId, new ArrayList<>());
					Optional<DynamicObject> optional = talentFileList.stream()
							.filter(p -> p.getBoolean("iscurrentversion")).findFirst();
					if (!optional.isPresent()) {
						continue;
					}
					DynamicObject curTalentFile = optional.get();

					Map<String, Object> empEnMap = employeeInfoMap.get(employeeId);
					DynamicObject empJobDy = empJobDyMap.get(employeeId);

					// invalid or update
					List<DynamicObject> remainRelList = new ArrayList<>(curRelDyList);
					remainRelList.removeAll(removeRelList);
					// Example: links to records 11 and 12 with 11 and 12 requested leave nothing,
					// so the file is invalidated. With only 11 requested, 12 remains and the file
					// is recomputed from it.
					if (remainRelList.size() == 0) {
						Set<Long> empBuList = employee2BuMap.getOrDefault(employeeId, new HashSet<>());
						// Marks this BU as gone for the employee. An employee absent from the map
						// gets a throwaway set, so nothing is recorded.
						empBuList.remove(buId);

						DynamicObject invalidFile =
								talentFileDomainService.generateOrUpdateTalentFileDy(curTalentFile, null, empEnMap, empJobDy, buId, "2");
						talentFileList.remove(curTalentFile);
						if (!CollectionUtils.isEmpty(talentFileList)) {
							Date bsled = invalidFile.getDate("bsled");
							// Older versions under the same boid take data status "2" and the
							// invalidated file's bsled, as both bsled and brled.
							talentFileList.forEach(talentFile -> {
								talentFile.set("datastatus", "2");
								talentFile.set("bsled", bsled);
								talentFile.set("brled", bsled);
							});
							invalidTalentFileList.addAll(talentFileList);
						}
						invalidTalentFileList.add(invalidFile);
						invalidEmpIdList.add(employeeId);
						invalidRelList.addAll(curLoopInvalidRelList);
					} else {
						// The file would stay active, so an employee without a valid license skips
						// the recompute. The invalidated links are not saved either.
						if (certExceptionEmployeeIds.contains(employeeId)) {
							certExceptExpIds.addAll(needInvalidExpIds);
							continue;
						}

						// Recomputes from the records still linked, taken from this BU's grouped
						// records of this employee.
						List<Long> remainExpIds = remainRelList.stream().map(p -> p.getLong("empposrel.id")).collect(Collectors.toList());
						List<DynamicObject> remainExpDys = curRelEmpPosList.stream().filter(p -> remainExpIds.contains(p.getLong("id")))
								.collect(Collectors.toList());

						DynamicObject mainEmpPosOrgRel = getMainEmpPosOrgRel(remainExpDys);

						talentFileList.remove(curTalentFile);
						List<DynamicObject> waitInvalidTalentFileList = talentFileDomainService.invalidTalentFile(talentFileList);
						DynamicObject updateFile = talentFileDomainService.generateOrUpdateTalentFileDy(curTalentFile, mainEmpPosOrgRel, empEnMap, empJobDy, buId, "1");
						long id = ORM.create().genLongId("tlmg_talentfile");
						DynamicObject hisTalentFile = talentFileDomainService.buildHistoryTalentFileDy(updateFile, id);
						hisTalentFile.set("creator_id", 1L);
						updateFile.set("sourcevid", id);
						updateTalentFileList.addAll(waitInvalidTalentFileList);
						updateTalentFileList.add(updateFile);
						updateTalentFileList.add(hisTalentFile);
						invalidRelList.addAll(curLoopInvalidRelList);
					}
				}
			}

			Map<Long, List<String>> underWayDataMap =
					talentManageApplicationService.getInUnderWayData(employeeIdSet);
			LOG.info("invalidTalentFileByEmpPosOrgRel###underWayDataMap:{}", underWayDataMap);

			// Employees losing all their files who still have in-progress business are held back.
			// Their invalidated files and links are dropped from the save, and they are reported
			// through existUnderwayBusinessExpIds.
			Set<Long> underWayEmployeeSets = new HashSet<>();
			for (Map.Entry<Long, Set<Long>> emp2Bu : employee2BuMap.entrySet()) {
				Long employeeId = emp2Bu.getKey();
				Set<Long> buSets = emp2Bu.getValue();
				if (CollectionUtils.isEmpty(buSets)) {
					List<String> reasons = underWayDataMap.getOrDefault(employeeId, new ArrayList<>());
					if (!CollectionUtils.isEmpty(reasons)) {
						underWayEmployeeSets.add(employeeId);
						invalidEmpIdList.remove(employeeId);
					}
				}
			}

			// Only the invalidation lists are filtered; updates for employees that keep a file are
			// saved regardless.
			invalidTalentFileList = invalidTalentFileList.stream().filter(p -> !underWayEmployeeSets.contains(p.getLong("employee.id"))).collect(Collectors.toList());
			invalidRelList = invalidRelList.stream().filter(p -> !underWayEmployeeSets.contains(p.getLong("employee.id"))).collect(Collectors.toList());


			List<Map<String, Long>> talentFileIndexList = talentFileDomainService.buildTalentFileIndexDataParam(invalidTalentFileList);

			boolean saveResult;
			// Index rows of invalidated files are deleted, then all files, links and revoke flags
			// are saved in one transaction; any exception rolls everything back.
			TXHandle txhandle = TX.required();
			try {
				talentFileDomainService.deleteTalentFileIndexData(talentFileIndexList);
				// update talent file
				updateTalentFileList.addAll(invalidTalentFileList);
				saveResult = talentFileDomainService.saveTalentFile(updateTalentFileList, invalidRelList);
				// canrevoke update
				List<Long> saveEmployeeIds = updateTalentFileList.stream().filter(p -> p.get("employee") != null)
						.map(p -> p.getLong("employee.id"))
						.distinct()
						.collect(Collectors.toList());
				talentFileDomainService.updateCanRevokeInvalidField(saveEmployeeIds);
			} catch (Exception exc) {
				LOG.error("txhandle###error:", exc);
				saveResult = false;
				txhandle.markRollback();
			} finally {
				txhandle.close();
			}
			if (!saveResult) {
				LOG.error("invalidTalentFileByEmpPosOrgRel###save talent file error.");
				return HRMServiceResult.fail("save talent file error.");
			}


			// Held-back records are also removed from invalidEmpPosIdList so they cannot appear in
			// successExpIds.
			List<Long> existUnderwayBusinessExpIds = invalidEmpPosList.stream()
					.filter(p -> underWayEmployeeSets.contains(p.getLong("employee.id"))).map(p -> p.getLong("id"))
					.collect(Collectors.toList());
			curFailInfo.put("existUnderwayBusinessExpIds", existUnderwayBusinessExpIds);
			invalidEmpPosIdList = CommonUtil.difference(invalidEmpPosIdList, existUnderwayBusinessExpIds);

			// Licenses are released only for employees that have no active current file left after
			// the save, re-queried so any file that survived keeps its license.
			if (!CollectionUtils.isEmpty(invalidEmpIdList)) {
				DynamicObject[] talentFileArr =
						talentFileDomainService.queryTalentFileByEmployeeId(invalidEmpIdList);
				List<Long> existTalentFileEmpIds = Arrays.stream(talentFileArr)
						.filter(p -> p.get("employee") != null)
						.map(p -> p.getLong("employee.id"))
						.distinct()
						.collect(Collectors.toList());
				LOG.info("invalidTalentFileByEmpPosOrgRel##existTalentFileEmpIds:{}", existTalentFileEmpIds);
				invalidEmpIdList.removeAll(existTalentFileEmpIds);
				LOG.error("invalidTalentFileByEmpPosOrgRel###invalidEmpIdList:{}", invalidEmpIdList);
				releaseCertByEmployee(invalidEmpIdList);
			}

			curFailInfo.put("unProcessedExpIds", unProcessedExpIds);
			curFailInfo.put("needUpgradeExpIds", needUpgradeExpIds);
			curFailInfo.put("certExceptExpIds", certExceptExpIds);

			List<Long> failExpIds = Lists.newArrayList();
			failExpIds.addAll(unProcessedExpIds);
			failExpIds.addAll(needUpgradeExpIds);
			failExpIds.addAll(certExceptExpIds);


			// Success is every invalidated record minus those reported as unprocessed, needing an
			// upgrade or blocked by a license.
			List<Long> successExpIds = CommonUtil.difference(invalidEmpPosIdList, failExpIds);
			data.put("successExpIds", successExpIds);
			LOG.info("invalidTalentFileByEmpPosOrgRel##data:{}", data);
		} catch (Exception exception) {
			LOG.error("invalidTalentFileByEmpPosOrgRel##exception ", exception);
			return HRMServiceResult.fail(exception.getMessage());
		}
		return HRMServiceResult.success(data);
	}

	/**
	 * @description  升级人才档案rel数据
	 * @return void
	 */
	public void upgradeTalentFileRelData() {
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		talentFileDomainService.upgradeTalentFileRelData();
	}


	/**
	 * @description  根据员工ID集合获取人才档案
	 * @param employeeIds
	 * @return kd.bos.dataentity.entity.DynamicObject[]
	 */
	public DynamicObject[] queryTalentFileByEmployeeIds(List<Long> employeeIds) {
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		// Same filters as filterExistTalentFile: active and current-version files of the given
		// employees, returned as fully loaded objects.
		return talentFileDomainService.loadDynamicObjectArray(new QFilter[]{new QFilter("employee", QCP.in, employeeIds),
						new QFilter("datastatus", QCP.equals,"1"),
						new QFilter("iscurrentversion" ,QCP.equals,"1")});
	}

	/**
	 * @description  升级人才档案索引字段的数据
	 * @return void
	 */
	public void upgradeTalentFileIndexData(){
		TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
		talentFileDomainService.upgradeTalentFileIndexData();
	}

}
