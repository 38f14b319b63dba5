/*
 * Holds error message templates with their resource ids. getMsg loads the localized text under the
 * swc-hcdm-common project and fills its numbered placeholders from args.
 */
package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description 定调薪错误信息
 */
public enum HCDMErrInfoEnum {
    /**
     * {0} the person's name, {1} the person's number, {2} the candidate bill numbers.
     */
    ADJ_APPR_BILL_EMPLOYEE_EXISTS_CANDIDATE("{0}（{1}）：存在在途的候选人定薪申请单（{2}），无法进行定调薪。", "HCDMErrInfoEnum_1");

    private final String msg;
    private final String resourceId;

    HCDMErrInfoEnum(String msg, String resourceId) {
        this.msg = msg;
        this.resourceId = resourceId;
    }

    public String getMsg(Object[] args) {
        return ResManager.loadKDString(msg, resourceId, "swc-hcdm-common", args);
    }
}
