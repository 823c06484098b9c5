/*
 * Handles one personnel-change message and keeps the employee's talent file in step with it.
 * buildMessageBody first looks up the change record by recordId and writes the person, employee
 * and depemp ids into the message map. changeInPerService then checks the change type and the
 * batch-creation lock, takes a per-person distributed lock, and sends the call to a handler for
 * that change type. Each handler runs preAction (empPosOrgRel, BU, collaboration rule, rule
 * engine) and then creates, updates or invalidates the file. The batch service replies with
 * success and failure id lists, which are turned into one localized ApiResult.
 */
package kd.tdc.tlmg.bussiness.application.external;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tdcs.common.perchange.ChangeTypeEnum;
import kd.tdc.tdcs.common.util.CommonUtils;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileCoopRuleApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;

public class MsgSubApplicationService {


    private static final Log LOG = LogFactory.getLog(MsgSubApplicationService.class);
    /**
     * Prefix of the per-person lock key; newPersonId is appended to it. When the message carries
     * no person id, the default 0L gives every such message the same key,
     * "create_single_talent_file_lock_0".
     */
    public static final String  CREATE_SINGLE_TALENT_FILE_LOCK  = "create_single_talent_file_lock_";

    /**
     * Entry point for a change message, which it also mutates: buildMessageBody adds id keys
     * before they are read. Every path returns an ApiResult rather than throwing, except for parse
     * and cast errors on the message values.
     */
    public ApiResult changeInPerService(Map<String, Object> messageBody) {
        // Must run before the getOrDefault reads below, because it writes the oldX/newX id keys
        // into messageBody. It returns non-null only when the change record cannot be queried, and
        // that failure is passed straight back.
        final ApiResult returnData = this.buildMessageBody(messageBody);
        if (Objects.nonNull(returnData)) {
            return returnData;
        }

        Object chgCategoryIdOb = messageBody.get("chgcategoryId");
        LOG.info("changeInPerService###messageBody:{}", messageBody);
        LOG.info(MessageFormat.format("message-body-parameter-chgCategoryId:{0}", chgCategoryIdOb));
        if(Objects.isNull(chgCategoryIdOb)) {
            return CommonUtils.buildApiResult(false, ResManager.getLocaleString("变动类型ID为空。", "MsgSubApplicationService_4", "tdc-tlmg-business"));
        }

        // Going through String.valueOf lets the id arrive as a Long, an Integer or a numeric
        // String; for example, Integer 7 and "7" both become 7L. A non-numeric value throws
        // NumberFormatException.
        long chgCategoryId = Long.parseLong(String.valueOf(chgCategoryIdOb));
        // Only change types that ChangeTypeEnum knows go on to locking and dispatch. Unknown ones
        // fail here without touching any lock.
        if (Objects.isNull(ChangeTypeEnum.getEnumByNumber(chgCategoryId))) {
            return CommonUtils.buildApiResult(false,  ResManager.getLocaleString("不是待处理的变动类型。", "MsgSubApplicationService_0", "tdc-tlmg-business"));
        }

        String msgSubNo              = (String) messageBody.get("msgsubno");
        // A missing key yields 0L, which later acts as "no such record". A present value must
        // already be a Long, or the cast throws ClassCastException.
        Long   oldDepEmpId           = (Long) messageBody.getOrDefault("oldDepEmpId",0L);
        Long   newDepEmpId           = (Long) messageBody.getOrDefault("newDepEmpId",0L);
        Long   oldEmployeeId         = (Long) messageBody.getOrDefault("oldEmployeeId",0L);
        Long   newEmployeeId         = (Long) messageBody.getOrDefault("newEmployeeId",0L);
        Long   newPersonId           = (Long) messageBody.getOrDefault("newPersonId",0L);

        //1、获取批量新建档案锁信息
        DLockInfo lockInfo = DLock.getLockInfo("cache_tlmg_batchopguide_batchnewfile_lock");

        //2。判断锁是否存在
        if(lockInfo != null){
            // A held batch-creation lock rejects the message at once with the "several users
            // operating" message. This lock is only inspected here, never acquired.
            LOG.info("changeInPerService##lock is occupied.lockInfo:{}",lockInfo);

            return CommonUtils.buildApiResult(false, ResManager.getLocaleString("当前存在多人操作。为避免数据冲突，请稍后重试。",
                    "MsgSubApplicationService_41", "tdc-tlmg-business"));
        }

        // Messages for the same person run one at a time, so two concurrent changes cannot both
        // decide to create a file for that person.
        DLock lock = DLock.create(CREATE_SINGLE_TALENT_FILE_LOCK +newPersonId );
        // Waits up to 30 * 1000 = 30,000 ms for the lock. If the wait runs out, control goes to
        // the else branch below.
        final boolean success = lock.tryLock(30 * 1000);
        if (success) {
            LOG.info("changeInPerService##create lock.");
            try{
                //入职
                if (ChangeTypeEnum.HIRE_PEOPLE_ON_BOARD.getNumber()==chgCategoryId) {
                    return this.handleHireOnBoard(newDepEmpId, newEmployeeId, msgSubNo);
                }
                //本单位调动/跨单位调动
                else if (ChangeTypeEnum.INTRA_COMPANY_TRANSFER.getNumber()==chgCategoryId ||
                        ChangeTypeEnum.CROSS_COMPANY_TRANSFER.getNumber()==chgCategoryId) {
                    // Both halves always run, new position first and then the old one, even when
                    // the first fails. The caller therefore sees both outcomes in one message.
                    ApiResult  afterResult      = this.handleAfterTransfer(newDepEmpId, newEmployeeId, msgSubNo);
                    boolean    afterSuccess     = afterResult.getSuccess();
                    ApiResult  beforeResult     = this.handleBeforeTransfer(oldDepEmpId, oldEmployeeId, msgSubNo);
                    boolean    beforeSuccess    = beforeResult.getSuccess();

                    // %1$s receives the after-transfer data and %2$s the before-transfer data. For
                    // example, after data "updated" and before data "invalidated" give
                    // "调动后：updated 调动前：invalidated".
                    LocaleString localeString  = CommonUtils.getLocaleString("调动后：%1$s 调动前：%2$s",
                            "MsgSubApplicationService_37","tdc-tlmg-business", String.valueOf(afterResult.getData()), String.valueOf(beforeResult.getData()));

                    // The combined result counts as a success only when both halves succeeded. If
                    // either one fails, the whole message is a failure that still carries both
                    // texts.
                    if(afterSuccess && beforeSuccess){
                        return ApiResult.success(localeString);
                    }
                    return CommonUtils.buildApiResult(false,  localeString);
                }
                //兼职
                else if (ChangeTypeEnum.PART_TIME_JOB.getNumber()==chgCategoryId) {
                    return this.handleAfterTransfer(newDepEmpId, newEmployeeId, msgSubNo);
                }
                //兼职解除
                else if (ChangeTypeEnum.PART_TIME_TERMINATION.getNumber()==chgCategoryId) {
                    return this.handleBeforeTransfer(oldDepEmpId, oldEmployeeId, msgSubNo);
                }
                //离退
                else if (ChangeTypeEnum.TURNOVER.getNumber()==chgCategoryId) {
                    return this.handleEmployeeTurnOver(oldDepEmpId, oldEmployeeId, msgSubNo);
                }

            }finally {
                // Unlocking in finally frees the per-person lock on every return inside the try
                // and on exceptions, so later messages for the person are not blocked.
                lock.unlock();
            }
        } else {
            LOG.error("changeInPerService##lock is occupied.");

            return CommonUtils.buildApiResult(false, ResManager.getLocaleString("当前存在多人操作。为避免数据冲突，请稍后重试。",
                    "MsgSubApplicationService_41", "tdc-tlmg-business"));
        }
        // Reached only for an enum-known change type that none of the branches above handles. It
        // is reported as a success with a "not a type to process" text, so such messages do not
        // count as failures.
        return ApiResult.success(ResManager.getLocaleString("不是待处理的变动类型。","MsgSubApplicationService_0","tdc-tlmg-business"));
    }

