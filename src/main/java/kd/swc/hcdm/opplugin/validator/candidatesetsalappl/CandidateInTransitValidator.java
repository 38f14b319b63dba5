/*
 * Validates candidate salary-setting bills on save, submit and workflow-validation operations,
 * blocking a candidate whose onboarding bill points to an employee who already has pending
 * employee salary adjustment bills or in-progress salary adjustment records. Onboarding info ids
 * from every bill's person entries are first resolved in bulk: onboarding bill to depemp, depemp
 * to employee, and employee to all of that employee's depemps. Two lookups are then fetched once
 * for the whole batch: pending adjustment bills keyed by employee, and in-progress records keyed
 * by depemp. Each bill's first person entry is then checked, the bill check before the record
 * check.
 */
package kd.swc.hcdm.opplugin.validator.candidatesetsalappl;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.gbs.core.bizrule.validate.validator.AbstractBizRuleBaseValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.helper.CommonHcdmBizHelper;

/**
 * Description 候选人定调薪流程中校验
 */
public class CandidateInTransitValidator extends AbstractBizRuleBaseValidator {
    /**
     * Only these operation keys trigger validation; any other key returns at once without any
     * query.
     */
    private static final Set<String> OPERATE_KEYS = Sets.newHashSet("save", "submit",
            "submiteffect", "donothing_wfvalidate");

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (!OPERATE_KEYS.contains(operateKey) || ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // The switch is compared as a string, so only an exact "true" skips the check; any other
        // value, including null, lets validation run.
        if("true".equals(CommonHcdmBizHelper.isSkipCheckInTransitForCandidateBill())){
            //跳过校验
            return;
        }
        // Ids from all bills are gathered so that each helper query runs once per batch instead of
        // once per bill.
        Set<Long> onBrdInfoIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        //获取所有待检测的人员所有的onBrdInfoIdSet
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            DynamicObjectCollection personEntries = dy.getDynamicObjectCollection("candsetsalperson");
            // Every person entry is collected here, although the per-bill loop below checks only
            // the first entry of each bill.
            for (DynamicObject personEntry : personEntries) {
                onBrdInfoIdSet.add(personEntry.getLong("onbrdinfo"));
            }
        }

        //onBrdBillIdToDepempIdMap: onBrdBillId -> depemp
        Map<Long, Long> onBrdBillIdToDepempIdMap = CandidateSetSalApplyHelper.getDepEmpIdByOnBrdBillId(onBrdInfoIdSet);
        //所有入职单对应的员工信息
        Set<Long> depEmpIds = Sets.newHashSet(onBrdBillIdToDepempIdMap.values());
        // depEmpEmployeeIdMap: depemp -> employee
        Map<Long, Long> depEmpEmployeeIdMap = CommonHcdmBizHelper.queryEmployeeByDepEmp(depEmpIds);
        Set<Long> employeeIds = new HashSet<>(depEmpEmployeeIdMap.values());
        //employeeDepEmp: employee -> depEmp(s)
        Map<Long, Set<Long>> employeeDepEmp = CommonHcdmBizHelper.queryDepEmpByEmployee(employeeIds);
        // Flattens every depemp of every employee found, so records held under another depemp of
        // the same person are also caught; for example, onboarding bill to depemp 10 to employee
        // 7, with employee 7 owning depemps {10, 11}, yields {10, 11}.
        Set<Long> moreDepempIds = new HashSet<>(depEmpIds.size());
        for (Set<Long> value : employeeDepEmp.values()) {
            moreDepempIds.addAll(value);
        }

