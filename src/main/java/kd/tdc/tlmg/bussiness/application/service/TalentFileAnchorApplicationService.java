/*
 * Loads enabled talent-file anchors through the domain service, returning their number, name,
 * anchor number and index, ordered by index ascending.
 */
package kd.tdc.tlmg.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileAnchorDomainService;

public class TalentFileAnchorApplicationService {
    private static final Log LOG = LogFactory.getLog(TalentFileAnchorApplicationService.class);

    public DynamicObject[] query() {
        TalentFileAnchorDomainService anchorDomainService = new TalentFileAnchorDomainService();
        String selectProperties = "number,name,anchornumber,index";
        // Only rows whose enable value equals the string "1" are returned; all other rows are left
        // out.
        QFilter[] filters = new QFilter[]{new QFilter("enable", "=", "1")};
        String orderBys = "index asc";
        return anchorDomainService.query(selectProperties, filters, orderBys);
    }
}
