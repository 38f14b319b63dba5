/*
 * Runs ApplyBillInTransitValidator on adjustment application bills against in-memory tables reset
 * before each test. Employee 7 owns depemps 10 and 11: person 11 of ADJ-1 uses depemp 10 and file
 * 100, while person 91 of in-transit bill ADJ-9 uses depemp 11. File 100 also carries in-transit
 * candidate bill CAND-5 and a record in status G. File 400 of ADJ-2 carries only status C rows.
 * The cases check the three fatal messages and their order, what passes, the skip switch and a
 * person list larger than BATCH_SIZE.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import static host.Platform.obj;
import static host.Platform.rows;
import static host.Platform.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApplyBillInTransitValidatorTest {
    /**
     * Both bills have status B, so each one is itself in transit when its persons are checked.
     */
    private static final DynamicObject ADJ_1 = obj("id", 1, "billno", "ADJ-1", "billstatus", "B");
    private static final DynamicObject ADJ_2 = obj("id", 2, "billno", "ADJ-2", "billstatus", "B");

    @BeforeEach
    void loadRows() {
        QueryServiceHelper.clear();
        QueryServiceHelper.load("hrpi_depemp", rows(obj("id", 10, "employee", obj("id", 7)),
                obj("id", 11, "employee", obj("id", 7)), obj("id", 40, "employee", obj("id", 9))));
        // ADJ-9 can reach ADJ-1's person only through employee 7, because the two persons sit on
        // different depemps and files.
        QueryServiceHelper.load("hcdm_adjapprperson", rows(person(11, ADJ_1, 100, 10),
                person(91, obj("id", 9, "billno", "ADJ-9", "billstatus", "D"), 110, 11), person(21, ADJ_2, 400, 40)));
        // CAND-5 in status B counts against file 100; CAND-6 in status C leaves file 400 clear.
        QueryServiceHelper.load("hcdm_candsetsalappl", rows(obj("billno", "CAND-5", "billstatus", "B", "adjfile", obj("id", 100)),
                obj("billno", "CAND-6", "billstatus", "C", "adjfile", obj("id", 400))));
        QueryServiceHelper.load("hcdm_salaryadjrecord", rows(obj("billstatus", "G", "adjfile", obj("id", 100)),
                obj("billstatus", "C", "adjfile", obj("id", 400))));
    }

    @AfterEach
    void clearSkipSwitch() {
        System.clearProperty("hcdm.skipCheckInTransitForAdjApprBill");
    }

    private static DynamicObject person(long id, DynamicObject bill, long adjFileId, long depEmpId) {
        return obj("id", id, "adjapprbill", bill, "name", "P" + id, "number", "E" + id,
                "adjfile", obj("id", adjFileId, "number", "F" + adjFileId, "depemp", obj("id", depEmpId)));
    }

    /**
     * The adjustment reason carries attribution code "1", which getByCode maps to ADJUSTMENT.
     */
    private static DynamicObject applyBill(DynamicObject bill) {
        return obj("id", bill.get("id"), "billno", bill.get("billno"), "salaryadjrsn", obj("attributiontype", "1"));
    }

    /**
     * The list asserts order as well: the other bill first, then the candidate bill, then the
     * record. The first message also names file F100.
     */
    @Test
    void reportsOtherBillCandidateBillAndRecordOfPerson() {
        assertEquals(Arrays.asList(
                "ADJ-1 fatal: 档案编号F100: P11（E11） 在单据编号（ADJ-9）员工定调薪申请单中已有正在进行中的定调薪。",
                "ADJ-1 fatal: P11（E11）：存在在途的候选人定薪申请单（CAND-5），无法进行定调薪。",
                "ADJ-1 fatal: P11（E11）：存在正在进行中的初始化数据，需初始化完成后才能进行定调薪。"),
                validate(new ApplyBillInTransitValidator(), "submit", applyBill(ADJ_1)));
    }

    /**
     * ADJ-2's person sits on in-transit bill ADJ-2 itself, yet the bill does not report itself.
     */
    @Test
    void passesOwnBillNumberAndAuditedCandidateBillAndRecord() {
        assertEquals(Collections.emptyList(), validate(new ApplyBillInTransitValidator(), "submit", applyBill(ADJ_2)));
    }

    @Test
    void skipSwitchSkipsOnlyOnExactTrue() {
        System.setProperty("hcdm.skipCheckInTransitForAdjApprBill", "yes");
        // "yes" does not skip, and all three messages from the first test still come out.
        assertEquals(3, validate(new ApplyBillInTransitValidator(), "submit", applyBill(ADJ_1)).size());
        System.setProperty("hcdm.skipCheckInTransitForAdjApprBill", "true");
        assertEquals(Collections.emptyList(), validate(new ApplyBillInTransitValidator(), "submit", applyBill(ADJ_1)));
    }

    @Test
    void checksPersonsPastFirstBatch() {
        DynamicObject bill = obj("id", 3, "billno", "ADJ-3", "billstatus", "B");
        DynamicObjectCollection persons = new DynamicObjectCollection();
        for (long id = 1000; id <= 1000 + ApplyBillInTransitValidator.BATCH_SIZE; id++) {
            persons.add(person(id, bill, id, id));
        }
        QueryServiceHelper.load("hcdm_adjapprperson", persons);
        QueryServiceHelper.load("hcdm_salaryadjrecord", rows(obj("billstatus", "A", "adjfile", obj("id", 1500))));
        assertEquals(Collections.singletonList("ADJ-3 fatal: P1500（E1500）：存在正在进行中的初始化数据，需初始化完成后才能进行定调薪。"),
                validate(new ApplyBillInTransitValidator(), "submit", applyBill(bill)));
    }
}
