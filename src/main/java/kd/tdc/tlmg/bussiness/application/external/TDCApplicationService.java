/*
 * Wraps remote calls to other HR services for one employee's talent records: nominations, tenure,
 * interviews, review results, applications, performance results and reserve-talent pool entries.
 * Each method packs its arguments and calls HRMServiceHelper by app, service and method name. It
 * then logs the outcome and casts the returned object to the shape it expects. A failing call is
 * caught and logged, so callers mostly get an empty list or array rather than an exception, while
 * getReserveTalentRecord returns null instead. The methods share no state beyond the logger and
 * can be called in any order.
 */
package kd.tdc.tlmg.bussiness.application.external;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class TDCApplicationService {
	
	private static final Log LOG = LogFactory.getLog(TDCApplicationService.class);

	/**
	 * Sends employeeId and the date range as one map under the keys employeeId, startDate and
	 * endDate. The return data is used only when the result reports success; otherwise the empty
	 * list created first is returned.
	 */
	public List<Map<String, Object>> listNominateRecord(Long employeeId, Date startDate,Date endDate) {
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> params = new HashMap<>(3);
		params.put("employeeId", employeeId);
		params.put("startDate", startDate);
		params.put("endDate", endDate);
		HRMServiceResult result = null;
		try {
			result = (HRMServiceResult) HRMServiceHelper.invokeBizService("tdc", "cadm",
					"ICADMService", "getNominateRecord", new Object[] { params });
		} catch (Exception e) {
			LOG.error("listNominateRecord error!-->employeeId:{},startDate:{},endDate:{}",
					employeeId, startDate, endDate, e);

		}
		if (result != null && result.isSuccess()) {
			list = (List<Map<String, Object>>) result.getReturnData();
		}
		LOG.info("listNominateRecord-->employeeId:{},startDate:{},endDate:{} ,return result:{}",
				employeeId, startDate, endDate, list);
		return list;
	}
	
	/**
	 * Uses the same request shape and fallback as listNominateRecord, but calls getTenureRecord.
	 */
	public List<Map<String, Object>> listTenureRecord(Long employeeId, Date startDate,Date endDate) {
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> params = new HashMap<>(3);
		params.put("employeeId", employeeId);
		params.put("startDate", startDate);
		params.put("endDate", endDate);
		HRMServiceResult result = null;
		try {
			result = (HRMServiceResult) HRMServiceHelper.invokeBizService("tdc", "cadm",
					"ICADMService", "getTenureRecord", new Object[] { params });
		} catch (Exception e) {
			LOG.error("listNominateRecord error!-->employeeId:{},startDate:{},endDate:{}",
					employeeId, startDate, endDate, e);

		}
		if (result != null && result.isSuccess()) {
			list = (List<Map<String, Object>>) result.getReturnData();
		}
		LOG.info("listNominateRecord-->employeeId:{},startDate:{},endDate:{} ,return result:{}",
				employeeId, startDate, endDate, list);
		return list;
	}
	
	/**
	 * The interview service takes a list of employees, so the single id is wrapped. Its reply is a
	 * map keyed by employee id as a string, whose value holds the records under "data". If the
	 * call throws, the empty map stays in place and an empty list is returned.
	 */
	public List<Map<String, Object>> listInterviewRecord(Long employeeId, Date startDate,Date endDate) {
		List<Map<String, Object>> list = new ArrayList<>();
		List<Long> employeeList = Collections.singletonList(employeeId);
		Map<String, Object> result = new HashMap<>(16);
		try {
			result = (Map<String, Object>) HRMServiceHelper.invokeBizService("tsc", "tsirm",
					"IInterviewCtlInfoService", "getInterviewRecord", new Object[]{employeeList, startDate, endDate});
		} catch (Exception e) {
			LOG.error("listInterviewRecord error!-->employeeId:{},startDate:{},endDate:{}",
					employeeId, startDate, endDate, e);
		}
		LOG.info("listInterviewRecord-->employeeId:{},startDate:{},endDate:{} ,return result:{}",
				employeeId, startDate, endDate, result);
		if (result.isEmpty()) {
			return list;
		}
		// Example: for employeeId 42 the records are read from result.get("42") and then from its
		// "data" entry.
		Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) result.get(employeeId.toString());
		list = data.get("data");
		return list;
	}
	
	/**
	 * Returns the review results exactly as received for the employee and endDate. When the call
	 * throws, the zero-length array set first is returned instead.
	 */
	public DynamicObject[] listInventoryRecord(Long employeeId,Date endDate) {
		DynamicObject[] result = new DynamicObject[0];
		try {
			result = (DynamicObject[]) HRMServiceHelper.invokeBizService("tdc", "tdcs",
					"IReviewResultService", "listReviewResult", new Object[] { employeeId,endDate });
		} catch (Exception e) {
			LOG.error("listInventoryRecord error!-->employeeId:{},endDate:{}",
					employeeId, endDate, e);
		}
		LOG.info("listInventoryRecord-->employeeId:{},endDate:{} ,return result:{}",employeeId,endDate, result);
		return result;
	}
	
	/**
	 * Reads the detail rows stored in the reply under the id as a string. Only rows with a
	 * non-empty interviewTotalResult are kept, and they are ordered by interviewTime parsed with
	 * the year-month-day hour-minute-second pattern.
	 */
	public List<Map<String, Object>> listInterviewDetail(Long id) {
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> result = new HashMap<>(16);
		try {
			result = (Map<String, Object>) HRMServiceHelper.invokeBizService("tsc", "tsirm",
					"IInterviewCtlInfoService", "getInterviewDetail", new Object[]{id});
		} catch (Exception e) {
			LOG.error("listInterviewRecord error!-->id:{}", id, e);
		}
		LOG.info("listInterviewRecord-->employeeId:{},startDate:{},endDate:{} ,return result:{}",
				id, result);
		if (result.isEmpty()) {
			return list;
		}
		List<Map<String, Object>> relList = (List<Map<String, Object>>) result.get(id.toString());
		// Reversing nullsLast puts later interview times first and moves any row whose time parses
		// to null ahead of all dated rows.
		relList = relList.stream()
				.filter(map -> map.get("interviewTotalResult")!=null && !HRStringUtils.isEmpty(map.get("interviewTotalResult").toString()))
				.sorted(Comparator.comparing(cmap -> DateUtils.stringToDate(cmap.get("interviewTime").toString(), DatePattern.YYYY_MM_DD_HH_MM_SS), Comparator.nullsLast(Date::compareTo).reversed()))
				.collect(Collectors.toList());
		return relList;
	}

	/**
	 * The reply is a map carrying a boolean under "isSuccess" and the rows under "data". Rows are
	 * returned only when the call did not throw and isSuccess is true; otherwise an empty list is
	 * returned.
	 */
	public List<Map<String, Object>> queryApplyInfoByEmployeeId(Long employeeId,List<Map<String, Object>> params) {
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> result = null;
		try {
			result = (Map<String, Object>) HRMServiceHelper.invokeBizService("tdc", "tjga",
					"ITJGAService", "queryApplyInfoByEmployeeId", new Object[] { employeeId, params });
		} catch (Exception e) {
			LOG.error("queryApplyInfoByEmployeeId error!-->employeeId:{},params:{}", employeeId, params, e);
		}
		LOG.info("queryApplyInfoByEmployeeId-->employeeId:{},result:{}", employeeId, result);
		if (result != null && (boolean)result.get("isSuccess")) {
			list = (List<Map<String, Object>>) result.get("data");
		}
		return list;
	}

	/**
	 * Asks the personnel service for all performance results of the employee, passing the id in a
	 * one-element list plus a true flag. Any exception, including one from the filtering or
	 * sorting below, is logged and turns into an empty list.
	 */
	public List<DynamicObject> getPerformanceRecord(Long employeeId, Date endDate) {
		try {
			LOG.info("getPerformanceRecord employeeId:{},endDate:{}", employeeId, endDate);
			List<DynamicObject> result = (List<DynamicObject>) HRMServiceHelper.invokeHRMPService("hrpi",
					"IHRPIPerfResultService", "queryPerfResultByEmployee",
					new Object[]{Lists.newArrayList(employeeId), true});
			if (CollectionUtils.isEmpty(result)) {
				LOG.info("getPerformanceRecord result is empty");
				return Collections.emptyList();
			}
			Comparator<DynamicObject> periodStartDateCompare = Comparator.comparing(
					performanceRecord -> performanceRecord.getDate("periodstartdate"),
					Comparator.nullsFirst(Date::compareTo).reversed());
			Comparator<DynamicObject> periodEndDateCompare = Comparator.comparing(
					performanceRecord -> performanceRecord.getDate("periodenddate"),
					Comparator.nullsFirst(Date::compareTo).reversed());
			List<DynamicObject> performanceRecords = result;
			// When endDate is null or falls on the same day as the fixed date literal, every
			// result is kept. Otherwise only results that have a period end date and for which
			// dayAfter(endDate, end) holds survive, and an empty filter result ends the method
			// early.
			if (endDate != null && !HRDateTimeUtils.dayEquals(endDate,
					DateUtil.toDate(DateUtil.toLocalDate("2999-12-31")))) {
				performanceRecords = result
						.stream()
						.filter(performanceRecord -> performanceRecord.getDate("periodenddate") != null &&
								HRDateTimeUtils.dayAfter(endDate, performanceRecord.getDate("periodenddate")))
						.collect(Collectors.toList());
				if (CollectionUtils.isEmpty(performanceRecords)) {
					LOG.info("getPerformanceRecord performanceRecords is empty");
					return Collections.emptyList();
				}
			}
			// Sorts by newest period start first and breaks ties by newest period end. Reversing
			// nullsFirst sends records without a date to the end.
			return performanceRecords
					.stream()
					.sorted(periodStartDateCompare.thenComparing(periodEndDateCompare))
					.collect(Collectors.toList());
		} catch (Exception e) {
			LOG.error("getPerformanceRecord error", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Looks up the employee's pool entries with only the listed fields. They are filtered to pool
	 * entry dates before endDate and ordered by entry date, then exit date, both newest first.
	 * result stays null if the call throws.
	 */
	public DynamicObject[] getReserveTalentRecord(long employeeId, Date endDate) {
		DynamicObject[] result = null;
		try {
			LOG.info("getReserveTalentRecord employeeId:{},endDate:{}", employeeId, endDate);
			String selectProperties = "talentpool.name,inpoolstatus,intopooltype.name,intopooldate,outofpooldate,outofpooltype,inpooltime,currmatchdegree,targetcompetency";
			String orderBy = "intopooldate desc,outofpooldate desc";
			QFilter filter = new QFilter("intopooldate", "<", endDate);
			result = (DynamicObject[]) HRMServiceHelper.invokeBizService("tdc", "tdcs",
					"ITalentPoolService", "getReserveTalentByEmployeeId", new Object[]{employeeId,
							selectProperties, orderBy, filter});
		} catch (Exception e) {
			LOG.error("getReserveTalentRecord error", e);
		}
		return result;
	}
}