    //校验任职经历、BU及档案协作规则，返回规则匹配结果
    private ApiResult preAction(Long depEmpId, Long employeeId, String msgSubNo){
        TalentFileCoopRuleApplicationService  coopRuleApplicationService      = new TalentFileCoopRuleApplicationService ();
        TalentFileApplicationService          fileService                     = new TalentFileApplicationService();
        HRApplicationService                  hrService                       = new HRApplicationService();

        DynamicObject  empPosOrgRel = hrService.getEmpPosOrgRelByDemEmpId(depEmpId);
        // 1.查任职经历
        if(Objects.isNull(empPosOrgRel)){
            return CommonUtils.buildApiResult(false,ResManager.getLocaleString("任职经历异常。", "MsgSubApplicationService_14", "tdc-tlmg-business"));
        }

        // This empPosOrgRel id is the id the file services are keyed on. It is what later appears,
        // or does not, in their success and fail lists.
        long newExpId = empPosOrgRel.getLong("id");
        final long adminOrgId = empPosOrgRel.getLong("adminorg.id");
        // 2.人力管理组织批量获取BU
        Map<Long, Long> org2BuMap = fileService.batchGetAdminOrg2BuMap(Collections.singletonList(adminOrgId));
        // An admin org with no BU mapping falls back to 0L. The check below treats that as "not a
        // talent-development BU" and stops the process.
        final Long buId = org2BuMap.getOrDefault(adminOrgId, 0L);
        LOG.info("preAction###buId:{}", buId);

         if(buId==0L){
             LOG.info("preAction###buId is ZERO");
             return CommonUtils.buildApiResult(false, ResManager.getLocaleString("非人才发展BU不处理。","MsgSubApplicationService_6","tdc-tlmg-business"));
         }

        // 3.根据BU+消息订阅编号查档案协作规则
        final DynamicObject coopRule = coopRuleApplicationService.queryCoopRule(buId, msgSubNo);
        if (Objects.isNull(coopRule)) {
            LOG.info("preAction###coopRule is null.");
            return CommonUtils.buildApiResult(false,ResManager.getLocaleString("未查到对应人才管理组织的档案协作规则。", "MsgSubApplicationService_15", "tdc-tlmg-business"));
        }

        LOG.info("preAction###coopRule:{}",coopRule);
        boolean  matchResult;
        try {
            //调用规则引擎公共服务api
             matchResult    = coopRuleApplicationService.getMatchResult(employeeId, empPosOrgRel, coopRule);
        }catch (Exception exception){
            LOG.error("preAction###getMatchResult###error:",exception);
            return CommonUtils.buildApiResult(false,ResManager.getLocaleString("规则引擎调用失败。", "MsgSubApplicationService_38", "tdc-tlmg-business"));

        }
        // matchResult is false when the employee falls outside the file scope. Callers turn that
        // into a "not within scope" failure, except the turnover path, which ignores it.
        Map<String, Object> data = new HashMap<>(16);
        data.put("buId",buId);
        data.put("empPosOrgRelId",newExpId);
        data.put("matchResult",matchResult);
        LOG.info("preAction###data:{}",data);
        return ApiResult.success(data);
    }

