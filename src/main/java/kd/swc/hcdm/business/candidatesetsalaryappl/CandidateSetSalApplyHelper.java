/*
 * Resolves onboarding bill ids to the depemp id each bill references, using one "in" query over
 * the onboarding entity and keying the result by bill id.
 */
package kd.swc.hcdm.business.candidatesetsalaryappl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description 候选人定调薪申请查询
 */
public class CandidateSetSalApplyHelper {
    private static final String ONBRD_BILL = "hom_onbrdinfo";

    /**
     * An id with no onboarding bill is left out.
     */
    public static Map<Long, Long> getDepEmpIdByOnBrdBillId(Set<Long> onBrdBillIds) {
        Map<Long, Long> onBrdBillIdToDepempIdMap = new HashMap<>(onBrdBillIds.size());
        // One query covers the whole set, so the map holds at most one entry per distinct id asked
        // for.
        for (DynamicObject onBrdBill : QueryServiceHelper.query(ONBRD_BILL, "id,depemp.id", new QFilter[]{new QFilter("id", "in", onBrdBillIds)})) {
            onBrdBillIdToDepempIdMap.put(onBrdBill.getLong("id"), onBrdBill.getLong("depemp.id"));
        }
        return onBrdBillIdToDepempIdMap;
    }
}