        //未审批的员工定调薪申请 --- checkCandidateExists
        Map<Long, Set<String>> invalidAdjApprBillMap = CommonHcdmBizHelper.getInvalidAdjBillByEmployeeId(employeeIds);
        //存在进行中的初始化数据 --- check init exists
        Map<Long, List<DynamicObject>> invalidAdjRecords = CommonHcdmBizHelper.getInvalidAdjRecordByDepEmpId(moreDepempIds);


        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection personDys = dynamicObject.getDynamicObjectCollection("candsetsalperson");
            // Null when the bill has no person entries, in which case both checks return false and
            // the bill passes.
            DynamicObject personDy = getPersonDy(personDys);
            // The record check runs only when the bill check added no error, so each bill receives
            // at most one of the two messages.
            if (!checkOnBrdBill(onBrdBillIdToDepempIdMap, depEmpEmployeeIdMap, invalidAdjApprBillMap, dataEntity, personDy)) {
                checkOnBrdRecord(onBrdBillIdToDepempIdMap, depEmpEmployeeIdMap, employeeDepEmp, invalidAdjRecords, dataEntity, personDy);
            }
        }

    }

    /**
     * Returns the first person entry, or null for a null or empty collection.
     */
    private DynamicObject getPersonDy(DynamicObjectCollection personDys) {
        if (!CollectionUtils.isEmpty(personDys)) {
            return personDys.get(0);
        }
        return null;
    }

    /**
     * Returns true only when it added an error; it returns false when the record map is empty, the
     * person is null, the onboarding id has no depemp, or no record is found.
     */
    private boolean checkOnBrdRecord(Map<Long, Long> onBrdBillIdToDepempIdMap,
                                     Map<Long, Long> depEmpEmployeeIdMap,
                                     Map<Long, Set<Long>> employeeDepEmp,
                                     Map<Long, List<DynamicObject>> invalidAdjRecords,
                                     ExtendedDataEntity dataEntity, DynamicObject personDy) {
        // An empty map means no depemp has in-progress records, so no lookup can match and the
        // check is skipped.
        if(!CollectionUtils.isEmpty(invalidAdjRecords)) {
            if (personDy == null) {
                return false;
            }
            //存在进行中的初始化数据 --- check init exists
            //直接对初始化记录进行校验 + 入职单找到最新的员工，员工所有的初始化记录进行校验
            boolean pass = true;
            long onBrdInfoId = personDy.getLong("onbrdinfo");
            Long depEmpId = onBrdBillIdToDepempIdMap.get(onBrdInfoId);
            if(Objects.nonNull(depEmpId)) { //如果入职单对应的onBrdInfoId无效，不再校验
                //校验待处理中的初始化数据
                List<DynamicObject> invalidAdjRecordList = invalidAdjRecords.get(depEmpId);
                if(!CollectionUtils.isEmpty(invalidAdjRecordList)){ //当前入职单对应的原始员工存在待处理的初始化数据
                    pass = false;
                    String msg = ResManager.loadKDString("{0}{1}已存在定调薪记录，无法创建候选人定薪申请单。", "CandidateValidator_6",
                            "swc-hcdm-opplugin", personDy.getString("employeeno"), personDy.getString("name"));
                    addErrorMessage(dataEntity, msg);

                } else {
                    //如果入职单对应的原始员工depEmpId不存在定调薪记录，检查这个员工的所有其他的历史数据也不能存在
                    Long employeeId = depEmpEmployeeIdMap.get(depEmpId)==null ? 0L : depEmpEmployeeIdMap.get(depEmpId);
                    Set<Long> moreDepEmpIds = employeeDepEmp.get(employeeId); //获取employeeId下所有的depEmpId
                    if (!CollectionUtils.isEmpty(moreDepEmpIds)) {
                        // Scans the employee's other depemps; break stops at the first one with
                        // records, so one message is added per bill.
                        for (Long moreDepEmpId : moreDepEmpIds) {
                            if(!CollectionUtils.isEmpty(invalidAdjRecords.get(moreDepEmpId))){
                                pass = false;
                                String msg = ResManager.loadKDString("{0}{1}已存在定调薪记录，无法创建候选人定薪申请单。", "CandidateValidator_6",
                                        "swc-hcdm-opplugin", personDy.getString("employeeno"), personDy.getString("name"));
                                addErrorMessage(dataEntity, msg);
                                break;
                            }
                        }
                    }
                }
            }

            if(!pass) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when it added an error; an empty bill map, a null person or an unresolved
     * onboarding id return false.
     */
    private boolean checkOnBrdBill(Map<Long, Long> onBrdBillIdToDepempIdMap,
                                   Map<Long, Long> depEmpEmployeeIdMap,
                                   Map<Long, Set<String>> invalidAdjApprBillMap,
                                   ExtendedDataEntity dataEntity, DynamicObject personDy) {
        if(!CollectionUtils.isEmpty(invalidAdjApprBillMap)) {
            //未审批的员工定调薪申请 --- checkCandidateExists
            if (personDy == null) {
                return false;
            }
            boolean pass = true;
            long onBrdInfoId = personDy.getLong("onbrdinfo");
            Long depEmpId = onBrdBillIdToDepempIdMap.get(onBrdInfoId);
            if(Objects.nonNull(depEmpId)) { //如果入职单对应的onBrdInfoId无效，不再校验
                // Missing employee falls back to 0, as in the record check.
                Long employeeId = depEmpEmployeeIdMap.get(depEmpId)==null ? 0L : depEmpEmployeeIdMap.get(depEmpId);
                // Pending bills are keyed by employee, so a bill raised under any depemp of that
                // employee blocks the candidate.
                Set<String> billNos = invalidAdjApprBillMap.get(employeeId);
                if(!CollectionUtils.isEmpty(billNos)) { //存在单据需要检测
                    pass = false;
                    String msg = ResManager.loadKDString("{0}{1}已存在员工定调薪申请单，无法创建候选人定薪申请单。", "CandidateValidator_5",
                            "swc-hcdm-opplugin", personDy.getString("employeeno"), personDy.getString("name"));
                    addErrorMessage(dataEntity, msg);
                }
            }

            if(!pass) {
                return true;
            }
        }
        return false;
    }

}
