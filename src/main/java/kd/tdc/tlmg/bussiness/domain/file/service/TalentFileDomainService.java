/*
 * Maintains talent file records, their attachment rows (tlmg_talentfileatt), their relation rows
 * (tlmg_talentfile_rel) and the per-employee index (tdcs_talentfileindex) as employees are
 * terminated, moved, reinstated or loaded in bulk. Each file keeps a current row whose sourcevid
 * points at a non-current copy, and moving a file writes a new copy, closes the old one and
 * re-parents its attachment rows in one transaction. Bulk creation is a producer/consumer
 * pipeline: pool tasks build records into three shared bounded queues while a saver started by
 * TalentFileEntityService drains them, with app-cache flags keyed by threadId coordinating the two
 * sides. Termination, revocation and organisation changes also keep relation rows and index rows
 * in step with the files.
 */
package kd.tdc.tlmg.bussiness.domain.file.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.domain.file.entityservice.TalentFileEntityService;
import kd.tdc.tlmg.common.utils.CommonUtil;

/**
 * 类功能：人才档案domain处理类
 */
public class TalentFileDomainService {

    /**
     * Shared, stateless helpers, one per entity; being static, every instance of this service uses
     * the same four.
     */
    private static final HRBaseServiceHelper TALENTFILE_ATT_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfileatt");
    private static final HRBaseServiceHelper TALENTFILE_REL_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfile_rel");
    private static final HRBaseServiceHelper TALENTFILE_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfile");
    private static final HRBaseServiceHelper TALENTFILE_INDEX_REPOSITORY = new HRBaseServiceHelper("tdcs_talentfileindex");
    private final static Log logger = LogFactory.getLog(TalentFileDomainService.class);
    /**
     * Bounded to 8000 elements each and owned per instance: bulk producers fill them and the saver
     * started in geneTalentFileMultiThread reads the same three objects, so producer and saver
     * must run on the same instance.
     */
    private final BlockingQueue<DynamicObject> talentFileBlockingQueue = new ArrayBlockingQueue<>(8000);
    private final BlockingQueue<DynamicObject> talentFileAttBlockingQueue = new ArrayBlockingQueue<>(8000);
    private final BlockingQueue<DynamicObject> talentFileRelBlockingQueue = new ArrayBlockingQueue<>(8000);
    /**
     * App cache holding the per-threadId "product finish" and "insert exception" flags exchanged
     * between the bulk producers and the saver.
     */
    private static final HRAppCacheImpl IHR_APPCACHE = (HRAppCacheImpl) HRAppCache.get("tlmg");

    /**
     * Passed as the algo key to queryDataSet so DataSet queries from this service are tagged with
     * this class name.
     */
    private static final String ALGO_KEY = "kd.tdc.tlmg.bussiness.domain.file.service.TalentFileDomainService";

    /**
     * Threshold compared against HRDateTimeUtils.dateDiff in refreshRevokeFlagByTask; a file
     * qualifies only when the difference is strictly greater.
     */
    private static final long LONG_OVERTIME = 86400000;

    /**
     * Counts through the talent file helper but passes the entity name "tdcs_talentfile"
     * explicitly, so the filters apply to that entity.
     */
    public int count(QFilter[] qFilters) {
        return TALENTFILE_REPOSITORY.count("tdcs_talentfile", qFilters);
    }

    /**
     * @description 更新任前信息
     * @param expDy 主任职经历数据包
     * @param empEnDy 员工任前信息
     * @param buId 员工调入任职所在的组织
     */
    public ApiResult updateEmpTermination(DynamicObject expDy, DynamicObject empEnDy, DynamicObject empJobDy, long buId) {
        // The entity service carries the employment record, pre-employment data, job data and BU
        // for the whole call; the setters below change which employment record it rebinds the
        // files to.
        TalentFileEntityService entityService = new TalentFileEntityService(expDy, empEnDy, empJobDy, buId);
        // 查询离职人员符合开除规则的档案
        DynamicObject[] talentFiles = TALENTFILE_REPOSITORY.query("id,name,number,bsed,bsled,bred,brled,org,empgroup,laborreltype,laborrelstatus,affiliateadminorg,empposrel,iscurrentversion,boid,sourcevid,datastatus,modifier,modifytime,employee,person,joblevel,job,jobgrade,createtime,creator,isprimary,company,adminorg," +
                        "position,stdposition,apositiontype,canrevokeinvalid", new QFilter[]{new QFilter("employee", "=", expDy.getLong("employee.id")),
                        new QFilter("datastatus", "=", "1"), new QFilter("org", "=", buId)});
        // Only active files of this employee in this BU are candidates; files in other BUs are
        // never touched here.
        if (HRArrayUtils.isEmpty(talentFiles)) {
            return ApiResult.success(ResManager.loadKDString("没有要处理的数据", "TalentFileDomainService_0", "tdc-tlmg-business"));
        }
        logger.info("talentFileIds:{}", Arrays.stream(talentFiles).map(value -> value.getLong("id")).collect(Collectors.toList()));

        // 档案集合
        DynamicObjectCollection talentFileColl = new DynamicObjectCollection(talentFiles[0].getDynamicObjectType(), "tlmg_talentfile");

        // The collection is handed to the entity service while still empty; the invalidation
        // branch below adds the files to this same object before saving.
        entityService.setTalentFileColl(talentFileColl);

        // 获取当前生效档案
        DynamicObject currTalentFile = Arrays.stream(talentFiles).filter(talentFile ->
                "1".equals(talentFile.getString("iscurrentversion"))).findFirst().orElse(talentFiles[0]);

        // 当前生效的任职经历
        DynamicObject empExpDy = currTalentFile.getDynamicObject("empposrel");

        // Logs both business statuses because the file's stored record and the incoming one can
        // differ when the incoming record is the file's own.
        logger.info("currTalentFile-id:{}-empExpD-id:{}-businessstatus:{},expDy-businessstatus:{}", currTalentFile.getPkValue(),
                empExpDy.getLong("id"), empExpDy.getString("businessstatus"), expDy.getString("businessstatus"));

        // 如果操作的为当前生效的任职经历
        empExpDy = expDy.getLong("id") == empExpDy.getLong("id") ? expDy : empExpDy;
        // Example: the file points at employment record 42 and expDy is record 42 with status "1";
        // the passed object wins, the file stays active and is only rebound by
        // handleSameBuPartTime.
        if ("1".equals(empExpDy.getString("businessstatus"))) {
            entityService.setExpDy(empExpDy);
            // The false flag is passed on both call sites in this method; its effect lives in
            // TalentFileEntityService.
            entityService.handleSameBuPartTime(talentFiles, false);
            // 保存档案数据
            return entityService.saveTalentFile();
        }

        // 查询本次人力基础对象主任职经历外是否存在其他有效主任职经历
        DynamicObject[] talentFileAtts = TALENTFILE_ATT_REPOSITORY.query("id,talentfile.org.id,boid,empposrel,empposrel.id,empposrel.businessstatus," +
                "empposrel.job,empposrel.depemp,empposrel.cmpemp,empposrel.adminorg," +
                        "empposrel.isprimary,empposrel.startdate,empposrel.apositiontype", new QFilter[]{
                        new QFilter("boid", "=", currTalentFile.getLong("boid")),
                        new QFilter("empposrel", "!=", empExpDy.getLong("id"))});

        // Keeps only attachments whose employment record is still in status "1" and keys them by
        // admin org; on a clash the later startdate wins, e.g. two records in org 10 starting in
        // January and March leave the March one. Startdate must be non-null on clashing records or
        // the merge throws.
        Map<Long, DynamicObject> adminOrgEmpMap = Arrays.stream(talentFileAtts)
                .filter(talentFileAtt -> "1".equals(talentFileAtt.get("empposrel.businessstatus")))
                .collect(Collectors.toMap(
                        talentFileAtt -> talentFileAtt.getLong("empposrel.adminorg.id"),
                        talentFileAtt -> talentFileAtt.getDynamicObject("empposrel"),
                        (v1, v2) -> v1.getDate("startdate").after(v2.getDate("startdate")) ? v1 : v2));

        // 行政组织集合
        Set<Long> adminOrgIds = adminOrgEmpMap.keySet();

        // 获取 adminMap-行政组织->buID
        Map<Long, Long> orgBuIdMapping = batchGetAdminOrg2BuMap(new ArrayList<>(adminOrgIds));

        // AtomicReference is only a mutable holder so the lambda below can replace the candidate;
        // no concurrency is involved.
        AtomicReference<DynamicObject> beHandleExp = new AtomicReference<>(null);
        //排除其它类型主任职经历
        adminOrgEmpMap.forEach((orgId, theEmpExp) -> {
            // 判断是否属于当前BU
            Long orgBuId = orgBuIdMapping.get(orgId);
            // Admin orgs with no BU mapping are skipped; orgBuId is unboxed for the comparison, so
            // the null check must come first.
            if (orgBuId != null && orgBuId == buId) {
                // 首次获取保存数据
                if (beHandleExp.get() == null) {
                    // The candidate is re-read in full through getTheEmpExp because the attachment
                    // query only loaded a handful of employment fields.
                    beHandleExp.set(getTheEmpExp(theEmpExp));
                } else {
                    // 获取 startDate 最新 主任职经历
                    if (beHandleExp.get().getDate("startdate").before(theEmpExp.getDate("startdate"))) {
                        // Only a strictly later startdate replaces the candidate; equal dates keep
                        // the first one met in map iteration order.
                        beHandleExp.set(getTheEmpExp(theEmpExp));
                    }
                }
            }
        });

        // A null here means no other active employment record of this file lies in the terminating
        // BU.
        logger.info("other-effective-emp:{}", beHandleExp.get());
        // 不存在其他主任职经历,处理此档案-失效
        if (Objects.isNull(beHandleExp.get())) {
            //失效处理
            Arrays.stream(talentFiles).forEach(talentFile -> {
                // Every matching file is invalidated and queued for saving, not only the current
                // version.
                entityService.invalidFile(talentFile);
                talentFileColl.add(talentFile);
            });
        } else {
            // Another active record in the same BU exists, so the file survives and is rebound to
            // that latest record instead of being closed.
            entityService.setExpDy(beHandleExp.get());
            entityService.handleSameBuPartTime(talentFiles, false);
        }

        // 保存档案数据
        return entityService.saveTalentFile();
    }


