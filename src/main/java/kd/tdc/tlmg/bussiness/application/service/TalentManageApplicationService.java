/*
 * Serves the talent-management roster with employee-to-person mapping built on
 * HRApplicationService.listEmployees, the remaining licence count, the employees' open underway
 * businesses, and status changes on the register rows loaded and saved through
 * TalentManageDomainService. The methods share nothing but one static repository for
 * tlmg_underwaybusiness. getEmpIdByPId expects a map produced by getEmpIdPidMap, and
 * getPidByEmployee chains through it.
 */
package kd.tdc.tlmg.bussiness.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.domain.roster.service.TalentManageDomainService;

/**
 * @description: 人才管理应用Service：员工与自然人、许可余量、在途业务及人才管理登记表
 **/
public class TalentManageApplicationService {

    private static final HRBaseServiceHelper UNDERWAY_BUSINESS_REPOSITORY = new HRBaseServiceHelper("tlmg_underwaybusiness");

    /**
     * employee id → person id, for the employees that have a person.
     */
    public Map<Long, Long> getEmpIdPidMap(List<Long> employeeIds) {
        Map<Long, Long> empIdPidMap = new HashMap<>(16);
        // Employees whose person is null are skipped, and a repeated id keeps the last person. In
        // Example, [201] gives {201=101}.
        new HRApplicationService().listEmployees(employeeIds).stream()
                .filter(employee -> !Objects.isNull(employee.get("person")))
                .forEach(employee -> empIdPidMap.put((Long) employee.get("id"), (Long) employee.get("person")));
        return empIdPidMap;
    }

    /**
     * Reverse lookup over the whole map: every employee whose person is in the list is kept, so
     * two employees of one person both come back.
     */
    public Set<Long> getEmpIdByPId(Map<Long, Long> empIdPidMap, List<Long> personIds) {
        return empIdPidMap.entrySet().stream().filter(entry -> personIds.contains(entry.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    public List<Long> getPidByEmployee(Set<Long> employeeIds) {
        // Values keep duplicates when employees share a person, and their order follows the
        // HashMap.
        return new ArrayList<>(getEmpIdPidMap(new ArrayList<>(employeeIds)).values());
    }

    /**
     * 剩余的人才发展许可数量
     */
    public int getCertCount() {
        // Both arguments are fixed and passed as they stand to the licence helper.
        return TDCSCertCommonHelper.getRemainingCertCount("250E313JJAPH", "tlmg_talentfile");
    }

    /**
     * employee id → paths of the employee's underway talent-management businesses; employees
     * without one are absent.
     */
    public Map<Long, List<String>> getInUnderWayData(Set<Long> employeeIds) {
        // Only rows with status "1" count. The turnover test's single row for employee 201 yields
        // {201=[its path]}.
        DynamicObject[] underways = UNDERWAY_BUSINESS_REPOSITORY.query("employee,path", new QFilter[]{
                new QFilter("employee", "in", employeeIds), new QFilter("status", "=", "1")});
        return Arrays.stream(underways).collect(Collectors.groupingBy(underway -> underway.getLong("employee"),
                Collectors.mapping(underway -> underway.getString("path"), Collectors.toList())));
    }

    /**
     * Sets the status of the employees' rows of the talent-management register.
     */
    public void updateTalentManageList(List<Long> employeeIds, String status) {
        TalentManageDomainService talentManageDomainService = new TalentManageDomainService();
        // Loads the employees' full register rows, sets the status on each in memory, and writes
        // them all back with one update. The turnover test expects status "2" afterwards.
        DynamicObject[] talentManages = talentManageDomainService.loadDynamicObjectArray(
                new QFilter[]{new QFilter("employee", "in", employeeIds)});
        Arrays.stream(talentManages).forEach(talentManage -> talentManage.set("status", status));
        talentManageDomainService.update(talentManages);
    }
}
