/*
 * Runs CandidateInTransitValidator over candidate salary bills against in-memory tables that are
 * reset before each test, and compares the exact messages. Onboarding bill 1 leads through depemp
 * 10 to employee 7, who has an in-transit adjustment bill and record. Onboarding bill 2 leads
 * through depemp 20 to employee 8, whose other depemp 21 has an in-transit record. The cases cover
 * the operate keys, a single message for employee 7, the skip switch and bills with no person
 * entries.
 */
package kd.swc.hcdm.opplugin.validator.candidatesetsalappl;

import static host.Platform.obj;
import static host.Platform.rows;
import static host.Platform.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CandidateInTransitValidatorTest {
    /**
     * The text runs employee number and name together, for example "E7" followed by "Li".
     */
    private static final String BILL_BLOCKED = "CAND-1 error: E7Li已存在员工定调薪申请单，无法创建候选人定薪申请单。";

    @BeforeEach
    void loadRows() {
        // The query helper keeps its tables in a static map, so clearing first stops one test's
        // rows from leaking into the next.
        QueryServiceHelper.clear();
        QueryServiceHelper.load("hom_onbrdinfo", rows(obj("id", 1, "depemp", obj("id", 10)), obj("id", 2, "depemp", obj("id", 20))));
        QueryServiceHelper.load("hrpi_depemp", rows(obj("id", 10, "employee", obj("id", 7)),
                obj("id", 20, "employee", obj("id", 8)), obj("id", 21, "employee", obj("id", 8))));
        // Bill ADJ-1 has status B, one of the in-transit statuses, and its person sits on employee
        // 7's depemp 10.
        QueryServiceHelper.load("hcdm_adjapprperson", rows(obj("id", 101, "adjapprbill", obj("id", 1, "billno", "ADJ-1", "billstatus", "B"),
                "adjfile", obj("id", 100, "depemp", obj("id", 10)))));
        // Record 2 hangs on depemp 21, which belongs to employee 8 even though onboarding bill 2
        // points at depemp 20.
        QueryServiceHelper.load("hcdm_salaryadjrecord", rows(obj("id", 1, "billstatus", "A", "adjfile", obj("id", 100, "depemp", obj("id", 10))),
                obj("id", 2, "billstatus", "A", "adjfile", obj("id", 210, "depemp", obj("id", 21)))));
    }

    @AfterEach
    void clearSkipSwitch() {
        // System properties are JVM-wide, so a switch left set would carry into later tests.
        System.clearProperty("hcdm.skipCheckInTransitForCandidateBill");
    }

    /**
     * onbrdinfo holds the onboarding bill id as a plain number rather than a nested object.
     */
    private static DynamicObject candidateBill(String billNo, long onBrdInfoId, String employeeNo, String name) {
        return obj("billno", billNo, "candsetsalperson", rows(obj("onbrdinfo", onBrdInfoId, "employeeno", employeeNo, "name", name)));
    }

    /**
     * Employee 7 has both an in-transit bill and an in-transit record, yet the expected list holds
     * only the bill message, once.
     */
    @Test
    void blocksEmployeeWithInTransitBillOnceThoughRecordsExistToo() {
        assertEquals(Collections.singletonList(BILL_BLOCKED),
                validate(new CandidateInTransitValidator(), "submit", candidateBill("CAND-1", 1, "E7", "Li")));
    }

    /**
     * The record check must follow employee 8 from depemp 20 to depemp 21 to find record 2.
     */
    @Test
    void blocksRecordUnderAnotherDepEmpOfSameEmployee() {
        assertEquals(Collections.singletonList("CAND-2 error: E8Han已存在定调薪记录，无法创建候选人定薪申请单。"),
                validate(new CandidateInTransitValidator(), "save", candidateBill("CAND-2", 2, "E8", "Han")));
    }

    /**
     * Under operate key audit no message comes out, even for the employee that submit blocks.
     */
    @Test
    void otherOperateKeyDoesNothing() {
        assertEquals(Collections.emptyList(), validate(new CandidateInTransitValidator(), "audit", candidateBill("CAND-1", 1, "E7", "Li")));
    }

    @Test
    void skipSwitchSkipsOnlyOnExactTrue() {
        // "TRUE" in capitals does not skip, so the bill is still blocked; only lowercase "true"
        // skips.
        System.setProperty("hcdm.skipCheckInTransitForCandidateBill", "TRUE");
        assertEquals(Collections.singletonList(BILL_BLOCKED),
                validate(new CandidateInTransitValidator(), "save", candidateBill("CAND-1", 1, "E7", "Li")));
        System.setProperty("hcdm.skipCheckInTransitForCandidateBill", "true");
        assertEquals(Collections.emptyList(), validate(new CandidateInTransitValidator(), "save", candidateBill("CAND-1", 1, "E7", "Li")));
    }

    /**
     * In one run, CAND-0 with an empty person entry gives no message while CAND-1 is still
     * blocked, which also shows donothing_wfvalidate is checked.
     */
    @Test
    void billWithoutPersonEntriesPasses() {
        assertEquals(Collections.singletonList(BILL_BLOCKED), validate(new CandidateInTransitValidator(), "donothing_wfvalidate",
                obj("billno", "CAND-0", "candsetsalperson", rows()), candidateBill("CAND-1", 1, "E7", "Li")));
    }
}