    //新建人才档案
    private ApiResult createTalentFile (long newExpId){
        //任职经历匹配上，则新建人才档案
        TalentFileApplicationService          fileService                     = new TalentFileApplicationService();
        //校验任职经历对应的人才档案若不存在，则创建；
        HRMServiceResult hrmServiceResult = fileService.createTalentFileByEmpPosOrgRel(Collections.singletonList(newExpId));
        // The batch service is called with a single id, so the answer is read by checking list
        // membership. Order: the success list first, then the certificate failure, then the
        // expired-empPosOrgRel failure. A failed call, or an id that is in none of these lists,
        // ends in the generic "creation failed" result.
        if(hrmServiceResult.isSuccess()){
            Map<String, Object>  returnData   = (Map<String, Object>) hrmServiceResult.getReturnData();
            final List<Long> successExpIds    = (List<Long>) returnData.get("successExpIds");
            //1.创建成功
            if(successExpIds.contains(newExpId)){
                return ApiResult.success(ResManager.getLocaleString("人才档案自动创建成功。","MsgSubApplicationService_17","tdc-tlmg-business"));
            }
            Map<String, List<Long>> failInfo = (Map<String, List<Long>>) returnData.get("failInfo");
            //2.因人才发展许可异常，人才档案自动创建失败。
            List<Long>certExceptExpIds=failInfo.get("certExceptExpIds");
            if(certExceptExpIds.contains(newExpId)){
                return CommonUtils.buildApiResult(false, ResManager.getLocaleString("因人才发展许可异常，人才档案自动创建失败。","MsgSubApplicationService_23","tdc-tlmg-business"));
            }
            //3.因任职经历已失效，处理失败。
            List<Long>statusErrorExpIds=failInfo.get("statusErrorExpIds");
            if(statusErrorExpIds.contains(newExpId)){
                return CommonUtils.buildApiResult(false, ResManager.getLocaleString("任职经历已失效，处理失败。","MsgSubApplicationService_36","tdc-tlmg-business"));
            }
        }
        //4.人才档案创建失败
        return CommonUtils.buildApiResult(false, ResManager.getLocaleString("人才档案创建失败。","MsgSubApplicationService_28","tdc-tlmg-business"));
    }

