// Stand-in for the host platform's task types of the talent-development apps.
package kd.tdc.tdcs.enums.common;

public enum TDCUnifiedTaskTypeEnum {
    TDC_TLMG_INITTALENTFILETASK
}
