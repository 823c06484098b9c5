/*
 * Builds talent-file records for the main table, the auxiliary table (tlmg_talentfileatt) and the
 * relation table from a position experience held in instance fields, keeps versions of them, and
 * writes them to the database. In the single-employee path, updateTalentFile, handleSameBuPartTime
 * and handleOtherBuPartTime fill talentFileColl and talentFileAttColl in memory, and
 * saveTalentFile then saves both in one transaction. In the bulk path, producer threads call the
 * *2BlockingQueue builders and copyTalentFileDyMultiThread to put rows on shared queues.
 * saveTalentFileFromBlockingQueue drains those queues in batches on a pool thread while a second
 * task watches for stalls. The two sides coordinate only through application-cache flags whose
 * keys end with a thread id. A constructor or setter must supply expDy, buId and the related
 * fields before any build method runs.
 */
package kd.tdc.tlmg.bussiness.domain.file.entityservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileDomainService;

/**
 * Each instance carries its own working collections and experience context, while the
 * repositories, the cache and the executor are static and shared by every instance and thread.
 */
public class TalentFileEntityService {
    private static final Log LOG = LogFactory.getLog(TalentFileEntityService.class);
    private static final HRBaseServiceHelper TALENTFILE_ATT_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfileatt");
    private static final HRBaseServiceHelper TALENTFILE_REL_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfile_rel");

    private static final HRBaseServiceHelper TALENTFILE_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfile");
    /**
     * Cache shared across threads and instances; every key used here is suffixed with a threadId,
     * so separate bulk runs keep separate flags, timestamps and employee sets.
     */
    private static final HRAppCacheImpl IHR_APPCACHE = (HRAppCacheImpl) HRAppCache.get("tlmg");
    //入库线程池
    private static final ExecutorService executorService = ThreadPools.newCachedExecutorService("InitTalentFileExecutorServiceInsert",
            10, 10);

    /**
     * Written as the employee group of every file built while isChange is true, and of every new
     * file made by TalentFileDomainService.generateOrUpdateTalentFileDy.
     */
    public static final Long DEFAULT_EMP_GROUP_ID = 1050L;

    /**
     * Read only by addFailExistFileEmpIdSet, to find employees who already have an index row in a
     * given org.
     */
    private static final HRBaseServiceHelper TALENTFILE_INDEX_REPOSITORY = new HRBaseServiceHelper("tdcs_talentfileindex");
    /**
     * 任职经历
     */
    private DynamicObject expDy;
    /**
     * 雇员任职经历
     */
    private DynamicObject empEnDy;

    /**
     * Labour-relation values for the queue builder, read under the keys laborreltype_id and
     * laborrelstatus_id; the collection builder reads empEnDy instead.
     */
    private Map<String, Object> empEnMap;
    /**
     * 职级业务实体信息
     */
    private DynamicObject empJobDy;

    public void setEmpEnDy(DynamicObject empEnDy) {
        this.empEnDy = empEnDy;
    }

    /**
     * Taken once when the instance is created, so every record built or invalidated by one
     * instance gets the same bsed, bred, createtime and modifytime value.
     */
    private final Date currentTime = new Date();
    /**
     * Read from the request context at construction, so the instance must be created on a thread
     * that already has a request context.
     */
    private final long currUserId = RequestContext.get().getCurrUserId();
    /**
     * 任职经历业务组织
     */
    private long buId;
    /**
     * 人才档案副表
     */
    private DynamicObjectCollection talentFileAttColl = new DynamicObjectCollection();
    /**
     * 人才档案主表
     */
    private DynamicObjectCollection talentFileColl = new DynamicObjectCollection();
    /**
     * 是否更新人才档案的业务组织、所属行政组织、员工分组信息
     */
    private boolean isChange = true;
    /**
     * 预先生成的人才档案主键集合
     */
    private List<Long> ids;

    public TalentFileEntityService() {
    }

    /**
     * Supplies the context for the collection path; empEnMap stays null here, so the queue builder
     * would skip the labour-relation fields.
     */
    public TalentFileEntityService(DynamicObject expDy, DynamicObject empEnDy, DynamicObject empJobDy, long buId) {
        this.expDy = expDy;
        this.empEnDy = empEnDy;
        this.empJobDy = empJobDy;
        this.buId = buId;
    }