    //更新人才档案
    //复用系统中通过任职经历id更新人才档案的交互服务，来更新所传入任职经历对应的人才档案（若启用则更新）。
    private ApiResult updateTalentFile (long  expId){

        TalentFileApplicationService          fileService                     = new TalentFileApplicationService();

        HRMServiceResult hrmServiceResult = fileService.updateTalentFileByEmpPosOrgRel(Collections.singletonList(expId));

        // The result is read in this order: success list, then unProcessedExpIds (reported as a
        // success, "no processing needed"), then the certificate, needUpgrade and statusError
        // failures. Anything else becomes the generic "update failed" result.
        if(hrmServiceResult.isSuccess()){
            Map<String, Object>  returnData   = (Map<String, Object>) hrmServiceResult.getReturnData();
            List<Long> successExpIds    = (List<Long>) returnData.get("successExpIds");
            //1.更新成功
            if(successExpIds.contains(expId)){
                return ApiResult.success(ResManager.getLocaleString("人才档案版本已更新。","MsgSubApplicationService_26","tdc-tlmg-business"));
            }

            Map<String, List<Long>> failInfo = (Map<String, List<Long>>) returnData.get("failInfo");

            List<Long>unProcessedExpIds=failInfo.get("unProcessedExpIds");
            //2.无需处理。
            if(unProcessedExpIds.contains(expId)){
                return ApiResult.success(ResManager.getLocaleString("无需处理。","MsgSubApplicationService_35","tdc-tlmg-business"));
            }
            //3.因人才发展许可异常，人才档案自动更新失败。
            List<Long>certExceptExpIds=failInfo.get("certExceptExpIds");
            if(certExceptExpIds.contains(expId)){
                return CommonUtils.buildApiResult(false,  ResManager.getLocaleString("因人才发展许可异常，人才档案自动更新失败。","MsgSubApplicationService_31","tdc-tlmg-business"));
            }
            //4.人才档案数据异常，请先前往调度中心_调度计划，执行定时任务【人才档案关联表数据升级调度计划】。
            List<Long>needUpgradeExpIds=failInfo.get("needUpgradeExpIds");
            if(needUpgradeExpIds.contains(expId)){
                return CommonUtils.buildApiResult(false, ResManager.getLocaleString("人才档案数据异常，请先前往调度中心_调度计划，执行定时任务【人才档案关联表数据升级调度计划】。","MsgSubApplicationService_32","tdc-tlmg-business"));
            }
            //5。因任职经历已失效，处理失败。
            List<Long>statusErrorExpIds=failInfo.get("statusErrorExpIds");
            if(statusErrorExpIds.contains(expId)){
                return CommonUtils.buildApiResult(false,ResManager.getLocaleString("任职经历已失效，处理失败。","MsgSubApplicationService_36","tdc-tlmg-business"));
            }
        }
        //6.人才档案自动更新失败
        return CommonUtils.buildApiResult(false, ResManager.getLocaleString("人才档案自动更新失败。","MsgSubApplicationService_30","tdc-tlmg-business"));
    }