    /**
     * 获取符合的主任职经历
     *
     * @param theEmpExp
     * @return
     */
    private DynamicObject getTheEmpExp(DynamicObject theEmpExp) {
        // Loads one employment record by id with the fields the entity service needs to rebind a
        // file; returns whatever the helper returns when the id is gone.
        HRApplicationService hrService = new HRApplicationService();
        return hrService.empPosOrgRelQueryOneByQFilter("id,adminorg,company,position,stdposition,isprimary," +
                        "employee,depemp,cmpemp,person,job,businessstatus,startdate,apositiontype", new QFilter[]{
                new QFilter("id", "=", theEmpExp.getLong("id"))});
    }

    /**
     * @description 开除失效档案
     * @param empEnDy 员工任前信息
     */
    public ApiResult terminateFile(Object oldEmployeeId, DynamicObject empEnDy) {
        // oldEmployeeId must be a Long at runtime, otherwise the casts further down throw
        // ClassCastException.
        logger.info("oldEmployeeId:{}", oldEmployeeId);
        // Loads every file of the employee regardless of status; the active ones decide whether
        // anything is done.
        DynamicObject[] fileDy = TALENTFILE_REPOSITORY.query("id,datastatus,modifier,modifytime,bsled,brled,laborreltype," +
                "laborrelstatus,canrevokeinvalid", new QFilter[]{new QFilter("employee", "=", oldEmployeeId)});
        // 判断待处理的数据是否存在生效档案,如果不存在则表示没要处理的数据
        boolean anyMatch = Arrays.stream(fileDy).anyMatch(item -> "1".equals(item.getString("datastatus")));
        // When no file is active the call is treated as a repeated push and returns success
        // without writing anything.
        if (!anyMatch) {
            return ApiResult.success(ResManager.getLocaleString(
                    "没有此员工相关档案信息或者此员工已经失效所有档案，请勿重复推送！", "TalentFileDomainService_1", "tdc-tlmg-business"));
        }
        // Uses the no-arg entity service with only the pre-employment data set, so invalidFile
        // works from empEnDy alone.
        TalentFileEntityService entityService = new TalentFileEntityService();
        entityService.setEmpEnDy(empEnDy);
        //失效处理
        Arrays.stream(fileDy).forEach(entityService::invalidFile);
        // Files, relation rows and index rows are written by separate calls with no transaction
        // opened in this method.
        TALENTFILE_REPOSITORY.updateDatas(fileDy);
        expireTalentFileRel(Sets.newHashSet((Long) oldEmployeeId));
        // 更新人才档案索引表
        deleteTalentFileIndexDataByEmployeeIds(Collections.singletonList((Long) oldEmployeeId));
        return ApiResult.success(ResManager.getLocaleString(
                "处理成功。", "TalentFileDomainService_2", "tdc-tlmg-business"));
    }

    /**
     * 根据员工ID列表，批量获取有效档案数据
     *
     * @param employeeIdSet 全档员工ID集合
     * @return 返回处理成功的员工ID集合
     */
    public Set<Long> expireFile(Set<Long> employeeIdSet) {
        // Only active files are loaded, so employees without one simply drop out of the result.
        DynamicObject[] fileDy = TALENTFILE_REPOSITORY.query("id,datastatus,modifier,modifytime,bsled,brled," +
                        "employee,canrevokeinvalid",
                new QFilter[]{new QFilter("employee", "in", employeeIdSet),
                        new QFilter("datastatus", "=", "1")});

        //返回成功处理的
        Set<Long> successValidIds = Arrays.stream(fileDy)
                .map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet());

        TalentFileEntityService entityService = new TalentFileEntityService();
        //失效处理
        Arrays.stream(fileDy).forEach(entityService::handInvalidFile);
        TALENTFILE_REPOSITORY.updateDatas(fileDy);

