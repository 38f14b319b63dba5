/*
 * Reads the person rows of one salary adjustment application bill. queryAllAdjPersonId collects
 * every person id on the bill. getAdjApprPersonDataWithOrder fetches the name, number and file
 * fields for a chosen subset of ids and returns the rows in the order of the given id list. That
 * call also filters by the bill, so an id from another bill yields no row.
 */
package kd.swc.hcdm.business.adjapprbill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description 定调薪申请单人员查询
 */
public class DecAdjApprGridHelper {
    /**
     * The persons of salary adjustment application bills, each row referring to its bill.
     */
    public static final String ADJ_APPR_PERSON = "hcdm_adjapprperson";

    public static List<Long> queryAllAdjPersonId(long billId) {
        List<Long> personIds = new ArrayList<>();
        for (DynamicObject person : QueryServiceHelper.query(ADJ_APPR_PERSON, "id", new QFilter[]{new QFilter("adjapprbill.id", "=", billId)})) {
            personIds.add(person.getLong("id"));
        }
        return personIds;
    }

    public static DynamicObject[] getAdjApprPersonDataWithOrder(long billId, List<Long> personIds) {
        QFilter[] filters = {new QFilter("adjapprbill.id", "=", billId), new QFilter("id", "in", personIds)};
        DynamicObjectCollection persons = QueryServiceHelper.query(ADJ_APPR_PERSON,
                "id,name,number,adjfile.id,adjfile.number,adjfile.depemp.id", filters);
        // Rows are ranked by their position in personIds; for example, ids [5, 3] put row 5 before
        // row 3. Every row has passed the "in" filter on these ids, so indexOf never gives -1, and
        // a duplicated id ranks by its first position.
        persons.sort(Comparator.comparingInt(person -> personIds.indexOf(person.getLong("id"))));
        return persons.toArray(new DynamicObject[0]);
    }
}
