// Stand-in for the host platform's personnel change types (change category ids).
package kd.tdc.tdcs.common.perchange;

public enum ChangeTypeEnum {
    HIRE_PEOPLE_ON_BOARD(1010L),
    INTRA_COMPANY_TRANSFER(1020L),
    CROSS_COMPANY_TRANSFER(1030L),
    PART_TIME_JOB(1040L),
    PART_TIME_TERMINATION(1050L),
    TURNOVER(1060L),
    REGULARIZATION(1070L);

    private final long number;

    ChangeTypeEnum(long number) {
        this.number = number;
    }

    public long getNumber() {
        return number;
    }

    public static ChangeTypeEnum getEnumByNumber(long number) {
        for (ChangeTypeEnum type : values()) {
            if (type.number == number) {
                return type;
            }
        }
        return null;
    }
}