    //人才档案失效
    //复用系统中人才档案失效的交互服务, 来失效所传入任职经历对应的人才档案（若已启用）。
    //注意无当前生效执行中人才管理业务要求， 若有则不失效
    private ApiResult invalidTalentFile (long  expId,Long  employeeId){
        TalentFileApplicationService          fileService                     = new TalentFileApplicationService();

        TalentManageApplicationService       talentManageApplicationService   = new TalentManageApplicationService();

        HRMServiceResult hrmServiceResult = fileService.invalidTalentFileByEmpPosOrgRel(Collections.singletonList(expId));

        // Checked in this order: success, underway business, needUpgrade, unProcessed (a success),
        // certificate exception. A failed call, or an id that is in none of the lists, falls
        // through to the generic "invalidation failed" result.
        if(hrmServiceResult.isSuccess()){
            Map<String, Object>  returnData   = (Map<String, Object>) hrmServiceResult.getReturnData();
            final List<Long> successExpIds    = (List<Long>) returnData.get("successExpIds");

            if(successExpIds.contains(expId)){
                return ApiResult.success(ResManager.getLocaleString("人才档案自动失效成功。","MsgSubApplicationService_25","tdc-tlmg-business"));
            }
            Map<String, List<Long>> failInfo = (Map<String, List<Long>>) returnData.get("failInfo");
            List<Long>existUnderwayBusinessExpIds=failInfo.get("existUnderwayBusinessExpIds");
            //1.因员工有在途的人才管理业务，人才档案自动失效失败。
            if(existUnderwayBusinessExpIds.contains(expId)){
                // The fail list only says that underway business exists. The reasons are fetched
                // separately for this employee, so they can be listed in the message.
                Map<Long, List<String>>  underWayDataMap = talentManageApplicationService.getInUnderWayData(Sets.newHashSet(employeeId));
                //根据员工id查对应的业务
                List<String>      list                                = underWayDataMap.getOrDefault(employeeId, new ArrayList<>());
                LocaleString inUnderWayReason = getInUnderWayReason(list);
                return  CommonUtils.buildApiResult(false, inUnderWayReason);
            }
            List<Long>needUpgradeExpIds=failInfo.get("needUpgradeExpIds");
            //2.人才档案数据异常，请先前往调度中心_调度计划，执行定时任务【人才档案关联表数据升级调度计划】。
            if(needUpgradeExpIds.contains(expId)){
                return CommonUtils.buildApiResult(false, ResManager.getLocaleString("人才档案数据异常，请先前往调度中心_调度计划，执行定时任务【人才档案关联表数据升级调度计划】。","MsgSubApplicationService_32","tdc-tlmg-business"));
            }

            List<Long>unProcessedExpIds=failInfo.get("unProcessedExpIds");

            //3.无需处理。
            if(unProcessedExpIds.contains(expId)){
                return ApiResult.success(ResManager.getLocaleString("无需处理。","MsgSubApplicationService_35","tdc-tlmg-business"));
            }

            List<Long>certExceptExpIds=failInfo.get("certExceptExpIds");
            //4.因人才发展许可异常，人才档案自动失效失败。
            if(certExceptExpIds.contains(expId)){
                return  CommonUtils.buildApiResult(false, ResManager.getLocaleString("因人才发展许可异常，人才档案自动失效失败。","MsgSubApplicationService_39","tdc-tlmg-business"));
            }

        }
        //5.人才档案失效失败。
        return  CommonUtils.buildApiResult(false, ResManager.getLocaleString("人才档案失效失败。","MsgSubApplicationService_29","tdc-tlmg-business"));
    }