    /**
     * 更新同业务组织人才档案（兼职时）
     *
     * @param talentFiles 更新人才档案
     */
    public void handleSameBuPartTime(DynamicObject[] talentFiles, boolean isAdd) {
        // Versions the given files first, then links expDy and the still-effective experiences to
        // the current file through auxiliary rows, all in memory until saveTalentFile.
        HRApplicationService hrService = new HRApplicationService();
        LOG.info("begin-handleSameBuPartTime");
        // 更新人才档案，拷贝一份旧人才档案作为历史版本
        AtomicReference<DynamicObject> talentFileDy = updateTalentFile(talentFiles);
        // Reads the stored current, valid files of the same employee; the versions just prepared
        // in talentFileColl are not saved yet, so this query does not see them.
        DynamicObject[] talentFileArr = TALENTFILE_REPOSITORY.query("id,sourcevid,boid",
                new QFilter[]{new QFilter("employee", "=", empEnDy.getLong("employee.id")),
                        new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("datastatus", "=", "1")});
        Set<Long> boIds = Sets.newHashSet();
        // The last current-version file that updateTalentFile processed; its boid decides which of
        // the employee's files belong to another business object.
        DynamicObject currTalentFile = talentFileDy.get();
        long boId = currTalentFile.getLong("boid");
        Arrays.stream(talentFileArr).forEach(talentFile -> {
            boIds.add(talentFile.getLong("boid"));
            // With isAdd false, no rows are added for the other business objects, but their boids
            // still widen the auxiliary query below.
            if (boId != talentFile.getLong("boid") && isAdd) {
                //如果有其他bo的人才档案，生成副表数据，兼职
                buildTalentFileAttDy(talentFile, expDy);
            }
        });
        if (isAdd) {
            buildTalentFileAttDy(currTalentFile, expDy);
        }
        // Loads every auxiliary row of all the employee's business objects, together with the
        // experience each row points to.
        DynamicObject[] talentFilesAtt = TALENTFILE_ATT_REPOSITORY.query("id,sourcevid,boid,empposrel.id,empposrel.businessstatus,empposrel.depemp,empposrel.cmpemp",
                new QFilter[]{new QFilter("boid", "in", boIds)});
        Set<Long> idSet = Arrays.stream(talentFilesAtt)
                .map(talentFileAtt -> talentFileAtt.getLong("empposrel.id"))
                .collect(Collectors.toSet());
        //有效兼职
        DynamicObject[] dynamicObjects = hrService.empPosOrgRelQueryByFilter("id",
                new QFilter[]{new QFilter("id", "in", idSet),
                        new QFilter("businessstatus", "=", "1")}, null);
        Set<Long> effectExp = Arrays.stream(dynamicObjects)
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toSet());
        // When several auxiliary rows point to the same experience, the merge keeps the first one,
        // so each experience id maps to exactly one object.
        Map<Long, DynamicObject> expDys = Arrays.stream(talentFilesAtt)
                .collect(Collectors.toMap(talentFileAtt -> talentFileAtt.getLong("empposrel.id"),
                        talentFileAtt -> talentFileAtt.getDynamicObject("empposrel"),
                        (v1, v2) -> v1));
        // For example, if the business objects hold rows for experiences 11, 12 and 13 and only 11
        // and 13 are effective, two new auxiliary rows link the current file to 11 and 13.
        effectExp.forEach(expId -> buildTalentFileAttDy(currTalentFile, expDys.get(expId)));
    }

    /**
     * 更新跨业务组织人才档案（兼职时）
     */
    public void handleOtherBuPartTime() {
        // Creates a brand-new file and its history copy from expDy, links expDy to the employee's
        // existing files and to the new one, then copies the effective experiences of the existing
        // files onto the new file.
        LOG.info("begin-handleOtherBuPartTime");
        DynamicObject talentFile = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();
        // Replaces any earlier contents of talentFileColl with a collection typed as
        // tlmg_talentfile; the history copy below is created through this collection's addNew.
        talentFileColl = new DynamicObjectCollection(talentFile.getDynamicObjectType(), "tlmg_talentfile");
        buildTalentFileDy(talentFile);
        // After buildTalentFileDy, a new file has id = boid = A and sourcevid = B; the copy gets
        // id B, boid A, sourcevid 0 and is not current, so the current row points to its history
        // row.
        copyTalentFileDy(talentFile, talentFile.getLong("sourcevid"));
        DynamicObject[] talentFileArr = TALENTFILE_REPOSITORY.query("id,sourcevid,boid",
                new QFilter[]{new QFilter("employee", "=", empEnDy.getLong("employee.id")),
                        new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("datastatus", "=", "1")});
        // Auxiliary rows store a file's sourcevid in their talentfile field (see
        // buildTalentFileAttDy), which is why the later query filters talentfile by these values.
        Set<Long> sourceVid = Sets.newHashSet();
        Arrays.stream(talentFileArr).forEach(talentFileDy -> {
            sourceVid.add(talentFileDy.getLong("sourcevid"));
            // 如果有其他bo的人才档案，生成副表数据，兼职
            buildTalentFileAttDy(talentFileDy, expDy);
        });
        buildTalentFileAttDy(talentFile, expDy);
        DynamicObject[] talentFilesAtt = TALENTFILE_ATT_REPOSITORY.query("id,sourcevid,boid,empposrel.id,empposrel.businessstatus,empposrel.depemp,empposrel.cmpemp",
                new QFilter[]{new QFilter("talentfile", "in", sourceVid)});
        //有效兼职
        Set<DynamicObject> expDys = Arrays.stream(talentFilesAtt)
                .filter(talentFileAtt -> "1".equals(talentFileAtt.getString("empposrel.businessstatus")))
                .map(talentFileAtt -> talentFileAtt.getDynamicObject("empposrel"))
                .collect(Collectors.toSet());
        expDys.forEach(element -> buildTalentFileAttDy(talentFile, element));
    }

    /**
     * 设置更新人才档案信息
     *
     * @param talentFiles 更新人才档案
     * @return DynamicObject 当前岗位最新人才档案
     */
    public AtomicReference<DynamicObject> updateTalentFile(DynamicObject[] talentFiles) {
        // A current file is either rebuilt from expDy or kept as it is, and in both cases it gets
        // a history copy with a fresh id; a non-current file is marked invalid. Every result ends
        // up in talentFileColl. The returned reference holds the last current file seen and holds
        // null when none was current.
        HRApplicationService hrService = new HRApplicationService();
        AtomicReference<DynamicObject> talentFileDy = new AtomicReference<>();
        Arrays.stream(talentFiles).forEach(talentFile -> {
            // 当前版本：按需重建并拷贝一份历史版本；非当前版本：置为失效
            if (talentFile.getBoolean("iscurrentversion")) {
                DynamicObject currExpDy = talentFile.getDynamicObject("empposrel");
                // Reads the stored businessstatus of the experience the file points to now; the
                // copy embedded in the file is not used for this check.
                DynamicObject queryExpDy = hrService.empPosOrgRelQueryOneByQFilter("businessstatus",
                        new QFilter[]{new QFilter("id", "=", currExpDy.getLong("id"))});
                boolean beUpdateIsPrimary = "1".equals(expDy.getString("isprimary"));
                boolean currIsPrimary = "1".equals(currExpDy.getString("isprimary"));
                boolean isNotEffectivePrimary = currIsPrimary && "2".equals(queryExpDy.getString("businessstatus"));
                // The file is kept unchanged only when it holds a primary experience that is not
                // in status "2" and the incoming one is not primary. Example: incoming isprimary
                // "0", current primary in status "1" gives keep; the same with status "2" gives
                // rebuild.
                if ((beUpdateIsPrimary || !currIsPrimary) || isNotEffectivePrimary) {
                    buildTalentFileDy(talentFile);
                } else {
                    // A kept file is still added to the collection, so it is saved along with its
                    // history copy.
                    talentFileColl.add(talentFile);
                }
                // The copy is taken after any rebuild, so the history row has the same field
                // values as the updated current row apart from id, sourcevid, iscurrentversion and
                // the creation fields.
                long id = ORM.create().genLongId("tlmg_talentfile");
                copyTalentFileDy(talentFile, id);
                // Points the current row at the history row just created, the same link that
                // handleOtherBuPartTime sets up for a new file.
                talentFile.set("sourcevid", id);
                talentFileDy.set(talentFile);
            } else {
                // Added to the collection after invalidation so that its new status is saved too.
                invalidFile(talentFile);
                talentFileColl.add(talentFile);
            }
        });
        return talentFileDy;
    }

    /**
     * 构建人才档案
     *
     * @param talentFile 人才档案
     */
    public void buildTalentFileDy(DynamicObject talentFile) {
        // Fills a file from expDy, empEnDy and empJobDy. New objects also get ids and creation
        // fields, existing ones get modification fields, and both are appended to talentFileColl.
        long sourceVId;
        long boId;
        // 设置boId、sourceVId，优先使用预先生成的主键
        if (HRObjectUtils.isEmpty(talentFile)) {
            // Pre-generated ids are used in pairs: with ids [a, b, c, d], boId is a, sourceVId is
            // b, and the list becomes [c, d] for the next call.
            if (!CollectionUtils.isEmpty(ids) && ids.size() >= 2) {
                boId = ids.get(0);
                sourceVId = ids.get(1);
                // Index 1 is removed before index 0 so both removals hit the pair just used; in
                // the reverse order, [a, b, c] would lose c instead of b.
                ids.remove(1);
                ids.remove(0);
            } else {
                // With fewer than two ids left, both keys are generated on demand.
                boId = ORM.create().genLongId("tlmg_talentfile");
                sourceVId = ORM.create().genLongId("tlmg_talentfile");
            }
            // A new file's id equals its boid; the later versions of that business object share
            // the boid and get other ids.
            talentFile.set("id", boId);
            talentFile.set("boid", boId);
            talentFile.set("sourcevid", sourceVId);
            talentFile.set("creator_id", currUserId);
            talentFile.set("createtime", currentTime);
        } else {
            talentFile.set("modifier_id", currUserId);
            talentFile.set("modifytime", currentTime);
        }
        // 若需要更新业务组织、行政组织等信息，则根据任职经历更新
        if (isChange) {
            talentFile.set("affiliateadminorg", expDy.get("adminorg"));
            talentFile.set("empgroup", DEFAULT_EMP_GROUP_ID);
            talentFile.set("org_id", buId);
        }
        // Stores the whole experience object here, while the queue builder stores only its id.
        talentFile.set("empposrel", expDy);
        talentFile.set("isprimary", expDy.get("isprimary"));
        talentFile.set("employee", expDy.get("employee"));
        talentFile.set("person", expDy.get("person.id"));
        talentFile.set("company", expDy.get("company"));
        talentFile.set("adminorg", expDy.get("adminorg"));
        talentFile.set("position", expDy.get("position"));
        talentFile.set("stdposition", expDy.get("stdposition"));
        talentFile.set("job", expDy.get("job"));
        talentFile.set("apositiontype", expDy.get("apositiontype"));
        talentFile.set("name", expDy.get("person.name"));
        talentFile.set("number", expDy.get("person.number"));
        // Every build marks the file as current and valid ("1"), whatever its state was before.
        talentFile.set("iscurrentversion", "1");
        talentFile.set("datastatus", "1");
        // Without empEnDy, the labour-relation fields keep their previous values.
        if (!Objects.isNull(empEnDy)) {
            talentFile.set("laborreltype", empEnDy.get("laborreltype.id"));
            talentFile.set("laborrelstatus", empEnDy.get("laborrelstatus.id"));
        }
        talentFile.set("bsed", currentTime);
        talentFile.set("bred", currentTime);
        // If parsing fails, the error is only logged and bsled and brled keep their previous
        // values.
        try {
            Date defaultEndDate = HRDateTimeUtils.parseDate("2199-12-31", "yyyy-MM-dd");
            talentFile.set("bsled", defaultEndDate);
            talentFile.set("brled", null);
        } catch (ParseException exception) {
            LOG.error("Failed-to-parse-date-in-incorrect-format");
        }
        // Job level and grade come from empJobDy and are left unchanged when it is null.
        if (!Objects.isNull(empJobDy)) {
            talentFile.set("joblevel", empJobDy.get("joblevel"));
            talentFile.set("jobgrade", empJobDy.get("jobgrade"));
        }
        // Both branches end here, so every call adds the file to talentFileColl once.
        talentFileColl.add(talentFile);
    }

    /**
     * Queue version of buildTalentFileDy: the caller supplies both keys, labour fields come from
     * empEnMap, job fields use the _id property names, canrevokeinvalid is set to "0", and the
     * result goes to the queue instead of talentFileColl.
     */
    public void buildTalentFileDy2BlockingQueue(DynamicObject talentFile, BlockingQueue<DynamicObject> talentFileBlockingQueue, long boId, long sourceVId) {
        // 设置boId、sourceVId
        if (HRObjectUtils.isEmpty(talentFile)) {
            talentFile.set("id", boId);
            talentFile.set("boid", boId);
            talentFile.set("sourcevid", sourceVId);
            talentFile.set("creator_id", currUserId);
            talentFile.set("createtime", currentTime);
        } else {
            talentFile.set("modifier_id", currUserId);
            talentFile.set("modifytime", currentTime);
        }
        // 若需要更新业务组织、行政组织等信息，则根据任职经历更新
        if (isChange) {
            talentFile.set("affiliateadminorg", expDy.get("adminorg"));
            talentFile.set("empgroup", DEFAULT_EMP_GROUP_ID);
            talentFile.set("org_id", buId);
        }
        talentFile.set("empposrel", expDy.getLong("id"));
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
        talentFile.set("canrevokeinvalid", "0");
        talentFile.set("iscurrentversion", "1");
        talentFile.set("datastatus", "1");
        if (!Objects.isNull(empEnMap)) {
            talentFile.set("laborreltype", empEnMap.get("laborreltype_id"));
            talentFile.set("laborrelstatus", empEnMap.get("laborrelstatus_id"));
        }
        talentFile.set("bsed", currentTime);
        talentFile.set("bred", currentTime);
        try {
            Date defaultEndDate = HRDateTimeUtils.parseDate("2199-12-31", "yyyy-MM-dd");
            talentFile.set("bsled", defaultEndDate);
            talentFile.set("brled", null);
        } catch (ParseException exception) {
            LOG.error("Failed-to-parse-date-in-incorrect-format");
        }
        if (!Objects.isNull(empJobDy)) {
            talentFile.set("joblevel_id", empJobDy.get("joblevel"));
            talentFile.set("jobgrade_id", empJobDy.get("jobgrade"));
        }
        try {
            // put blocks while a bounded queue is full, which holds the producer back until the
            // consumer drains the queue.
            talentFileBlockingQueue.put(talentFile);
            LOG.info("init talentfile put talentfile into blocking queue,queue size:{},thread name :{}", talentFileBlockingQueue.size(), Thread.currentThread().getName());
        } catch (InterruptedException e) {
            /*
             * 如果一个线程在 wait，sleep，join 等操作时被中断了，就会抛出这个异常，并清除中断标志。
             * 一般我们在捕获到这个异常时要对当前线程进行中断操作，也就是说，手动设置中断标志：
             */
            Thread.currentThread().interrupt();
            // On interruption this file never reaches the queue and nothing is rethrown, so the
            // caller gets no error apart from the log and the interrupt flag.
            LOG.error("init talentfile put talentfile into blocking queue error", e);
        }
    }

    /**
     * 生成人才档案副表数据
     *
     * @param talentFileDy 人才档案
     * @param expDy        任职经历
     */
    public void buildTalentFileAttDy(DynamicObject talentFileDy, DynamicObject expDy) {
        // Builds one auxiliary row that ties the given file (through its sourcevid and boid) to
        // the given experience; the parameter expDy is used, not the field, so any experience can
        // be linked.
        DynamicObject talentFileAttDy = TALENTFILE_ATT_REPOSITORY.generateEmptyDynamicObject();
        talentFileAttDy.set("depemp", expDy.get("depemp"));
        talentFileAttDy.set("cmpemp", expDy.get("cmpemp"));
        talentFileAttDy.set("empposrel", expDy.get("id"));
        talentFileAttDy.set("talentfile", talentFileDy.get("sourcevid"));
        talentFileAttDy.set("boid", talentFileDy.get("boid"));
        talentFileAttDy.set("creator_id", RequestContext.get().getCurrUserId());
        // Creation user and time are read on each call, not taken from the instance's currUserId
        // and currentTime.
        talentFileAttDy.set("createtime", new Date());
        talentFileAttColl.add(talentFileAttDy);
    }

    /**
     * Same row as buildTalentFileAttDy, but it goes onto the queue instead of talentFileAttColl.
     */
    public void buildTalentFileAttDy2BlockingQueue(DynamicObject talentFileDy, DynamicObject expDy, BlockingQueue<DynamicObject> talentFileAttBlockingQueue) {
        DynamicObject talentFileAttDy = TALENTFILE_ATT_REPOSITORY.generateEmptyDynamicObject();
        talentFileAttDy.set("depemp", expDy.get("depemp"));
        talentFileAttDy.set("cmpemp", expDy.get("cmpemp"));
        talentFileAttDy.set("empposrel", expDy.get("id"));
        talentFileAttDy.set("talentfile", talentFileDy.get("sourcevid"));
        talentFileAttDy.set("boid", talentFileDy.get("boid"));
        talentFileAttDy.set("creator_id", RequestContext.get().getCurrUserId());
        talentFileAttDy.set("createtime", new Date());
        try{
            // The size is logged before the put, so it does not include this row.
            LOG.info("init talentfile put talentfileatt into blocking queue,queue size:{},thread name :{}", talentFileAttBlockingQueue.size(),Thread.currentThread().getName());
            talentFileAttBlockingQueue.put(talentFileAttDy);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("init talentfile put talentfileatt into blocking queue error",e);
        }
    }

    /**
     * Builds a relation row with status "1" that ties the file's business object, employee and
     * org_id to the experience, and queues it.
     */
    public void buildTalentFileRelDy2BlockingQueue(DynamicObject talentFileDy, DynamicObject expDy, BlockingQueue<DynamicObject> talentFileRelBlockingQueue) {
        DynamicObject talentFileRelDy = TALENTFILE_REL_REPOSITORY.generateEmptyDynamicObject();
        talentFileRelDy.set("empposrel",expDy.get("id"));
        talentFileRelDy.set("boid", talentFileDy.get("boid"));
        talentFileRelDy.set("employee", talentFileDy.get("employee"));
        talentFileRelDy.set("org", talentFileDy.get("org_id"));
        talentFileRelDy.set("status", "1");
        talentFileRelDy.set("bsed", new Date());
        talentFileRelDy.set("creator_id", RequestContext.get().getCurrUserId());
        talentFileRelDy.set("createtime", new Date());
        try{
            LOG.info("init talentfile put talentfilerel into blocking queue,queue size:{},thread name :{}", talentFileRelBlockingQueue.size(),Thread.currentThread().getName());
            talentFileRelBlockingQueue.put(talentFileRelDy);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("init talentfile put talentfilerel into blocking queue error",e);
        }
    }

    /**
     * 拷贝当前人才档案作为历史版本
     *
     * @param talentFile 人才档案
     * @param id         主键
     */
    public void copyTalentFileDy(DynamicObject talentFile, long id) {
        // addNew creates the copy inside talentFileColl, so it is saved with the other files.
        // Every property of the file is copied by name before the overrides below.
        DynamicObject talentFileCopy = talentFileColl.addNew();
        talentFile.getDataEntityType().getProperties()
                .forEach(property -> talentFileCopy.set(property.getName(), talentFile.get(property.getName())));
        talentFileCopy.set("id", id);
        // sourcevid 0 and iscurrentversion "0" mark this row as history; the current row's
        // sourcevid holds this row's id.
        talentFileCopy.set("sourcevid", 0L);
        talentFileCopy.set("iscurrentversion", "0");
        talentFileCopy.set("createtime", new Date());
        talentFileCopy.set("creator_id", RequestContext.get().getCurrUserId());
    }

    /**
     * 拷贝当前人才档案作为历史版本，并放入阻塞队列
     *
     * @param talentFile 人才档案
     * @param id         主键
     */
    public void copyTalentFileDyMultiThread(DynamicObject talentFile, long id,BlockingQueue<DynamicObject> talentFileBlockingQueue) {
        // Like copyTalentFileDy, but the copy is a separate new object put on the queue, so
        // talentFileColl is not touched by the bulk path.
        DynamicObject talentFileCopy = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();
        talentFile.getDataEntityType().getProperties()
                .forEach(property -> talentFileCopy.set(property.getName(), talentFile.get(property.getName())));
        talentFileCopy.set("id", id);
        talentFileCopy.set("sourcevid", 0L);
        talentFileCopy.set("iscurrentversion", "0");
        talentFileCopy.set("createtime", new Date());
        talentFileCopy.set("creator_id", RequestContext.get().getCurrUserId());
        try {
            talentFileBlockingQueue.put(talentFileCopy);
        } catch (InterruptedException e) {
            /*
             * 如果一个线程在 wait，sleep，join 等操作时被中断了，就会抛出这个异常，并清除中断标志。
             * 一般我们在捕获到这个异常时要对当前线程进行中断操作，也就是说，手动设置中断标志：
             */
            Thread.currentThread().interrupt();
            LOG.error("init talentfile copyTalentFileDyMultiThread", e);
       }
    }

    /**
     * 设置人才档案为无效状态
     *
     * @param talentFile 人才档案
     */
    public void invalidFile(DynamicObject talentFile) {
        // Only a file that is valid ("1") gets its end dates set to now; a file that is already
        // invalid keeps its old end dates, and every file ends with status "2".
        if (talentFile.getString("datastatus").equals("1")) {
            talentFile.set("bsled", currentTime);
            talentFile.set("brled", currentTime);
        }
        talentFile.set("datastatus", "2");
        talentFile.set("modifier_id", currUserId);
        talentFile.set("modifytime", currentTime);
        // Labour-relation values are refreshed from empEnDy when present, even though the file is
        // being invalidated.
        if (!Objects.isNull(empEnDy)) {
            talentFile.set("laborreltype", empEnDy.get("laborreltype.id"));
            talentFile.set("laborrelstatus", empEnDy.get("laborrelstatus.id"));
        }
    }

    /**
     * 手动设置人才档案为无效状态
     *
     * @param talentFile 人才档案
     */
    public void handInvalidFile(DynamicObject talentFile) {
        // 仅对有效档案设置失效日期并允许撤销失效
        if (talentFile.getString("datastatus").equals("1")) {
            // Unlike invalidFile, this also allows revoking the invalidation, and it never touches
            // the labour-relation fields.
            talentFile.set("bsled", currentTime);
            talentFile.set("brled", currentTime);
            talentFile.set("canrevokeinvalid", Boolean.TRUE);
        }
        talentFile.set("datastatus", "2");
        talentFile.set("modifier_id", currUserId);
        talentFile.set("modifytime", currentTime);
    }

    public ApiResult saveTalentFile() {
        long startTime = System.currentTimeMillis();
        // Both saves run in one transaction, main table first; a failure in either marks it for
        // rollback and returns code 5003, and the handle is always closed in finally.
        TXHandle txhandle = TX.required();
        try {
            TALENTFILE_REPOSITORY.save(talentFileColl.toArray(new DynamicObject[0]));
            TALENTFILE_ATT_REPOSITORY.save(talentFileAttColl.toArray(new DynamicObject[0]));
            return ApiResult.success(ResManager.loadKDString("处理成功", "TalentFileEntityService_0", "tdc-tlmg-business"));
        } catch (Exception exc) {
            LOG.error(MessageFormat.format("active-handle-fail-throw-exception:{0}", exc.getMessage()));
            txhandle.markRollback();
            return ApiResult.fail(ResManager.loadKDString("写库失败，已回滚", "TalentFileEntityService_1", "tdc-tlmg-business"), "5003");
        } finally {
            txhandle.close();
            LOG.info("init talentfile insert data cost time :{}", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * 从阻塞队列中取出人才档案、副表、关联表数据并分批入库，同时监控入库超时
     */
    public Future<String> saveTalentFileFromBlockingQueue(RequestContext requestContext, BlockingQueue<DynamicObject> talentFileBlockingQueue, BlockingQueue<DynamicObject> talentFileAttBlockingQueue,
                                                             BlockingQueue<DynamicObject> talentFileRelBlockingQueue,long threadId) {
        RequestContext.copyAndSet(requestContext);
        // Consumer task: each pass reads the production-finished and insert-exception flags from
        // the cache, stops with "0" on an exception, flushes when more than 5000 files are
        // waiting, and after production ends does one final flush.
        CompletableFuture<String> saveFuture = CompletableFuture.supplyAsync(() -> {
            boolean isProductFinish = false;
            // boids of files dropped because they already exist; their auxiliary and relation rows
            // are dropped too, in this flush or a later one
            Set<Long> existBoIdSet = new HashSet<>(16);
            // queue size seen on the last pass; growth means the producers are still making progress
            int queuedSize = 0;
            do {
                // Read on every pass; once it is "1", the loop exits after this pass and the final
                // flush below handles what remains.
                isProductFinish = "1".equals(IHR_APPCACHE.get("tlmg_talentfile_is_product_finish" + threadId, String.class));
                boolean isInsertException = "1".equals(IHR_APPCACHE.get("tlmg_talentfile_is_insert_exception" + threadId, String.class));
                if (isInsertException) {
                    LOG.info("init talentfile insert exception");
                    return "0";
                }
                //当未结束生产，且堵塞队列有数据时
                if ((!talentFileBlockingQueue.isEmpty() && !isProductFinish)) {
                    //超过设定值时批量入库
                    if (talentFileBlockingQueue.size() > 5000) {
                        TXHandle txhandle = TX.required();
                        try {
                            long startTime = System.currentTimeMillis();
                            List<DynamicObject> talentFileList = new ArrayList<>();
                            // drainTo takes everything queued at that moment, which can be more
                            // than the threshold if producers keep adding.
                            talentFileBlockingQueue.drainTo(talentFileList);
                            LOG.info("insert talentFileList.size() :{}",talentFileList.size());
                            //1、过滤已存在人才档案的数据（同一雇员在同一组织下不重复生成人才档案）
                            addFailExistFileEmpIdSet(talentFileList,existBoIdSet,threadId);
                            TALENTFILE_REPOSITORY.save(talentFileList.toArray(new DynamicObject[0]));
                            //2、生成人才档案副表数据
                            List<DynamicObject> talentFileListAtt = new ArrayList<>();
                            // The auxiliary and relation queues are drained in full at this point,
                            // whichever files were drained above; rows of dropped files are left out.
                            talentFileAttBlockingQueue.drainTo(talentFileListAtt);
                            talentFileListAtt.removeIf(o -> existBoIdSet.contains(o.getLong("boid")));
                            TALENTFILE_ATT_REPOSITORY.save(talentFileListAtt.toArray(new DynamicObject[0]));
                            //3、人才档案关联表数据
                            List<DynamicObject> talentFileListRel = new ArrayList<>();
                            talentFileRelBlockingQueue.drainTo(talentFileListRel);
                            talentFileListRel.removeIf(o -> existBoIdSet.contains(o.getLong("boid")));
                            TALENTFILE_REL_REPOSITORY.save(talentFileListRel.toArray(new DynamicObject[0]));
                            //4、生成四宫格数据
                            TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
                            //通过规则生成
                            List<Map<String, Long>> talentFileIndexList = talentFileDomainService.buildTalentFileIndexDataParam(talentFileList);
                            //5 插入四宫格数据
                            talentFileDomainService.insertTalentFileIndexData(talentFileIndexList);
                            addSuccessGeneTalentFileEmpIdSet(talentFileList,threadId);
                            LOG.info("insert talentFileList part success time:{},thread Name:{}", System.currentTimeMillis(),Thread.currentThread().getName());
                            // Refreshes the timestamp that the monitor below compares against its
                            // two-minute limit.
                            markInsertDataTime(threadId);
                            LOG.info("init talentfile insert talentfile data:{},insert talentfile att data:{},cost time {}", talentFileList.size(), talentFileListAtt.size() ,System.currentTimeMillis() - startTime);
                        } catch (Exception exc) {
                            LOG.error(MessageFormat.format("init talentfile insert failed and rollback active-handle-fail-throw-exception:{0}", exc.getMessage()));
                            txhandle.markRollback();
                            // Setting this flag makes the next pass of the loop return "0"; the
                            // reason is stored for later reading.
                            IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "1");
                            IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception_reason" + threadId, exc.getMessage());
                        } finally {
                            txhandle.close();
                        }
                    }
                    // Producers still adding files count as progress, so a slow run that stays under
                    // the batch size is not taken for a stalled one.
                    if (talentFileBlockingQueue.size() > queuedSize) {
                        markInsertDataTime(threadId);
                    }
                    queuedSize = talentFileBlockingQueue.size();
                    LOG.info("init talentfile insert talentfile talentFileBlockingQueue size:{} less than : {}", talentFileBlockingQueue.size(),5000);
                }
            } while (!isProductFinish);
            /** 当获取全部数据后再进行入库操作 **/
            LOG.info("init talentfile product talentfile finish");
            // The final flush runs even when the queues are empty, so the finish flag and the
            // timestamp are always written on success.
            TXHandle txhandle = TX.required();
            try {
                long startTime = System.currentTimeMillis();
                List<DynamicObject> talentFileList = new ArrayList<>();
                talentFileBlockingQueue.drainTo(talentFileList);
                LOG.info("insert talentFileList.size() :{}",talentFileList.size());
                addFailExistFileEmpIdSet(talentFileList,existBoIdSet,threadId);
                TALENTFILE_REPOSITORY.save(talentFileList.toArray(new DynamicObject[0]));
                List<DynamicObject> talentFileListAtt = new ArrayList<>();
                talentFileAttBlockingQueue.drainTo(talentFileListAtt);
                talentFileListAtt.removeIf(o -> existBoIdSet.contains(o.getLong("boid")));
                TALENTFILE_ATT_REPOSITORY.save(talentFileListAtt.toArray(new DynamicObject[0]));
                //3、人才档案关联表数据
                List<DynamicObject> talentFileListRel = new ArrayList<>();
                talentFileRelBlockingQueue.drainTo(talentFileListRel);
                talentFileListRel.removeIf(o -> existBoIdSet.contains(o.getLong("boid")));
                TALENTFILE_REL_REPOSITORY.save(talentFileListRel.toArray(new DynamicObject[0]));
                //生成四宫格数据
                TalentFileDomainService talentFileDomainService = new TalentFileDomainService();
                //通过规则生成
                List<Map<String, Long>> talentFileIndexList = talentFileDomainService.buildTalentFileIndexDataParam(talentFileList);
                //插入四宫格数据
                talentFileDomainService.insertTalentFileIndexData(talentFileIndexList);
                addSuccessGeneTalentFileEmpIdSet(talentFileList,threadId);
                LOG.info("insert talentFileList part success time:{},thread Name:{}", System.currentTimeMillis(),Thread.currentThread().getName());
                markInsertDataTime(threadId);
                // This flag is what ends the monitor loop with "1".
                IHR_APPCACHE.put("tlmg_talentfile_is_insert_finish" + threadId, "1");
                LOG.info("init talentfile insert talentfile data:{},insert talentfile att data:{}，cost time:{}", talentFileList.size(),talentFileListAtt.size(),System.currentTimeMillis() - startTime);
            } catch (Exception exc) {
                LOG.error("init talentfile insert failed and rollback active-handle-fail-throw-exception:{}", exc.getMessage());
                txhandle.markRollback();
                IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "1");
                IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception_reason" + threadId, exc.getMessage());
                // Both outcomes return "1"; only the exception flag and reason in the cache record
                // that this flush failed.
                return "1";
            } finally {
                txhandle.close();
            }
            return "1";
        }, executorService);
        // Only this monitor future is returned to the caller; the consumer future is reached only
        // through cancel below.
        return CompletableFuture.supplyAsync(() -> {
            //监控insert线程，若insert超时，则异常终止
            do {
                Long latestTime = IHR_APPCACHE.get("tlmg_talentfile_insert_time" + threadId, Long.class);
                // A missing or zero timestamp is set to now, so the two-minute window starts at
                // the first check instead of failing at once.
                if(HRObjectUtils.isEmpty(latestTime) || latestTime == 0 ){
                    markInsertDataTime(threadId);
                }
                latestTime = IHR_APPCACHE.get("tlmg_talentfile_insert_time" + threadId, Long.class);
                //两分钟以上既无insert也无新生产的数据则终止
                if ((System.currentTimeMillis() - latestTime) > 120000) {
                    IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "1");
                    String exception = ResManager.loadKDString("超过2min没有写入数据，程序终止。", "TalentFileEntityService_2", "tdc-tlmg-business");
                    IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception_reason" + threadId, exception);
                    // Besides cancel, the exception flag set above is what the consumer loop
                    // checks, making it return "0" on its next pass.
                    saveFuture.cancel(true);
                    LOG.info("init talentfile insert failed because insert data cost more than 2min");
                    return "0";
                }
            }while(!"1".equals(IHR_APPCACHE.get("tlmg_talentfile_is_insert_finish" + threadId, String.class)));
            return "1";
        }, executorService);
    }

    /**
     * 过滤已存在人才档案的数据(同一雇员在同一组织下已有人才档案时，不再生成)，并记录对应雇员及被过滤档案的boid
     *
     */
    private void addFailExistFileEmpIdSet(List<DynamicObject> talentFileList,Set<Long> existBoIdSet,long threadId){
        // Works on current-version files in batches of 500: one OR filter per batch looks up
        // existing index rows by employee and org; for example, 1200 files give three queries.
        DynamicObject[] resultDy = new DynamicObject[0];
        for (List<DynamicObject> batch : Lists.partition(talentFileList, 500)) {
            List<String> list = new ArrayList<>(10);
            for (DynamicObject talentFile : batch) {
                if (talentFile.getBoolean("iscurrentversion")) {
                    // For employee 7 in org 9 this adds the clause (employeeid = 7 and orgid = 9).
                    String qFilterStr = String.format("(employeeid = %d and orgid = %d)",talentFile.getLong("employee"),talentFile.getLong("org_id"));
                    list.add(qFilterStr);
                }
            }
            String filter = list.stream().collect(Collectors.joining(" or "));
            DynamicObject[] dys = TALENTFILE_INDEX_REPOSITORY.query("id,employeeid,orgid", new QFilter[]{QFilter.of(filter)});
            resultDy = (DynamicObject[]) ArrayUtils.addAll(resultDy,dys);
        }
        // Groups the index rows by employee so that each file needs only a lookup and a scan of
        // that employee's orgs.
        Map<Long, List<DynamicObject>> empMap = Arrays.stream(resultDy).collect(Collectors.groupingBy(o -> o.getLong("employeeid")));
        Set<Long> employeeSet = new HashSet<>(16);
        if(!CollectionUtils.isEmpty(empMap)){
            // Applies to every row in the list, history copies included, so a matching employee
            // and org drop both versions.
            talentFileList.removeIf(o -> {
                long empId = o.getLong("employee");
                long orgId = o.getLong("org_id");
                List<DynamicObject> indexList = empMap.get(empId);
                if (! CollectionUtils.isEmpty(indexList) && indexList.stream().anyMatch(dy -> dy.getLong("orgid") == orgId) ) {
                    employeeSet.add(empId);
                    existBoIdSet.add(o.getLong("boid"));
                    return true;
                }
                return false;
            });
        }

        //累加记录到缓存
        Set<Long> set = IHR_APPCACHE.get("tlmg_talentfile_fail_gene_talentfile_exist_empid_set" + threadId, Set.class);
        set.addAll(employeeSet);
        LOG.info("addFailExistFileEmpIdSet:{}",employeeSet.size());
        IHR_APPCACHE.put("tlmg_talentfile_fail_gene_talentfile_exist_empid_set" + threadId, set);

    }

    /**
     * 统计成功入库的雇员
     *
     */
    private void addSuccessGeneTalentFileEmpIdSet(List<DynamicObject> talentFileList,long threadId){
        // Called after saving, so only files that survived the existence filter are counted; the
        // id is read from employee_id.
        Set<Long> employeeSet = talentFileList.stream().map(dynamicObject -> dynamicObject.getLong("employee_id")).collect(Collectors.toSet());
        Set<Long> set = IHR_APPCACHE.get("tlmg_talentfile_success_gene_talentfile_empid_set" + threadId, Set.class);
        set.addAll(employeeSet);
        LOG.info("addSuccessGeneTalentFileEmpIdSet:{}",employeeSet.size());
        IHR_APPCACHE.put("tlmg_talentfile_success_gene_talentfile_empid_set" + threadId, set);

    }

    private void markInsertDataTime(long threadId){
        // Stores the current time in milliseconds as the last-insert mark for this threadId.
        IHR_APPCACHE.put("tlmg_talentfile_insert_time" + threadId, System.currentTimeMillis());
    }

    /**
     * Replaces the working collection, for example to reuse one collection across instances;
     * earlier contents of this instance's collection are no longer saved.
     */
    public void setTalentFileColl(DynamicObjectCollection talentFileColl) {
        this.talentFileColl = talentFileColl;
    }

    /**
     * False keeps the admin org, employee group and business org already on a file when it is
     * built.
     */
    public void setChange(boolean change) {
        isChange = change;
    }

    public void setExpDy(DynamicObject expDy) {
        this.expDy = expDy;
    }

    /**
     * Sets up the queue path: it fills empEnMap, which buildTalentFileDy2BlockingQueue reads, and
     * leaves empEnDy as it was.
     */
    public void setBuildNeedInit(DynamicObject expDy, Map<String,Object> empEnMap, DynamicObject empJobDy, long buId) {
        this.expDy = expDy;
        this.empEnMap = empEnMap;
        this.empJobDy = empJobDy;
        this.buId = buId;
    }

}
