/*
 * Answers the in-transit checks of salary adjustment work through queries only. Two methods hand
 * back the raw skip-switch system properties. Two others translate between ids: one depemp maps to
 * one employee, and one employee maps to many depemps. getInvalidAdjBillByEmployeeId chains the
 * second translation into a query on application bill persons. The record and candidate lookups
 * share queryGroupByIds, which filters by an id field and a status set and groups the rows by that
 * id.
 */
package kd.swc.hcdm.business.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;

/**
 * Description 定调薪公共查询
 */
public class CommonHcdmBizHelper {
    private static final String DEPEMP = "hrpi_depemp";
    private static final String ADJ_RECORD = "hcdm_salaryadjrecord";
    private static final String ADJ_RECORD_FIELDS = "id,billstatus,adjfile.id,adjfile.depemp.id";
    private static final String CAND_SET_SAL_APPL = "hcdm_candsetsalappl";
    /**
     * Bills and records in these statuses are in transit; C is audited.
     */
    private static final Set<String> IN_TRANSIT_STATUSES = Sets.newHashSet("A", "B", "G", "D");

    /**
     * The property is returned unparsed, and null when it is unset, so how the value is compared
     * is left to the caller.
     */
    public static String isSkipCheckInTransitForCandidateBill() {
        return System.getProperty("hcdm.skipCheckInTransitForCandidateBill");
    }

    public static String isSkipCheckInTransitForAdjApprBill() {
        return System.getProperty("hcdm.skipCheckInTransitForAdjApprBill");
    }

    /**
     * An id with no depemp row is absent from the map rather than mapped to a default.
     */
    public static Map<Long, Long> queryEmployeeByDepEmp(Set<Long> depEmpIds) {
        Map<Long, Long> depEmpEmployeeIdMap = new HashMap<>(depEmpIds.size());
        for (DynamicObject depEmp : QueryServiceHelper.query(DEPEMP, "id,employee.id", new QFilter[]{new QFilter("id", "in", depEmpIds)})) {
            depEmpEmployeeIdMap.put(depEmp.getLong("id"), depEmp.getLong("employee.id"));
        }
        return depEmpEmployeeIdMap;
    }

    /**
     * One employee can hold several depemps. For example, employee 8 with depemps 20 and 21 gives
     * {8=[20, 21]}.
     */
    public static Map<Long, Set<Long>> queryDepEmpByEmployee(Set<Long> employeeIds) {
        Map<Long, Set<Long>> employeeDepEmp = new HashMap<>(employeeIds.size());
        for (DynamicObject depEmp : QueryServiceHelper.query(DEPEMP, "id,employee.id", new QFilter[]{new QFilter("employee.id", "in", employeeIds)})) {
            employeeDepEmp.computeIfAbsent(depEmp.getLong("employee.id"), key -> new HashSet<>()).add(depEmp.getLong("id"));
        }
        return employeeDepEmp;
    }

    /**
     * Bills are found through the persons' depemps, so a bill raised under any depemp of an
     * employee counts for that employee.
     */
    public static Map<Long, Set<String>> getInvalidAdjBillByEmployeeId(Set<Long> employeeIds) {
        Map<Long, Long> depEmpEmployeeIdMap = new HashMap<>();
        // Inverts employee to depemps into depemp to employee, so each person row found below can
        // be traced back to its employee. An employee with no depemp adds no key and never appears
        // in the result.
        queryDepEmpByEmployee(employeeIds).forEach((employeeId, depEmpIds) -> depEmpIds.forEach(depEmpId -> depEmpEmployeeIdMap.put(depEmpId, employeeId)));
        QFilter[] filters = {new QFilter("adjfile.depemp.id", "in", depEmpEmployeeIdMap.keySet()),
                new QFilter("adjapprbill.billstatus", "in", IN_TRANSIT_STATUSES)};
        Map<Long, Set<String>> employeeBillNos = new HashMap<>();
        for (DynamicObject person : QueryServiceHelper.query(DecAdjApprGridHelper.ADJ_APPR_PERSON, "adjapprbill.billno,adjfile.depemp.id", filters)) {
            // The get never misses, because the filter admits only depemps taken from this map.
            // The set keeps a bill listed once even when it holds two depemps of the same
            // employee.
            employeeBillNos.computeIfAbsent(depEmpEmployeeIdMap.get(person.getLong("adjfile.depemp.id")), key -> new HashSet<>())
                    .add(person.getString("adjapprbill.billno"));
        }
        return employeeBillNos;
    }

    /**
     * Groups in-transit record rows by the depemp on each record's file; a depemp with no such
     * record has no key.
     */
    public static Map<Long, List<DynamicObject>> getInvalidAdjRecordByDepEmpId(Set<Long> depEmpIds) {
        return queryGroupByIds(ADJ_RECORD, ADJ_RECORD_FIELDS, "adjfile.depemp.id", depEmpIds, IN_TRANSIT_STATUSES);
    }

    public static Map<Long, List<DynamicObject>> getInvalidAdjRecordByAdjFileId(Set<Long> adjFileIds) {
        return queryGroupByIds(ADJ_RECORD, ADJ_RECORD_FIELDS, "adjfile.id", adjFileIds, IN_TRANSIT_STATUSES);
    }

    /**
     * Unlike the record lookups, this one lets the caller choose which bill statuses count.
     */
    public static Map<Long, List<DynamicObject>> getCandSetSalApplidMapByAdjFile(Set<Long> adjFileIds, Set<String> statuses) {
        return queryGroupByIds(CAND_SET_SAL_APPL, "id,billno,billstatus,adjfile.id", "adjfile.id", adjFileIds, statuses);
    }

    /**
     * Rows whose idField is one of ids and whose billstatus is one of statuses, grouped by idField.
     */
    private static Map<Long, List<DynamicObject>> queryGroupByIds(String entityName, String selectFields, String idField,
                                                                  Set<Long> ids, Set<String> statuses) {
        // Both filters must hold. idField must also appear in selectFields, since each row's group
        // key is read back under that name; all three callers include it.
        QFilter[] filters = {new QFilter(idField, "in", ids), new QFilter("billstatus", "in", statuses)};
        Map<Long, List<DynamicObject>> rowsById = new HashMap<>(ids.size());
        for (DynamicObject row : QueryServiceHelper.query(entityName, selectFields, filters)) {
            rowsById.computeIfAbsent(row.getLong(idField), key -> new ArrayList<>()).add(row);
        }
        return rowsById;
    }
}