    //入职处理
    private ApiResult handleHireOnBoard(Long newDepEmpId,Long newEmployeeId,String msgSubNo){
        TalentFileApplicationService fileService       = new TalentFileApplicationService();

        //1、规则校验
       ApiResult apiResult  = this.preAction(newDepEmpId, newEmployeeId, msgSubNo);

        if(!apiResult.getSuccess()){
            return apiResult;
        }
        Map<String, Object>  data             = (Map<String, Object>) apiResult.getData();
        // Unboxing these values relies on preAction having put Boolean and Long values under these
        // keys.
        boolean              matchResult      = (boolean) data.get("matchResult");
        long                 newExpId         = (long) data.get("empPosOrgRelId");

        if(matchResult){

            // 是否存在相同BU的档案
            HRMServiceResult checkResult = fileService.checkSameBuTalentFileByEmpPosOrgRel(Collections.singletonList(newExpId));

            if(!checkResult.isSuccess()){
                return ApiResult.fail(checkResult.getMessage());
            }
            Map<String, Object> checkResultData = (Map<String, Object>) checkResult.getReturnData();
            List<Long>existFileIds=(List<Long>)checkResultData.get("existTalentFileExpIds");
            List<Long>notExistFileIds=(List<Long>)checkResultData.get("notExistTalentFileExpIds");
            //已存在，更新档案
            if (existFileIds.contains(newExpId)) {
                return this.updateTalentFile(newExpId);
            }
            else if (notExistFileIds.contains(newExpId)) {
                //不存在同BU档案，新建人才档案
                return this.createTalentFile(newExpId);
            }
            // Reached when the check succeeded but listed the id in neither list.
            return CommonUtils.buildApiResult(false, ResManager.getLocaleString("处理失败。","MsgSubApplicationService_18","tdc-tlmg-business"));

        }

        // The rule did not match, so no file is touched. This is returned as a failure, unlike the
        // "no active file" outcome, which is a success.
        return CommonUtils.buildApiResult(false,ResManager.getLocaleString("不满足人才档案范围设置，无需处理人才档案。","MsgSubApplicationService_34","tdc-tlmg-business"));
    }
    //转岗处理 (原岗)  本单位调动/跨单位调动 -之前
    private ApiResult handleBeforeTransfer(Long oldDepEmpId,Long oldEmployeeId,String msgSubNo){
        TalentFileApplicationService fileService       = new TalentFileApplicationService();

        // 1.规则校验
        ApiResult apiResult  = this.preAction(oldDepEmpId, oldEmployeeId, msgSubNo);

        if(!apiResult.getSuccess()){
            return apiResult;
        }

        Map<String, Object>  data             = (Map<String, Object>) apiResult.getData();
        boolean              matchResult      = (boolean) data.get("matchResult");
        long                 oldExpId         = (long) data.get("empPosOrgRelId");

        // 2.是否存在相同BU的档案
        HRMServiceResult checkResult = fileService.checkSameBuTalentFileByEmpPosOrgRel(Collections.singletonList(oldExpId));

        if(!checkResult.isSuccess()){
            return ApiResult.fail(checkResult.getMessage());
        }
        Map<String, Object> checkResultData = (Map<String, Object>) checkResult.getReturnData();
        List<Long> existFileIds = (List<Long>) checkResultData.get("existTalentFileExpIds");
        if(matchResult){
            //已存在，档案失效
            if (existFileIds.contains(oldExpId)) {
                return this.invalidTalentFile (oldExpId ,oldEmployeeId);
            }else {
                return ApiResult.success(ResManager.getLocaleString("因员工当前无生效中的人才档案，无需失效人才档案。","MsgSubApplicationService_24","tdc-tlmg-business"));
            }
        }else {
            return CommonUtils.buildApiResult(false , ResManager.getLocaleString("不满足人才档案范围设置，无需处理人才档案。","MsgSubApplicationService_34","tdc-tlmg-business"));
        }
    }



    //转岗处理(新岗)  兼职/本单位调动/跨单位调动- 之后
    private ApiResult handleAfterTransfer(Long newDepEmpId, Long newEmployeeId, String msgSubNo) {
        TalentFileApplicationService fileService = new TalentFileApplicationService();

        // 1.规则校验
        ApiResult apiResult = this.preAction(newDepEmpId, newEmployeeId, msgSubNo);

        if(!apiResult.getSuccess()){
            return apiResult;
        }

        Map<String, Object> data = (Map<String, Object>) apiResult.getData();
        boolean             matchResult = (boolean) data.get("matchResult");
        long                newExpId    = (long) data.get("empPosOrgRelId");

        // 2.是否存在相同BU的档案
        HRMServiceResult checkResult = fileService.checkSameBuTalentFileByEmpPosOrgRel(Collections.singletonList(newExpId));

        if(!checkResult.isSuccess()){
            return ApiResult.fail(checkResult.getMessage());
        }
        Map<String, Object> checkResultData = (Map<String, Object>) checkResult.getReturnData();
        List<Long>          existFileIds = (List<Long>) checkResultData.get("existTalentFileExpIds");
        // Same decision as the hire path: update when the file exists, create when it does not. An
        // id in neither list is reported as "processing failed".
        List<Long>   notExistTalentFileExpIds=(List<Long>)checkResultData.get("notExistTalentFileExpIds");
        if(matchResult){
            //已存在，档案更新
            if (existFileIds.contains(newExpId)) {
                return this.updateTalentFile(newExpId);
            } else if (notExistTalentFileExpIds.contains(newExpId)) {
                //不存在同BU档案，新建人才档案
                return this.createTalentFile(newExpId);
            }
            return CommonUtils.buildApiResult(false, ResManager.getLocaleString("处理失败。","MsgSubApplicationService_18","tdc-tlmg-business"));
        }else {
            return CommonUtils.buildApiResult(false, ResManager.getLocaleString("不满足人才档案范围设置，无需处理人才档案。","MsgSubApplicationService_34","tdc-tlmg-business"));
        }
    }