        return successValidIds;

    }

    /**
     * Entry point for bulk creation; threadId isolates the cache flags of this run from runs that
     * use other ids.
     */
    public void geneTalentFileMultiThread(Map<Long, Map<String, Object>> employeeInfoMap, Map<Long, DynamicObject> empJobDyMap,
                                          Map<Long, List<DynamicObject>> expDyMap, Map<Long, Map<Long, List<Long>>> buIdMap, ExecutorService executorService, long threadId) {
        // Both flags are reset to "0" before the saver starts, so values left by an earlier run
        // with the same threadId do not leak in.
        IHR_APPCACHE.put("tlmg_talentfile_is_product_finish" + threadId, "0");
        IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "0");
        long startTime = System.currentTimeMillis();
        TalentFileEntityService entityService = new TalentFileEntityService();
        logger.info("init talentfile insert data start...");
        // The consumer is started before any producer so the bounded queues are drained while
        // tasks fill them.
        Future<String> saveFuture = entityService.saveTalentFileFromBlockingQueue(RequestContext.get(), talentFileBlockingQueue,
                talentFileAttBlockingQueue, talentFileRelBlockingQueue, threadId);
        logger.info("init talentfile combine start...");
        // Returns once all tasks are submitted; the tasks themselves may still be running.
        List<CompletableFuture<Integer>> completableFutures = geneTalentDyMultiThread(expDyMap, employeeInfoMap, empJobDyMap, buIdMap, executorService, threadId);
        try {
            // join is used only to wait; each task already turns its own exceptions into 0, so
            // join does not throw for task failures.
            completableFutures.stream().map(CompletableFuture::join).collect(Collectors.toList());
            logger.info("init talentfile package data cost time :{}", (System.currentTimeMillis() - startTime));
            // Marked "1" only after every producer has finished, which tells the saver that no
            // more records will arrive.
            IHR_APPCACHE.put("tlmg_talentfile_is_product_finish" + threadId, "1");
            // Blocks until the saver ends; "1" means success and anything else is recorded in the
            // exception flag.
            String saveReturn = saveFuture.get();
            if ("1".equals(saveReturn)) {
                logger.info("init talentfile insert data success and cost time :{}", (System.currentTimeMillis() - startTime));
            } else {
                IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "1");
                logger.info("init talentfile insert exception data failed and cost time :{}", (System.currentTimeMillis() - startTime));
            }
        } catch (InterruptedException | ExecutionException e) {
            // Re-sets the interrupt status only when this thread was interrupted, and records the
            // failure in the exception flag as a failed saver does.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "1");
            logger.error(e);
        }
    }

    /**
     * Submits one pool task per employee and returns their futures without waiting.
     */
    private List<CompletableFuture<Integer>> geneTalentDyMultiThread(Map<Long, List<DynamicObject>> expDyMap,
                                                                     Map<Long, Map<String, Object>> employeeInfoMap, Map<Long, DynamicObject> empJobDyMap, Map<Long, Map<Long, List<Long>>> buIdMap, ExecutorService executorService, long threadId) {

        logger.info("init talentfile package talentfile start...");

        List<CompletableFuture<Integer>> completableFutureList = new ArrayList<>();
        // Captured on the caller's thread so each pool thread can install the same request context
        // before touching ORM or the current user.
        RequestContext rc = RequestContext.get();
        AtomicInteger idSize = new AtomicInteger();
        logger.info("init talentfile package talentfile expDyMap count :{}", expDyMap.size());
        // Sums employment records over all employees to size one batch id request; e.g. employees
        // with 1, 1 and 2 records give 4 ids.
        expDyMap.forEach((empId, expDyList) -> idSize.addAndGet(expDyList.size()));
        long getPkIdStartTime = System.currentTimeMillis();
        long[] idArr = ORM.create().genLongIds("tlmg_talentfile", idSize.get());
        logger.info("init talentfile package talentfile batch get pkId cost time :{}", (System.currentTimeMillis() - getPkIdStartTime));
        List<Long> idList = new ArrayList<>(idArr.length);
        Arrays.stream(idArr).forEach(idList::add);
        // Ids are served from a Stack so tasks can pop them; in the example above the first two
        // tasks take two ids each and later tasks fall back to createPkId.
        Stack<Long> pkIds = new Stack<>();
        pkIds.addAll(idList);
        logger.info("init talentfile package talentfile pkIds count :{}", pkIds.size());
        List<Long> keyList = new ArrayList<>(expDyMap.keySet());
        for (int i = 0; i < keyList.size(); i++) {
            Long empId = keyList.get(i);
            // Checked before each submission, so once the exception flag reads "1" no further
            // tasks are queued; tasks already submitted still run.
            if ("1".equals(IHR_APPCACHE.get("tlmg_talentfile_is_insert_exception" + threadId, String.class))) {
                logger.error("init talentfil stop when insert data exception");
                break;
            }
            CompletableFuture<Integer> completableFuture = CompletableFuture.supplyAsync(() -> {
                // Must run first in the task, otherwise code on the pool thread sees no request
                // context.
                RequestContext.copyAndSet(rc);
                long boId;
                long sourceVId;
                // A pair is taken even for employees with several records; the multi-record branch
                // generates its own ids and ignores this pair. The check and both pops hold the
                // stack's lock, so concurrent tasks cannot empty it in between.
                synchronized (pkIds) {
                    if (!pkIds.isEmpty() && pkIds.size() >= 2) {
                        boId = pkIds.pop();
                        sourceVId = pkIds.pop();
                    } else {
                        long[] pkId = createPkId(2);
                        boId = pkId[0];
                        sourceVId = pkId[1];
                    }
                }
                //有一个主任职经历
                List<DynamicObject> expDyList = expDyMap.get(empId);
                // One record means one file: the BU is the last key iterated in the person's BU
                // map, and a BU of 0 skips the employee with a log line.
                if (expDyList.size() == 1) {
                    DynamicObject expDy = expDyList.get(0);
                    Map<Long, List<Long>> idMapping = buIdMap.get(expDy.getLong("person"));
                    AtomicReference<Long> buId = new AtomicReference<>(0L);
                    idMapping.forEach((key, value) -> buId.set(key));
                    if (buId.get() == 0) {
                        logger.info("init talentfile buId == 0,person:{},idMapping:{}", expDy.getLong("person"), idMapping);
                        return 0;
                    }
                    productTalentFileAndTalentFileAttSingleExp(expDy, employeeInfoMap.get(expDy.getLong("employee")), empJobDyMap.get(expDy.getLong("employee")), buId.get(), boId, sourceVId);
                } else {
                    //多个任职转行政
                    Map<Long, List<Long>> idMapping = buIdMap.get(expDyList.get(0).getLong("person"));
                    productTalentFileAndTalentFileAttMultiExp(expDyList, employeeInfoMap, empJobDyMap, idMapping);
                }
                // The value is never read; futures exist only to be joined.
                return 0;
            }, executorService).exceptionally(ex -> {
                logger.error("init talent file empId:{},expDy:{},buId:{},error message:{}", empId,
                        expDyMap.get(empId), buIdMap.get(expDyMap.get(empId).get(0).getLong("person")), ex.getMessage(),ex);
                return 0;
            });
            completableFutureList.add(completableFuture);
            // Logs the loop index, so the first line reads 0 while the list size reads 1.
            logger.info("init talent file deal exp count:{},completableFutureList size:{}", i, completableFutureList.size());
        }
        return completableFutureList;
    }

    /**
     * Fallback id source when the pre-allocated stack runs short; two ids give one file's boid and
     * sourcevid.
     */
    private long[] createPkId(int count) {
        return ORM.create().genLongIds("tlmg_talentfile", count);
    }

    /**
     * Builds one file from a single employment record: the current row, its non-current copy, one
     * attachment row and one relation row, each pushed onto its queue.
     */
    public void productTalentFileAndTalentFileAttSingleExp(DynamicObject expDy,
                                                           Map<String, Object> employeeInfoMap, DynamicObject empJobDy,
                                                           long buId, long boId, long sourceVId) {
        TalentFileEntityService entityService = new TalentFileEntityService();
        // Loads the entity service state that every following build call reads, so it must come
        // first.
        entityService.setBuildNeedInit(expDy, employeeInfoMap, empJobDy, buId);
        DynamicObject talentFileDy = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();

        // Fills talentFileDy with boId and sourceVId before queueing it; the copy below reads
        // sourcevid back from this object.
        entityService.buildTalentFileDy2BlockingQueue(talentFileDy, talentFileBlockingQueue, boId, sourceVId);

        // The copy is built with the id read from the current row, linking the pair through
        // sourcevid.
        entityService.copyTalentFileDyMultiThread(talentFileDy, talentFileDy.getLong("sourcevid"), talentFileBlockingQueue);

        entityService.buildTalentFileAttDy2BlockingQueue(talentFileDy, expDy, talentFileAttBlockingQueue);

        entityService.buildTalentFileRelDy2BlockingQueue(talentFileDy, expDy, talentFileRelBlockingQueue);

    }

    /**
     * Builds at most one file per BU of the person from several employment records, plus relation
     * rows per record and attachment rows for every record and file pair.
     */
    public void productTalentFileAndTalentFileAttMultiExp(List<DynamicObject> expDyList, Map<Long, Map<String, Object>> employeeInfoMap, Map<Long, DynamicObject> empJobDyMap, Map<Long, List<Long>> idMapping) {
        logger.info("gene MultiExp :{}", expDyList);
        // One entity service is reused for every BU; setBuildNeedInit resets its inputs before
        // each file.
        TalentFileEntityService entityService = new TalentFileEntityService();
        List<DynamicObject> talentFiles = Lists.newArrayList();
        idMapping.forEach((buId, adminOrgIds) -> {
            // A BU id of 0 has no file; return only skips that BU within forEach.
            if (buId == 0) {
                logger.info("init talentfile buId == 0,idMapping:{}", idMapping);
                return;
            }
            // Records belong to this BU when their admin org is in the BU's admin org list.
            List<DynamicObject> expList = expDyList.stream().filter(expDy -> adminOrgIds.contains(expDy.getLong("adminorg"))).collect(Collectors.toList());
            // The primary record in the BU ("isprimary" = "1") wins; without one the record with
            // the latest startdate is used, and every record needs a non-null startdate for that
            // comparison.
            DynamicObject expDy = expList.stream().filter(value -> HRStringUtils.equals(value.getString("isprimary"), "1")).findFirst().orElse(null);
            if (Objects.isNull(expDy)) {
                expDy = expList.stream().max(Comparator.comparing(exp -> exp.getDate("startdate").getTime())).orElse(null);
            }
            if (!Objects.isNull(expDy)) {
                entityService.setBuildNeedInit(expDy, employeeInfoMap.get(expDy.getLong("employee")), empJobDyMap.get(expDy.getLong("employee")), buId);
                DynamicObject talentFileDy = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();
                // Ids come from separate single-id calls here rather than from the pre-allocated
                // stack.
                long boId = ORM.create().genLongId("tlmg_talentfile");
                long sourceVId = ORM.create().genLongId("tlmg_talentfile");
                entityService.buildTalentFileDy2BlockingQueue(talentFileDy, talentFileBlockingQueue, boId, sourceVId);
                entityService.copyTalentFileDyMultiThread(talentFileDy, talentFileDy.getLong("sourcevid"), talentFileBlockingQueue);
                talentFiles.add(talentFileDy);
                // Every record of the BU, not only the chosen one, gets a relation row pointing at
                // the new file.
                expList.forEach(exp ->
                        entityService.buildTalentFileRelDy2BlockingQueue(talentFileDy, exp, talentFileRelBlockingQueue));
            } else {
                // Reached only when the BU has no matching records at all.
                logger.info("init talentfile product talenfile multi exp but cannot generate talentfile:{}", expDyList);
            }
        });
        // 构建档案附表数据
        expDyList.forEach(expDy -> {
            talentFiles.forEach(talentFile -> {
                entityService.buildTalentFileAttDy2BlockingQueue(talentFile, expDy, talentFileAttBlockingQueue);
            });
        });
    }

    /**
     * 更新档案组织
     *
     * @param talentFileId
     * @param orgId
     * @param adminOrgId
     * @param empGroupId
     */
    public void update(long talentFileId, long orgId, long adminOrgId, long empGroupId) {
        // Id of the non-current copy created by this move; the current row keeps its own id.
        long newHisTalentFileId = ORM.create().genLongId("tlmg_talentfile");

        // oldDO is the source of the copy and of the old org and employee ids used later for the
        // index update.
        DynamicObject oldDO = TALENTFILE_REPOSITORY.loadSingle(talentFileId);
        long oldOrgId = oldDO.getLong("org.id");
        long employeeId = oldDO.getLong("employee.id");
        // 基于原档案生成新的历史档案
        DynamicObject newHisTalentFileDO = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();
        // The copy starts from the pre-move row and is then given the new org, admin org and
        // employee group.
        HRDynamicObjectUtils.copy(oldDO, newHisTalentFileDO);
        // 设置修改的值
        newHisTalentFileDO.set("id", newHisTalentFileId);

        newHisTalentFileDO.set("iscurrentversion", "0");
        newHisTalentFileDO.set("createtime", new Date());
        newHisTalentFileDO.set("creator_id", RequestContext.get().getCurrUserId());
        newHisTalentFileDO.set("modifier_id", RequestContext.get().getCurrUserId());
        newHisTalentFileDO.set("modifytime", new Date());

        newHisTalentFileDO.set("affiliateadminorg_id", adminOrgId);
        newHisTalentFileDO.set("org", orgId);
        newHisTalentFileDO.set("empgroup_id", empGroupId);
        // Non-current copies keep sourcevid 0; only the current row points at a copy.
        newHisTalentFileDO.set("sourcevid", 0L);


        logger.info("newHisTalentFileDO:{}", newHisTalentFileDO.toString());

        //更新原档案
        DynamicObject newTalentFileDO = TALENTFILE_REPOSITORY.loadSingle(talentFileId);
        newTalentFileDO.set("affiliateadminorg_id", adminOrgId);
        newTalentFileDO.set("org", orgId);
        newTalentFileDO.set("empgroup_id", empGroupId);
        newTalentFileDO.set("id", talentFileId);
        //生效档案对应的历史档案
        long sourceVId = newTalentFileDO.getLong("sourcevid");
        // The current row now points at the new copy, so later moves close that one in turn.
        newTalentFileDO.set("sourcevid", newHisTalentFileId);
        newTalentFileDO.set("modifier_id", RequestContext.get().getCurrUserId());
        newTalentFileDO.set("modifytime", new Date());

        //更新旧历史档案
        //原档案对应的历史档案
        DynamicObject oldHisTalentFileDO = TALENTFILE_REPOSITORY.loadSingle(sourceVId);
        long oldHisTalentFileId = oldHisTalentFileDO.getLong("id");
        oldHisTalentFileDO.set("datastatus", "2");
        oldHisTalentFileDO.set("modifier_id", RequestContext.get().getCurrUserId());
        oldHisTalentFileDO.set("modifytime", new Date());
        oldHisTalentFileDO.set("bsled", new Date());

        QFilter qFilter = new QFilter("talentfile", "=", oldHisTalentFileId);
        QFilter[] qFilters = {qFilter};
        // Attachment rows of the previous copy are duplicated under the new copy with fresh ids;
        // the originals stay attached to the closed copy.
        DynamicObject[] subDOs = TALENTFILE_ATT_REPOSITORY.loadDynamicObjectArray(qFilters);

        //生成新的历史档案从附表DO
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        Arrays.stream(subDOs).forEach(dynamicObject -> {
            DynamicObject newDOAtt = TALENTFILE_ATT_REPOSITORY.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dynamicObject, newDOAtt);
            newDOAtt.set("id", ORM.create().genLongId("tlmg_talentfileatt"));
            newDOAtt.set("talentfile", newHisTalentFileDO);
            dynamicObjectCollection.add(newDOAtt);
        });

        // Relation rows are matched by boid equal to the current file id, which holds for files
        // created with id equal to boid.
        QFilter boIdFilter = new QFilter("boid", "=", talentFileId);
        DynamicObject[] dynamicObjectArrRel = TALENTFILE_REL_REPOSITORY.query("org", new QFilter[]{boIdFilter});
        // 更新 rel 数据
        if (dynamicObjectArrRel != null && dynamicObjectArrRel.length > 0) {
            Arrays.stream(dynamicObjectArrRel).forEach(dynamicObject -> dynamicObject.set("org", orgId));
        }

        //更新人才档案索引表数据
        DynamicObject[] talentFileIndexDys = TALENTFILE_INDEX_REPOSITORY.query("employeeid,orgid",
                new QFilter[]{new QFilter("employeeid", "=", employeeId), new QFilter("orgid", "=", oldOrgId)});
        if (talentFileIndexDys != null && talentFileIndexDys.length > 0) {
            Arrays.stream(talentFileIndexDys).forEach(p -> p.set("orgid", orgId));
        }

        // All writes share one transaction; a failure is logged, rolled back and rethrown, so
        // callers learn that the move failed.
        TXHandle txhandle = TX.required();
        try {
            TALENTFILE_REPOSITORY.updateDataOne(newTalentFileDO);
            TALENTFILE_REPOSITORY.updateDataOne(oldHisTalentFileDO);
            TALENTFILE_REPOSITORY.saveOne(newHisTalentFileDO);

            TALENTFILE_ATT_REPOSITORY.save(dynamicObjectCollection);

            // 更新 rel 数据
            TALENTFILE_REL_REPOSITORY.save(dynamicObjectArrRel);

            // 更新档案索引表数据
            TALENTFILE_INDEX_REPOSITORY.save(talentFileIndexDys);

        } catch (Exception exc) {
            logger.error(exc);
            txhandle.markRollback();
            throw exc;
        } finally {
            txhandle.close();
        }
    }

    /**
     * Thin pass-through queries on tlmg_talentfile; they add no filters of their own.
     */
    public DynamicObject queryOriginalOneById(String selectProperties, long id) {
        return TALENTFILE_REPOSITORY.queryOriginalOne(selectProperties, id);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] qFilters) {
        return TALENTFILE_REPOSITORY.query(selectProperties, qFilters);
    }


    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] qFilters) {
        return TALENTFILE_REPOSITORY.queryOriginalArray(selectProperties, qFilters);
    }

    /**
     * Top and order are passed straight to the helper together with ALGO_KEY.
     */
    public DataSet queryDataSet(String selectProperties, QFilter[] qFilters, String orderBys, int top) {
        return TALENTFILE_REPOSITORY.queryDataSet(ALGO_KEY, selectProperties, qFilters, orderBys, top);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] qFilters) {
        return TALENTFILE_REPOSITORY.loadDynamicObjectArray(qFilters);
    }

    /**
     * Maps admin org id to HR BU id from the external lookup; an empty or null result gives an
     * empty map, and callers treat an absent org as outside every BU.
     */
    public Map<Long, Long> batchGetAdminOrg2BuMap(List<Long> orgIdList) {
        ExternalApplicationService externalService = new ExternalApplicationService();
        Map<Long, Long> map = new HashMap<>(16);
        List<Map<String, Long>> hrBuByBusinessTypeList = externalService.getHrBuByBusinessType(orgIdList);
        if (CollectionUtils.isEmpty(hrBuByBusinessTypeList)) {
            return map;
        }
        // A repeated adminOrgId keeps the last hrBuId seen, since HashMap.put overwrites.
        hrBuByBusinessTypeList.forEach(resultMap ->
                map.put(resultMap.get("adminOrgId"), resultMap.get("hrBuId")));

        return map;
    }

    /**
     * Same query as queryOriginalArray, kept as a separate name.
     */
    public DynamicObject[] onlyQueryFieldsByFilter(String selectFields, QFilter[] filters) {
        return TALENTFILE_REPOSITORY.queryOriginalArray(selectFields, filters);
    }

    /**
     * 当员工岗位发生变化后,触发该接口,更新该员工在有效档案中的信息
     */
    public void updateEmpJob(Object employee, DynamicObject empJobDy) {
        // Only active files of the employee are updated; invalid files keep their old job level
        // and grade.
        QFilter qFilterId = new QFilter("employee", "=", employee);
        QFilter qFilterStatus = new QFilter("datastatus", "=", "1");
        QFilter[] qFilters = {qFilterId, qFilterStatus};
        // 查询该员工在有效档案中的数据
        DynamicObject[] fileDys = TALENTFILE_REPOSITORY.query("id,datastatus,modifier,modifytime,joblevel,jobgrade,employee,org,job", qFilters);
        Arrays.stream(fileDys).forEach(talentFile -> {
            talentFile.set("modifier", RequestContext.get().getCurrUserId());
            talentFile.set("modifytime", new Date());
            // Only joblevel and jobgrade are copied, although job and org are also loaded.
            talentFile.set("joblevel", empJobDy.get("joblevel"));
            talentFile.set("jobgrade", empJobDy.get("jobgrade"));
        });
        // 更新档案数据
        TALENTFILE_REPOSITORY.updateDatas(fileDys);
    }


    /**
     * Clears the revocable flag on invalid files of the given employees so their invalidation can
     * no longer be undone.
     */
    public void refreshRevokeFlag(Set<Long> successEmpIdSet) {
        QFilter qFilterId = new QFilter("employee", "in", successEmpIdSet);
        QFilter qFilterStatus = new QFilter("datastatus", "=", "2");
        QFilter qFilterFlag = new QFilter("canrevokeinvalid", "=", Boolean.TRUE);
        QFilter[] qFilters = {qFilterId, qFilterStatus, qFilterFlag};
        // 查询员工已失效且可撤销失效的档案
        DynamicObject[] fileDys = TALENTFILE_REPOSITORY.query("id,datastatus,modifier,modifytime,employee," +
                "canrevokeinvalid", qFilters);
        Arrays.stream(fileDys).forEach(talentFile -> {
            talentFile.set("modifier", RequestContext.get().getCurrUserId());
            talentFile.set("modifytime", new Date());
            talentFile.set("canrevokeinvalid", Boolean.FALSE);
        });
        // 更新档案数据
        TALENTFILE_REPOSITORY.updateDatas(fileDys);
    }

    /**
     * Scheduled variant over all employees: invalid revocable files whose brled is far enough
     * before currDate lose the revocable flag, stamped with the given user and time.
     */
    public void refreshRevokeFlagByTask(Date currDate, long currUserId) {
        QFilter qFilterStatus = new QFilter("datastatus", "=", "2");
        QFilter qFilterFlag = new QFilter("canrevokeinvalid", "=", Boolean.TRUE);
        QFilter[] qFilters = {qFilterStatus, qFilterFlag};
        // 查询已失效且可撤销失效的档案
        DynamicObject[] files = TALENTFILE_REPOSITORY.query("id,datastatus,modifier,modifytime,employee," +
                "canrevokeinvalid,brled", qFilters);

        // 判断时间规则是否对应
        List<DynamicObject> fileDys = Arrays.stream(files)
                .filter(dy -> {
                    Date brled = dy.getDate("brled");
                    // brled is the date the file was invalidated, so a file invalidated very
                    // recently keeps its flag until a later run.
                    return HRDateTimeUtils.dateDiff(brled, currDate) > LONG_OVERTIME;
                }).collect(Collectors.toList());


        fileDys.forEach(talentFile -> {
            talentFile.set("modifier", currUserId);
            talentFile.set("modifytime", currDate);
            talentFile.set("canrevokeinvalid", Boolean.FALSE);
        });

        // Only the update runs inside the transaction; a failure is logged with a fixed prefix and
        // rolled back.
        TXHandle txhandle = TX.required();
        try {
            // 更新档案数据
            TALENTFILE_REPOSITORY.updateDatas(fileDys.toArray(new DynamicObject[0]));

        } catch (Exception exc) {
            String err = "RefreshRevokeFlagTask##execute" + exc;
            logger.error(err);
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }
    }


    /**
     * Reverses a revocable invalidation: invalid, still revocable files of the employee become
     * active again, and the matching relation rows and index rows are restored.
     */
    public void updateRevokeTalentFile(long employeeId, long personId) {
        QFilter qFilterId = new QFilter("employee", "=", employeeId);
        QFilter qFilterStatus = new QFilter("datastatus", "=", "2");
        QFilter qFilterFlag = new QFilter("canrevokeinvalid", "=", Boolean.TRUE);
        QFilter[] qFilters = {qFilterId, qFilterStatus, qFilterFlag};
        // 查询该员工已失效且可撤销失效的档案
        DynamicObject[] fileDys = TALENTFILE_REPOSITORY.query("id,boid,datastatus,modifier,modifytime,employee,org," +
                "iscurrentversion,canrevokeinvalid,brled,bsled", qFilters);
        Arrays.stream(fileDys).forEach(talentFile -> {
            talentFile.set("modifier", RequestContext.get().getCurrUserId());
            talentFile.set("modifytime", new Date());
            talentFile.set("canrevokeinvalid", Boolean.FALSE);
            // Status becomes active for every such file even if the date parse below fails; in
            // that case bsled and brled keep their earlier values.
            talentFile.set("datastatus", "1");

            try {
                // The end date is parsed from a fixed literal per file; bsled takes it and brled
                // is cleared, matching the active state set by generateOrUpdateTalentFileDy.
                Date defaultEndDate = HRDateTimeUtils.parseDate("2199-12-31", "yyyy-MM-dd");
                talentFile.set("bsled", defaultEndDate);
                talentFile.set("brled", null);
            } catch (ParseException exception) {
                logger.error("updateRevokeTalentFile Failed-to-parse-date-in-incorrect-format");
            }
        });

        // boids are de-duplicated because a file's current row and copy share one boid.
        List<Long> talentFileBoids = Arrays.stream(fileDys).map(p -> p.getLong("boid")).distinct().collect(Collectors.toList());
        // 更新档案关系表关系失效日期
        DynamicObject[] talentFileRelDys = TALENTFILE_REL_REPOSITORY.query("status,bsled,employee,boid,bsled",
                new QFilter[]{new QFilter("boid", "in", talentFileBoids),
                        new QFilter("bsled", "!=", null),
                        new QFilter("employee", "=", employeeId),
                        new QFilter("status", "=", "0")
                });
        // Relation rows are restored only from those that share the latest bsled, i.e. the rows
        // closed together in the last invalidation; e.g. rows closed at T1 and at a later T2 leave
        // only the T2 rows reactivated.
        List<DynamicObject> updateRelDyList = new ArrayList<>(10);
        if (talentFileRelDys != null && talentFileRelDys.length > 0) {
            Optional<Date> maxBsled = Arrays.stream(talentFileRelDys).map(p -> p.getDate("bsled")).max(Date::compareTo);
            updateRelDyList = maxBsled.map(latestBsled -> Arrays.stream(talentFileRelDys).filter(p -> p.getDate("bsled").equals(latestBsled)).collect(Collectors.toList()))
                    .orElseGet(Collections::emptyList);
            updateRelDyList.forEach(p -> {
                p.set("bsled", null);
                p.set("status", "1");
            });
        }

        // Index insert, file update and relation update share one transaction.
        TXHandle txhandle = TX.required();
        try {
            //构建档案索引表数据并保存到数据库
            // Index rows are built only from rows whose iscurrentversion reads true, so
            // non-current copies add nothing.
            List<Map<String, Long>> talentFileIndexList = buildTalentFileIndexDataParam(new ArrayList<>(Arrays.asList(fileDys)));
            insertTalentFileIndexData(talentFileIndexList);
            //更新档案数据
            TALENTFILE_REPOSITORY.updateDatas(fileDys);
            // Skipped when no relation row matched, leaving the files active with their relation
            // rows unchanged.
            if (updateRelDyList.size() > 0) {
                TALENTFILE_REL_REPOSITORY.updateDatas(updateRelDyList.toArray(new DynamicObject[0]));
            }
        } catch (Exception exc) {
            String err = "updateRevokeTalentFile##execute fail" + exc;
            logger.error(err);
            // On failure the licence held for personId is released in addition to rolling back,
            // and the failure is rethrown to the caller.
            txhandle.markRollback();
            //释放该人员占用的许可
            TDCSCertCommonHelper.releaseCertByPersonId("250E313JJAPH", "tlmg_talentfile",
                    Collections.singletonList(personId));
            throw exc;
        } finally {
            txhandle.close();
        }
    }


    /**
     * 根据employee更新档案信息
     */
    public boolean updateTalentFileByParams(long employeeId, HashMap<String, Object> paramsMap) {
        // An empty map returns false without querying; any other map returns true even when the
        // employee has no active file.
        if (paramsMap.isEmpty()) {
            return false;
        }
        //根据参数动态查询查询档案字段
        String selectProperties = paramsMap.keySet().stream().collect(Collectors.joining(","));
        QFilter qFilterId = new QFilter("employee", "=", employeeId);
        QFilter qFilterStatus = new QFilter("datastatus", "=", "1");
        QFilter[] qFilters = {qFilterId, qFilterStatus};
        DynamicObject[] talentFiles = TALENTFILE_REPOSITORY.query(selectProperties, qFilters);
        //设置档案数据
        Arrays.stream(talentFiles).forEach(talentFile -> paramsMap.entrySet().forEach(param ->
                talentFile.set(param.getKey(), param.getValue())));
        TALENTFILE_REPOSITORY.updateDatas(talentFiles);

        return true;
    }

    /**
     * 查询有效档案boId
     *
     * @param boIds
     * @return
     */
    public DynamicObject[] queryTalentFileByBoId(List<Long> boIds) {
        // Loads full objects of active files for the given boids; current rows and copies are both
        // returned if both are active.
        return TALENTFILE_REPOSITORY.loadDynamicObjectArray(new QFilter[]{
                new QFilter("datastatus", "=", "1"),
                new QFilter("boid", "in", boIds)});
    }

    /**
     * 根据员工、组织查询TalentFileRel
     *
     * @param employeeIds
     * @param buIds
     * @return
     */
    public DynamicObject[] queryTalentFileRelByEmployeeAndBuId(List<Long> employeeIds, List<Long> buIds) {
        // Two steps: find boids of active relation rows for these employees in these BUs, then
        // load every active relation row sharing those boids, which can include rows of other
        // employment records of the same file.
        DynamicObject[] relDys = TALENTFILE_REL_REPOSITORY.query("boid", new QFilter[]{
                new QFilter("employee", "in", employeeIds),
                new QFilter("org", "in", buIds),
                new QFilter("status", "=", "1")});
        List<Long> boIdList = Arrays.stream(relDys).map(p -> p.getLong("boid")).collect(Collectors.toList());
        relDys = queryTalentFileRelByBoId(boIdList);

        return relDys;
    }

    public DynamicObject[] queryTalentFileRel(Long employeeId, Long buId) {
        // No status filter here, so inactive relation rows are returned too.
        return TALENTFILE_REL_REPOSITORY.query("boid", new QFilter[]{
                new QFilter("employee", "=", employeeId),
                new QFilter("org", "=", buId)});
    }

    /**
     * 根据员工id查询有效TalentFileRel的boId，再按去重后的boId查询所有有效的TalentFileRel
     *
     * @param employeeIds
     * @return
     */
    public DynamicObject[] queryTalentFileRelByEmployee(List<Long> employeeIds) {
        // Same two-step lookup as above without a BU filter; boids are de-duplicated before the
        // second query.
        DynamicObject[] relDys = TALENTFILE_REL_REPOSITORY.query("boid", new QFilter[]{
                new QFilter("employee", "in", employeeIds),
                new QFilter("status", "=", "1")});
        List<Long> boIdList = Arrays.stream(relDys).map(p -> p.getLong("boid")).distinct().collect(Collectors.toList());
        relDys = queryTalentFileRelByBoId(boIdList);
        List<Long> relIds = Arrays.stream(relDys).map(p -> p.getLong("id")).collect(Collectors.toList());
        logger.info("queryTalentFileRelByEmpPosOrgRelId###relIds:{}", relIds);

        return relDys;
    }

    /**
     * Loads full active relation rows for the given boids.
     */
    public DynamicObject[] queryTalentFileRelByBoId(List<Long> boIdList) {
        return TALENTFILE_REL_REPOSITORY.loadDynamicObjectArray(new QFilter[]{
                new QFilter("boid", "in", boIdList),
                new QFilter("status", "=", "1")});
    }

    /**
     * Copies a file into a non-current row with the given id; sourcevid is 0 because only the
     * current row points at a copy.
     */
    public DynamicObject buildHistoryTalentFileDy(DynamicObject talentFile, long id) {
        DynamicObject hisTalentFile = new DynamicObject(talentFile.getDynamicObjectType(), id);
        //拷贝
        DynamicObjectUtils.copy(talentFile, hisTalentFile);
        //设置ID和SOURCEVID
        hisTalentFile.set("id", id);
        hisTalentFile.set("sourcevid", 0L);
        //设置关联字段
        hisTalentFile.set("iscurrentversion", "0");
        hisTalentFile.set("createtime", new Date());
        hisTalentFile.set("creator_id", RequestContext.get().getCurrUserId());

        return hisTalentFile;
    }

    /**
     * With a null talentFileDy the row carries only the employment record id, status and audit
     * fields, and boid, employee and org stay empty.
     */
    public DynamicObject buildTalentFileRelDy(DynamicObject talentFileDy, long empPosId) {
        DynamicObject talentFileRelDy = TALENTFILE_REL_REPOSITORY.generateEmptyDynamicObject();
        talentFileRelDy.set("empposrel", empPosId);
        if (!Objects.isNull(talentFileDy)) {
            talentFileRelDy.set("boid", talentFileDy.get("boid"));
            talentFileRelDy.set("employee", talentFileDy.get("employee"));
            talentFileRelDy.set("org", talentFileDy.get("org_id"));
        }
        talentFileRelDy.set("status", "1");
        talentFileRelDy.set("bsed", new Date());
        talentFileRelDy.set("creator_id", RequestContext.get().getCurrUserId());
        talentFileRelDy.set("createtime", new Date());
        return talentFileRelDy;
    }

    /**
     * Closes the relation row in place and returns the same object; nothing is saved here.
     */
    public DynamicObject invalidTalentFileRel(DynamicObject talentFileRelDy) {
        talentFileRelDy.set("status", "0");
        talentFileRelDy.set("bsled", new Date());
        talentFileRelDy.set("modifier_id", RequestContext.get().getCurrUserId());
        talentFileRelDy.set("modifytime", new Date());
        return talentFileRelDy;

    }

    /**
     * With an empty talentFile a new current row is built whose id equals its boid, with a
     * separate sourcevid id for its copy; an existing row is updated in place and returned.
     */
    public DynamicObject generateOrUpdateTalentFileDy(
            DynamicObject talentFile, DynamicObject expDy, Map<String, Object> empEnMap,
            DynamicObject empJobDy, long buId, String type) {
        Date currentTime = new Date();
        //如果没有生效档案  要新增
        if (HRObjectUtils.isEmpty(talentFile)) {
            talentFile = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();
            long boId = ORM.create().genLongId("tlmg_talentfile");
            long sourceVId = ORM.create().genLongId("tlmg_talentfile");
            talentFile.set("id", boId);
            talentFile.set("boid", boId);
            talentFile.set("sourcevid", sourceVId);
            talentFile.set("creator_id", RequestContext.get().getCurrUserId());
            talentFile.set("createtime", currentTime);
            talentFile.set("canrevokeinvalid", "0");
            talentFile.set("iscurrentversion", "1");
            talentFile.set("empgroup", TalentFileEntityService.DEFAULT_EMP_GROUP_ID);
        }
        //设置新的组织
        talentFile.set("org_id", buId);
        // Each group of fields is copied only when its source is non-null, so a null employment
        // record, map or job record leaves those fields untouched.
        if (!Objects.isNull(expDy)) {
            talentFile.set("affiliateadminorg", expDy.get("adminorg"));
            talentFile.set("empposrel_id", expDy.getLong("id"));
            talentFile.set("employee", expDy.get("employee"));
            talentFile.set("person", expDy.get("person"));
            talentFile.set("name", expDy.get("person.name"));
            talentFile.set("number", expDy.get("person.number"));
            talentFile.set("adminorg", expDy.get("adminorg"));
            talentFile.set("company", expDy.get("company"));
            talentFile.set("position", expDy.get("position"));
            talentFile.set("job", expDy.get("job"));
            talentFile.set("stdposition", expDy.get("stdposition"));
            talentFile.set("isprimary", expDy.get("isprimary"));
            talentFile.set("apositiontype", expDy.get("apositiontype"));
        }

        if (!Objects.isNull(empEnMap)) {
            talentFile.set("laborreltype", empEnMap.get("laborreltype_id"));
            talentFile.set("laborrelstatus", empEnMap.get("laborrelstatus_id"));
        }

        if (!Objects.isNull(empJobDy)) {
            talentFile.set("joblevel_id", empJobDy.get("joblevel"));
            talentFile.set("jobgrade_id", empJobDy.get("jobgrade"));
        }

        // type "1" activates with start dates now and a fixed end date, "2" invalidates with both
        // end dates now; any other type leaves status and dates unchanged.
        if ("1".equals(type)) {
            talentFile.set("datastatus", "1");
            talentFile.set("bsed", currentTime);
            talentFile.set("bred", currentTime);
            Date defaultEndDate = CommonUtil.getDate("2199-12-31", "yyyy-MM-dd");
            talentFile.set("bsled", defaultEndDate);
            talentFile.set("brled", null);
        }
        //失效
        if ("2".equals(type)) {
            talentFile.set("datastatus", "2");
            talentFile.set("bsled", currentTime);
            talentFile.set("brled", currentTime);
        }
        talentFile.set("modifier_id", RequestContext.get().getCurrUserId());
        talentFile.set("modifytime", currentTime);
        return talentFile;
    }

    /**
     * 保存人才档案
     */
    public boolean saveTalentFile(List<DynamicObject> talentFileList, List<DynamicObject> talentFileRelList) {
        // Files and relation rows are saved in one transaction; false means the transaction was
        // rolled back and the error logged.
        boolean result = true;

        TXHandle txhandle = TX.required();

        try {
            //保存主表档案数据
            TALENTFILE_REPOSITORY.save(talentFileList.toArray(new DynamicObject[0]));
            TALENTFILE_REL_REPOSITORY.save(talentFileRelList.toArray(new DynamicObject[0]));
        } catch (Exception exc) {
            logger.error("saveTalentFile###error:", exc);
            txhandle.markRollback();
            result = false;
        } finally {
            txhandle.close();
        }
        return result;
    }

    /**
     * 刷新人才档案关系为失效
     *
     * @param employeeIdSet
     */
    public void expireTalentFileRel(Set<Long> employeeIdSet) {
        // Closes every active relation row of the given employees through invalidTalentFileRel and
        // writes them in one update.
        DynamicObject[] relDys = TALENTFILE_REL_REPOSITORY.loadDynamicObjectArray(new QFilter[]{
                new QFilter("employee", "in", employeeIdSet),
                new QFilter("status", "=", "1")});
        List<DynamicObject> invalidList = new ArrayList<>(16);
        Arrays.stream(relDys).forEach(relDy -> invalidList.add(invalidTalentFileRel(relDy)));
        TALENTFILE_REL_REPOSITORY.updateDatas(invalidList.toArray(new DynamicObject[0]));

    }

    /**
     * 刷新历史数据 补偿 当前生效 且 在职 的档案关系数据
     */
    public void upgradeTalentFileRelData() {
        // Backfill: for active current files that have no relation row yet, creates rows linking
        // them to the employee's active current employment records in the same BU.
        HRApplicationService hrService = new HRApplicationService();
        //查询已有档案关系数据的boId
        DynamicObject[] relBoIdDyArr = TALENTFILE_REL_REPOSITORY.query("boid", new QFilter[]{});
        // Every boid that already has any relation row, active or not, is excluded from the file
        // query below.
        List<Long> boIdList = Arrays.stream(relBoIdDyArr).map(p -> p.getLong("boid")).distinct().collect(Collectors.toList());
        DynamicObject[] talentFiles = this.query("boid,employee,org,adminorg", new QFilter[]{new QFilter(
                        "iscurrentversion", "=", "1"),
                new QFilter("datastatus", "=", "1"), new QFilter("boid",
                "not in", boIdList)
        });

        if (talentFiles.length == 0) {
            return;
        }
        // Files without employee or org cannot be matched and are dropped.
        List<DynamicObject> talentFileList = Arrays.stream(talentFiles).filter(p -> p.get("employee") != null
                && p.get("org") != null
        ).collect(Collectors.toList());

        List<Long> employeeIds = talentFileList.stream().map(p -> p.getLong("employee.id")).distinct().collect(Collectors.toList());
        // Files are grouped by BU so each admin org's BU can look up its files directly.
        Map<Long, List<DynamicObject>> org2TalentFileMap = talentFileList.stream()
                .collect(Collectors.groupingBy(p -> p.getLong("org.id")));

        DynamicObject[] empPosArr = hrService.empPosOrgRelQueryOriginByFilter("id,employee,adminorg",
                new QFilter[]{new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("businessstatus", "=", "1"), new QFilter("employee", "in", employeeIds)}, null);

        List<DynamicObject> empPosList = Arrays.stream(empPosArr).filter(p -> p.get("adminorg")
                != null && p.get("employee") != null
        ).collect(Collectors.toList());
        // Employment records are grouped by admin org; records without admin org or employee are
        // dropped first.
        Map<Long, List<DynamicObject>> org2ExpDyMap = empPosList.stream()
                .collect(Collectors.groupingBy(p -> p.getLong("adminorg")));
        Set<Long> adminOrgSets = org2ExpDyMap.keySet();
        //批量获取组织与BU
        Map<Long, Long> org2BuMap = batchGetAdminOrg2BuMap(new ArrayList<>(adminOrgSets));

        //查询当前生效的数据
        DynamicObject[] curRelDys = TALENTFILE_REL_REPOSITORY.query("empposrel", new QFilter[]{new QFilter("status", "=", "1")});
        List<Long> isExistExpIds = Arrays.stream(curRelDys).map(p -> p.getLong("empposrel.id")).collect(Collectors.toList());

        List<DynamicObject> relDyList = Lists.newArrayList();
        for (Map.Entry<Long, List<DynamicObject>> orgEntry : org2ExpDyMap.entrySet()) {
            Long adminOrgId = orgEntry.getKey();
            List<DynamicObject> expDyList = orgEntry.getValue();
            // Admin orgs with no BU mapping give 0 and are skipped.
            Long buId = org2BuMap.getOrDefault(adminOrgId, 0L);
            if (buId == 0) {
                continue;
            }
            List<DynamicObject> fileList = org2TalentFileMap.get(buId);
            if (CollectionUtils.isEmpty(fileList)) {
                continue;
            }
            Map<Long, List<DynamicObject>> emp2ExpMap = expDyList.stream().collect(Collectors.groupingBy(p -> p.getLong("employee")));
            for (Map.Entry<Long, List<DynamicObject>> empEntry : emp2ExpMap.entrySet()) {
                Long employeeId = empEntry.getKey();
                List<DynamicObject> expList = empEntry.getValue();
                // Only the first matching file of the employee in that BU receives the new rows.
                List<DynamicObject> fileDys = fileList.stream().filter(p -> p.getLong("employee.id") == employeeId)
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(fileDys)) {
                    DynamicObject talentFile = fileDys.get(0);
                    expList.forEach(exp -> {
                        long expId = exp.getLong("id");
                        if (!isExistExpIds.contains(expId)) {
                            relDyList.add(this.buildTalentFileRelDy(talentFile, expId));
                        }
                    });
                }
            }

        }
        logger.info("upgradeTalentFileRelData###relDyList:{}", relDyList);
        if (!CollectionUtils.isEmpty(relDyList)) {
            // The rows are new, so they are saved (inserted), not updated.
            TALENTFILE_REL_REPOSITORY.save(relDyList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 根据数据库的当前生效档案构建BU下所有员工的倒排
     *
     * @return
     */
    public Map<Long, Set<Long>> getTalentFileBuEmpMap(List<Long> employeeIdList) {

        // Builds BU id to set of employee ids from active current files; files missing org or
        // employee are left out.
        DynamicObject[] talentFileArr = TALENTFILE_REPOSITORY.query("org,employee", new QFilter[]{new QFilter("iscurrentversion", "=", "1"),
                new QFilter("datastatus", "=", "1"),
                new QFilter("employee", "in", employeeIdList)});
        //按bu分组，求所有员工的倒排
        return Arrays.stream(talentFileArr).filter(p -> p.get("org") != null && p.get("employee") != null).collect(Collectors.groupingBy(p -> p.getLong("org.id")
                , Collectors.mapping(p -> p.getLong("employee.id"), Collectors.toSet())));
    }

    /**
     * 根据员工ID的变化而改变的有效状态的档案
     *
     * @param talentFileList
     * @return
     */
    public List<DynamicObject> invalidTalentFile(List<DynamicObject> talentFileList) {
        // Marks the given files invalid in memory with one shared timestamp and returns the same
        // list; callers must save it.
        Date currentTime = new Date();
        talentFileList.forEach(talentFile -> {
            talentFile.set("datastatus", "2");
            talentFile.set("bsled", currentTime);
            talentFile.set("modifier_id", RequestContext.get().getCurrUserId());
            talentFile.set("modifytime", currentTime);
        });
        return talentFileList;
    }

    /**
     * 通过员工ID查询人才档案信息
     *
     * @param employeeIds
     * @return
     */
    public DynamicObject[] queryTalentFileByEmployeeId(List<Long> employeeIds) {
        // Returns only active current rows of the given employees.
        return this.query("org,employee,canrevokeinvalid",
                new QFilter[]{
                        new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("datastatus", "=", "1"),
                        new QFilter("employee", "in", employeeIds)
                });
    }

    /**
     * 通过员工ID更新人才档案是否可撤销标识。
     *
     * @param employeeIds
     */
    public void updateCanRevokeInvalidField(List<Long> employeeIds) {
        // Clears the revocable flag for these employees whatever the file status, and saves with
        // save rather than updateDatas.
        DynamicObject[] talentFileArr = this.query("id,employee,canrevokeinvalid",
                new QFilter[]{
                        new QFilter("canrevokeinvalid", "=", Boolean.TRUE),
                        new QFilter("employee", "in", employeeIds)
                });

        Arrays.stream(talentFileArr).forEach(talentFile -> {
            talentFile.set("canrevokeinvalid", Boolean.FALSE);
        });
        TALENTFILE_REPOSITORY.save(talentFileArr);
    }


    /**
     * 构建人才档案索引表数据参数
     *
     * @param talentFileList 入离调档案数据包
     */
    public List<Map<String, Long>> buildTalentFileIndexDataParam(List<DynamicObject> talentFileList) {
        //构建人才档案索引表数据参数集合
        List<Map<String, Long>> talentFileIndexList = new ArrayList<>(10);
        for (DynamicObject talentFile : talentFileList) {
            // Only rows whose iscurrentversion reads true produce an index entry, one map per
            // file, with duplicates kept.
            if (talentFile.getBoolean("iscurrentversion")) {
                long employeeId = talentFile.getLong("employee_id");
                long orgId = talentFile.getLong("org_id");
                Map<String, Long> map = new HashMap<>(2);
                map.put("employeeId", employeeId);
                map.put("orgId", orgId);
                talentFileIndexList.add(map);
            }
        }
        return talentFileIndexList;
    }

    /**
     * 增量维护人才档案索引表新增数据处理
     *
     * @param paramList 人才档案索引数据参数集合
     */
    public void insertTalentFileIndexData(List<Map<String, Long>> paramList) {
        // An empty or null list is a no-op; otherwise one index row is added per map without
        // checking for existing rows.
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }
        logger.info("insertTalentFileIndexData paramList:{}",
                SerializationUtils.toJsonString(paramList));
        List<DynamicObject> addDyList = new ArrayList<>(10);
        for (Map<String, Long> map : paramList) {
            DynamicObject talentFileIndexDy = TALENTFILE_INDEX_REPOSITORY.generateEmptyDynamicObject();
            talentFileIndexDy.set("employeeid", map.get("employeeId"));
            talentFileIndexDy.set("orgid", map.get("orgId"));
            addDyList.add(talentFileIndexDy);
        }
        TALENTFILE_INDEX_REPOSITORY.save(addDyList.toArray(new DynamicObject[0]));
    }

    /**
     * 增量维护人才档案索引表删除数据处理
     *
     * @param paramList 人才档案索引数据参数集合
     */
    public void deleteTalentFileIndexData(List<Map<String, Long>> paramList) {
        // Deletes index rows by exact (employee, org) pairs, in batches of 500 ORed conditions;
        // e.g. 1200 pairs give three deletes of 500, 500 and 200 pairs.
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }
        logger.info("deleteTalentFileIndexData paramList:{}", SerializationUtils.toJsonString(paramList));
        // 分批删除，控制单次过滤条件的数量
        List<List<Map<String, Long>>> partition = Lists.partition(paramList, 500);
        partition.forEach(batch -> {
            List<String> list = new ArrayList<>(10);
            for (Map<String, Long> map : batch) {
                // %d formats the Long values; each pair becomes a bracketed AND so the OR join
                // below matches whole pairs only.
                String qFilterStr = String.format("(employeeid = %d and orgid = %d)",
                        map.get("employeeId"), map.get("orgId"));
                list.add(qFilterStr);
            }
            String filter = list.stream().collect(Collectors.joining(" or "));
            TALENTFILE_INDEX_REPOSITORY.deleteByFilter(
                    new QFilter[]{QFilter.of(filter)});
        });
    }

    /**
     * 删除人才档案索引表数据处理
     *
     * @param employeeIds 员工id
     */
    public void deleteTalentFileIndexDataByEmployeeIds(List<Long> employeeIds) {
        // Deletes every index row of the employees whatever the org, 1000 ids per delete.
        if (CollectionUtils.isEmpty(employeeIds)) {
            return;
        }
        logger.info("deleteTalentFileIndexData employeeId:{}", SerializationUtils.toJsonString(employeeIds));
        List<List<Long>> partition = Lists.partition(employeeIds, 1000);
        if (!CollectionUtils.isEmpty(partition)) {
            partition.forEach(employeeIdList -> {
                TALENTFILE_INDEX_REPOSITORY.deleteByFilter(
                        new QFilter[]{new QFilter("employeeid", "in", employeeIdList)});
            });
        }
    }

    /**
     * 全量重建人才档案索引表数据
     */
    public void upgradeTalentFileIndexData() {
        // 全量删除
        TALENTFILE_INDEX_REPOSITORY.deleteByFilter(new QFilter[]{new QFilter("id", "!=", 0L)});
        // 查询人才档案索引表参数集合
        DynamicObject[] talentFileDys = TALENTFILE_REPOSITORY.query("employee_id,org_id", new QFilter[]{
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("datastatus", "=", "1")});

        List<Map<String, Long>> paramList = new ArrayList<>(10);
        for (DynamicObject talentFileDy : talentFileDys) {
            long employeeId = talentFileDy.getLong("employee_id");
            long orgId = talentFileDy.getLong("org_id");
            Map<String, Long> map = new HashMap<>(2);
            map.put("employeeId", employeeId);
            map.put("orgId", orgId);
            paramList.add(map);
        }
        // 全量保存
        insertTalentFileIndexData(paramList);
    }
}
