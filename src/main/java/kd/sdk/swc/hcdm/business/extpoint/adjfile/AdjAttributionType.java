/*
 * Maps the attribution codes "1" and "2" to the two constants; getByCode scans them in declaration
 * order and gives null when no code equals the argument, null included.
 */
package kd.sdk.swc.hcdm.business.extpoint.adjfile;

/**
 * Description 定调薪归属类型
 */
public enum AdjAttributionType {
    ADJUSTMENT("1"),
    CANDIDATE("2");

    private final String code;

    AdjAttributionType(String code) {
        this.code = code;
    }

    /**
     * Returns null for an unknown or empty code.
     */
    public static AdjAttributionType getByCode(String code) {
        for (AdjAttributionType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
