/*
 * Validates employee salary adjustment application bills by running three in-transit checks on
 * every person in each bill, unless the skip switch is the string "true". For each bill, all
 * person ids are loaded, split into batches of BATCH_SIZE, and each batch's person rows are
 * fetched and passed to the checks. One check finds other pending adjustment bills for the same
 * employee, one finds in-transit candidate salary-setting bills for the same adjustment file, and
 * one finds in-progress initialisation records for that file. The checks are independent and each
 * adds fatal errors, so one person can get up to three messages.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import com.google.common.base.Joiner;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.gbs.core.bizrule.validate.validator.AbstractBizRuleBaseValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Description 定调薪申请单在途校验
 */
public class ApplyBillInTransitValidator extends AbstractBizRuleBaseValidator {
    /**
     * Caps ids per person-data query; for example, 1200 persons become batches of 500, 500 and
     * 200, each queried and checked separately.
     */
    public static final int BATCH_SIZE = 500;

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        // Only the exact string "true" skips; null or any other value runs the checks.
        if("true".equals(CommonHcdmBizHelper.isSkipCheckInTransitForAdjApprBill())){
            //跳过校验
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The attribution type code is read through the salary adjustment reason and passed on
            // to the candidate check.
            String attributionTypeStr = dataEntity.getDataEntity().getString("salaryadjrsn.attributiontype");
            AdjAttributionType attributionType = AdjAttributionType.getByCode(attributionTypeStr);
            inTransitCheck(dataEntity, attributionType);
        }
    }

    private void inTransitCheck(ExtendedDataEntity dataEntity, AdjAttributionType attributionType) {
        List<Long> allAdjApprPersonId = DecAdjApprGridHelper.queryAllAdjPersonId(dataEntity.getDataEntity().getLong("id"));
        // A bill with no persons needs no check.
        if(allAdjApprPersonId == null || allAdjApprPersonId.isEmpty()) {
            return;
        }
        List<List<Long>> partition = ListUtils.partition(allAdjApprPersonId, BATCH_SIZE);
        partition.forEach(list -> {
            // Rows are loaded per batch; an empty result skips all three checks for that batch.
            DynamicObject[] adjApprPersonData = DecAdjApprGridHelper.getAdjApprPersonDataWithOrder(dataEntity.getDataEntity().getLong("id"), list);
            if (adjApprPersonData != null && adjApprPersonData.length > 0) {
                checkRepeatDecAdj(dataEntity, adjApprPersonData);
                checkCandidateExists(dataEntity, attributionType, adjApprPersonData);
                checkInitExists(dataEntity, adjApprPersonData);
            }
        });
    }

    private void checkRepeatDecAdj(ExtendedDataEntity dataEntity, DynamicObject[] adjApprPersonData) {
        if (dataEntity == null || ArrayUtils.isEmpty(adjApprPersonData)) {
            return;
        }
        Set<Long> depEmpIds = new HashSet<>(adjApprPersonData.length);
        // Each person's depemp id is collected so employees and their pending bills are queried
        // once per batch.
        Arrays.stream(adjApprPersonData).forEach(obj -> depEmpIds.add(obj.getLong("adjfile.depemp.id")));

        Map<Long, Long> depEmpAndEmployeeId = CommonHcdmBizHelper.queryEmployeeByDepEmp(depEmpIds);

        Set<Long> employeeIds = new HashSet<>(depEmpAndEmployeeId.values());
        Map<Long, Set<String>> adjBillMap = CommonHcdmBizHelper.getInvalidAdjBillByEmployeeId(employeeIds);

        String repeatOldBillMessage = ResManager.loadKDString("档案编号{0}: {1}（{2}） 在单据编号（{3}）员工定调薪申请单中已有正在进行中的定调薪。", "DecAdjApprBaseValidator_4", "swc-hcdm-opplugin");
        for (DynamicObject adjPerson : adjApprPersonData) {
            Long depempId = adjPerson.getLong("adjfile.depemp.id");
            Long employeeId = depEmpAndEmployeeId.get(depempId);
            // Persons whose depemp has no employee, or whose employee has no pending bill, are
            // skipped.
            if (employeeId != null && MapUtils.isNotEmpty(adjBillMap) && adjBillMap.containsKey(employeeId)) {
                Set<String> billnoSet = adjBillMap.get(employeeId);
                //排除本定调薪申请单
                billnoSet.remove(dataEntity.getDataEntity().getString("billno"));
                if (CollectionUtils.isNotEmpty(billnoSet)) {
                    //exist on going dec billno
                    String adjFileNumber = adjPerson.getString("adjfile.number");
                    String personName = adjPerson.getString("name");
                    String empNumber = adjPerson.getString("number");
                    // Placeholders are filled in order with adjustment file number, name, person
                    // number and the comma-joined remaining bill numbers.
                    String formatMsg = MessageFormat.format(repeatOldBillMessage, adjFileNumber, personName, empNumber, Joiner.on(",").join(billnoSet));
                    addFatalErrorMessage(dataEntity, formatMsg);
                }
            }
        }
    }

    /**
     * 校验人员档案是否存在在途的候选人定薪申请单
     */
    private void checkCandidateExists(ExtendedDataEntity dataEntity, AdjAttributionType attributionType, DynamicObject[] adjApprPersonData) {
        Set<Long> adjFileIdSet = Arrays.stream(adjApprPersonData).map(dyObj -> dyObj.getLong("adjfile.id")).collect(Collectors.toSet());
        Map<Long, Set<String>> inTransitCandSetSalApplications = getInTransitCandSetSalApplications(adjFileIdSet, attributionType);

        // With no in-transit candidate bills for any file in the batch, no person can match.
        if (inTransitCandSetSalApplications.isEmpty()) {
            return;
        }
        for (DynamicObject billEntry : adjApprPersonData) {
            // 获取定调薪人员中的id
            long adjFileId = billEntry.getLong("adjfile.id");
            String name = billEntry.getString("name");
            String number = billEntry.getString("number");
            Set<String> candidateBillNos = inTransitCandSetSalApplications.get(adjFileId);

            if (candidateBillNos != null && !candidateBillNos.isEmpty()) {
                // Bill numbers are joined in the order kept by the LinkedHashSet built below.
                String billNos = String.join(",", candidateBillNos);
                addFatalErrorMessage(dataEntity, HCDMErrInfoEnum.ADJ_APPR_BILL_EMPLOYEE_EXISTS_CANDIDATE.getMsg(new Object[]{ name, number, billNos }));
            }
        }

    }

    /**
     * 按人员档案汇总非C状态的候选人定薪申请单编号，查询失败时视为不存在
     */
    private Map<Long, Set<String>> getInTransitCandSetSalApplications(Set<Long> adjFileIdSet, AdjAttributionType attributionType) {
        // Status C is queried as well, but C bills are dropped in the loop below, so only A, B, G
        // and D count as in transit.
        Set<String> statusSet = new HashSet<>(Arrays.asList("A", "B", "G", "D", "C"));

        Map<Long, List<DynamicObject>> adjFileIdAndCandSetSalApplidDysMap = new HashMap<>(16);
        try {
            adjFileIdAndCandSetSalApplidDysMap = CommonHcdmBizHelper.getCandSetSalApplidMapByAdjFile(adjFileIdSet, statusSet);
        } catch (Exception ignored){}
        if (MapUtils.isNotEmpty(adjFileIdAndCandSetSalApplidDysMap)) {
            Map<Long, Set<String>> adjFileIdAndCandSetSalApplidsInTransitMap = new HashMap<>(adjFileIdAndCandSetSalApplidDysMap.size());
            for (Map.Entry<Long, List<DynamicObject>> candSetSalApplidEntry : adjFileIdAndCandSetSalApplidDysMap.entrySet()) {
                Long adjFileId = candSetSalApplidEntry.getKey();
                for (DynamicObject candSetSalApplidBillDy : candSetSalApplidEntry.getValue()) {
                    if (!"C".equals(candSetSalApplidBillDy.getString("billstatus"))) {
                        // The set is created on the first qualifying bill of a file; LinkedHashSet
                        // keeps query order and drops repeated bill numbers.
                        adjFileIdAndCandSetSalApplidsInTransitMap
                                .computeIfAbsent(adjFileId, key -> new LinkedHashSet<>(16))
                                .add(candSetSalApplidBillDy.getString("billno"));
                    }
                }
            }
            return adjFileIdAndCandSetSalApplidsInTransitMap;
        }
        return Collections.emptyMap();
    }

    /**
     * Records are keyed by adjustment file id, and every person whose file has at least one
     * in-progress record gets a fatal error.
     */
    private void checkInitExists(ExtendedDataEntity dataEntity, DynamicObject[] adjApprPersonData) {
        Set<Long> adjFileIdSet = Arrays.stream(adjApprPersonData).map(dyObj -> dyObj.getLong("adjfile.id")).collect(Collectors.toSet());
        Map<Long, List<DynamicObject>> invalidAdjRecordMap = new HashMap<>(16);
        try {
            // An exception here leaves the map empty, so the check adds no errors for this batch.
            invalidAdjRecordMap = CommonHcdmBizHelper.getInvalidAdjRecordByAdjFileId(adjFileIdSet);
        } catch (Exception ignored){}
        if(!MapUtils.isEmpty(invalidAdjRecordMap)) {
            for (DynamicObject billEntry : adjApprPersonData) {
                // 获取定调薪人员中的id
                long adjFileId = billEntry.getLong("adjfile.id");
                String personName = billEntry.getString("name");
                String empNumber = billEntry.getString("number");
                List<DynamicObject> invalidAdjRecord = invalidAdjRecordMap.get(adjFileId);
                if (invalidAdjRecord != null && !invalidAdjRecord.isEmpty()) {
                    // The message is filled with the person's name and number.
                    String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：存在正在进行中的初始化数据，需初始化完成后才能进行定调薪。", "DecAdjApprBaseValidator_8", "swc-hcdm-opplugin"), personName, empNumber);
                    addFatalErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

}
