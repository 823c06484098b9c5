/*
 * Offers read access to tlmg_talentfileanchor. query hands the properties, filters and ordering to
 * one static repository that every instance shares, and returns the rows as the helper finds them.
 */
package kd.tdc.tlmg.bussiness.domain.file.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 人才档案锚点领域Service
 **/
public class TalentFileAnchorDomainService {

    private static final HRBaseServiceHelper TALENTFILE_ANCHOR_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfileanchor");

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        return TALENTFILE_ANCHOR_REPOSITORY.query(selectProperties, filters, orderBys);
    }
}