    //离退处理
    private ApiResult handleEmployeeTurnOver(Long oldDepEmpId, Long oldEmployeeId, String msgSubNo) {
        TalentFileApplicationService fileService = new TalentFileApplicationService();

        TalentManageApplicationService       talentManageApplicationService   = new TalentManageApplicationService();

        // Only the success of preAction gates this path; the data map it returns is not read here.
        ApiResult apiResult  = this.preAction(oldDepEmpId, oldEmployeeId, msgSubNo);

        if(!apiResult.getSuccess()){
            return apiResult;
        }
        // The check is by employee, not by empPosOrgRel. Without an enabled file, turnover ends as
        // a success with "no active file to invalidate".
        boolean     existEnableFile = fileService.isExistEnableFile(oldEmployeeId);
        if(existEnableFile){
            Map<Long, List<String>>  underWayDataMap = talentManageApplicationService.getInUnderWayData(Sets.newHashSet(oldEmployeeId));

            LOG.info("handleEmployeeTurnOver###underWayDataMap:{}",underWayDataMap);
            // An empty underway map means no running talent-management business blocks
            // termination. Only then does the transactional overload run.
            if(CollectionUtils.isEmpty(underWayDataMap)){
                //离退处理逻辑
               return this.handleEmployeeTurnOver(oldEmployeeId);
            }else {
                List<String>      list                                = underWayDataMap.getOrDefault(oldEmployeeId, new ArrayList<>());
                // Any underway business stops the termination. Its entries are listed in the
                // failure message, so the user can finish them first.
                LocaleString inUnderWayReason = getInUnderWayReason(list);
                return  CommonUtils.buildApiResult(false, inUnderWayReason);
            }

        }else {
            return ApiResult.success(ResManager.getLocaleString("因员工当前无生效中的人才档案，无需失效人才档案。","MsgSubApplicationService_24","tdc-tlmg-business"));
        }


    }


    /**
     * Numbers the entries from 1, each followed by a space. For example, ["A","B"] gives "1、A 2、B
     * ", which fills the %s of the message. An empty list gives an empty path.
     */
    private LocaleString getInUnderWayReason(List<String> list) {
        StringBuilder sb=new StringBuilder();
        for (int i = 0; i <list.size() ; i++) {
            sb.append(i+1).append("、").append(list.get(i)).append(" ");
        }
        return CommonUtils.getLocaleString("因员工有在途的人才管理业务，人才档案自动失效失败。在途业务详见如下路径：%s",
                "MsgSubApplicationService_27", "tdc-tlmg-business",sb.toString());
    }
    /**
     * Returns null on success, which changeInPerService reads as "continue". On the way it writes
     * newPersonId/oldPersonId, newEmployeeId/oldEmployeeId and newDepEmpId/oldDepEmpId into
     * messageBody from the change record found by recordId.
     */
    private ApiResult buildMessageBody (Map<String, Object> messageBody) {
        ExternalService service=new ExternalService();
        Map<String, Object> returnData = service.getPerIdByChgCategoryId((Long)messageBody.get("recordId"));
        // A call fails when its map is empty or when its success flag is false. Either case stops
        // processing before any id keys are written.
        if (CollectionUtils.isEmpty(returnData) || !(Boolean)returnData.get("success")) {
            LOG.error("Changed-transaction-records-cannot-be-queried-by-recordId,errorMsg:{}",returnData.get("errorMsg"));
            return CommonUtils.buildApiResult(false, ResManager.getLocaleString("查询人事事务变动记录信息失败。", "MsgSubApplicationService_3", "tdc-tlmg-business"));
        }
        Map<String,Object> data=(Map<String,Object>) returnData.get("data");
        LOG.info("tlmg-getPerIdByChgCategoryId:{}",data);
        List<Map<String, Map<String, Object>>> perIdList = (List<Map<String, Map<String, Object>>>) data.get("data");
        perIdList.forEach(perIdMap -> {
            Map<String, Object> empMap = perIdMap.get("hrpi_employee");
            Map<String, Object> depMap = perIdMap.get("hrpi_depemp");
            Map<String, Object> personMap = perIdMap.get("hrpi_person");
            // A person boid is written to both the new and the old keys, because the person does
            // not change within one record. A null or 0 boid is skipped, so getOrDefault later
            // still yields 0L.
            if (!CollectionUtils.isEmpty(personMap)) {
                Object value = personMap.get("boid");
                if (!Objects.isNull(value)  && (Long)value != 0L) {
                    messageBody.put("newPersonId", value);
                    messageBody.put("oldPersonId", value);
                }
            }
            // The employee boid is handled the same way: the same value goes under both keys, and
            // null or 0 leaves the keys unset.
            if (!CollectionUtils.isEmpty(empMap)) {
                Object value = empMap.get("boid");
                if (!Objects.isNull(value) && (Long)value != 0L) {
                    messageBody.put("newEmployeeId", value);
                    messageBody.put("oldEmployeeId", value);
                }
            }
            if (!CollectionUtils.isEmpty(depMap)) {
                // chgmode decides which depemp key is filled: "0" is the new position and "2" the
                // original one; other values are ignored. A transfer record is expected to carry
                // one entry of each kind. When there are several entries, later ones overwrite
                // earlier ones.
                String depChgMode = (String)depMap.get("chgmode");
                //0：新任职，2：原任职
                switch(depChgMode) {
                    case "0":
                        messageBody.put("newDepEmpId", depMap.get("boid"));
                        break;
                    case "2":
                        messageBody.put("oldDepEmpId", depMap.get("boid"));
                        break;
                    default:
                        break;
                }
            }
        });
        LOG.info("tlmg-messageBody:{}",messageBody);
        return null;
    }

