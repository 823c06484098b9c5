/*
 * Lists the reasons bulk talent-file generation can fail for an employee. Each constant's number
 * equals its own name, so name() and getNumber() give the same text.
 */
package kd.tdc.tlmg.bussiness.domain.file.enums;

/**
 * @description: 批量生成人才档案失败原因，number 为结果 errorInfo 的键
 **/
public enum InsertTalentFileErrorEnum {
    SYSTEM_ERROR("SYSTEM_ERROR"),
    FILE_EXIST("FILE_EXIST"),
    BU_IS_ZERO("BU_IS_ZERO"),
    EMPINFO_IS_NULL("EMPINFO_IS_NULL"),
    EMPPOSORGREL_IS_NULL("EMPPOSORGREL_IS_NULL");

    private final String number;

    InsertTalentFileErrorEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