    /**
     * Terminates the talent file for a leaving employee inside one transaction. It updates the
     * talent-management list, terminates the file against the employee's current version of the
     * enterprise relation, and releases the talent-development certificate for each of the
     * employee's persons. It returns terminateFile's result, or a failure when any step fails.
     */
    private ApiResult handleEmployeeTurnOver(Long oldEmployeeId) {
        TalentFileApplicationService fileService = new TalentFileApplicationService();

        TalentManageApplicationService talentManageApplicationService = new TalentManageApplicationService();

        HRApplicationService hrService               = new HRApplicationService();

        ApiResult  apiResult = new ApiResult();
        //事务
        TXHandle txhandle = TX.required();
        try {
            //更新人才档案登记表
            talentManageApplicationService.updateTalentManageList(Lists.newArrayList(oldEmployeeId),"2");

            // The iscurrentversion = "1" filter picks the employee's current enterprise-relation
            // version. That record, with its labor relation type and status, is what terminateFile
            // works from.
            DynamicObject expDy = hrService.empEntRelQueryOneByFilter("id,employee.id,laborreltype.id,laborrelstatus.id",
                    new QFilter[]{new QFilter("employee","=",oldEmployeeId),new QFilter("iscurrentversion","=","1")});
            //人才档案失效处理函数
            apiResult = fileService.terminateFile( oldEmployeeId, expDy);

            List<Map<String, Object>> listEmployees  =  hrService.listEmployees(  Lists.newArrayList(oldEmployeeId));

            // Collects the person ids of the employee records. Only a non-empty list triggers the
            // certificate release below.
            List<Long> listPersons =  listEmployees.stream().map((map) ->  (Long) map.get("person")).collect(Collectors.toList());

            if(!CollectionUtils.isEmpty(listPersons) ){
                //释放人才发展许可
                TDCSCertCommonHelper.releaseCertByPersonId("250E313JJAPH","tlmg_talentfile",listPersons);
            }
        } catch (Exception exc) {
            // Any failure marks the transaction for rollback and is reported as a failure, even
            // when terminateFile had already answered success.
            LOG.error(exc);
            //回滚事务
            txhandle.markRollback();
            return CommonUtils.buildApiResult(false, ResManager.getLocaleString("处理失败。","MsgSubApplicationService_18","tdc-tlmg-business"));
        }finally {
            //关闭事务
            txhandle.close();
        }



        return apiResult;
    }
}
