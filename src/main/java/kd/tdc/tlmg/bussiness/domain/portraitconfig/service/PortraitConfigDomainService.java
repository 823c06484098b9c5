/*
 * Manages portrait configs. It inherits the policy and rule request builders from the
 * collaboration-rule domain service and adds a naming scheme of one rule-engine policy per
 * business scene. Its queries on tlmg_portraitconfig use one static repository shared by all
 * instances.
 */
package kd.tdc.tlmg.bussiness.domain.portraitconfig.service;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileCoopRuleDomainService;

/**
 * @description: 画像配置领域Service。策略与规则请求的构建与业务协同规则相同，沿用其构建方法。
 **/
public class PortraitConfigDomainService extends TalentFileCoopRuleDomainService {

    private static final HRBaseServiceHelper PORTRAIT_CONFIG_REPOSITORY = new HRBaseServiceHelper("tlmg_portraitconfig");

    /**
     * One policy per business scene, so the name and number are derived from the scene alone.
     */
    public String getPolicyName(String bizSceneNumber, String bizSceneName) {
        // For example, ("S01", "Scene") gives "Scene(S01)".
        return bizSceneName + "(" + bizSceneNumber + ")";
    }

    public String getPolicyNumber(String bizSceneNumber) {
        // For example, "S01" gives "portrait_S01", so each scene maps to exactly one policy
        // number.
        return "portrait_" + bizSceneNumber;
    }

    public DynamicObjectCollection queryEnablePortraitConfig(List<String> bizSceneNumbers) {
        DynamicObjectCollection configs = new DynamicObjectCollection();
        // The filter reaches through the bizscene reference to its number and keeps only configs
        // whose enable is "1". The rows are copied into a new collection the caller may change.
        configs.addAll(Arrays.asList(PORTRAIT_CONFIG_REPOSITORY.query("id,bizscene,rulenumber,rulecondition",
                new QFilter[]{new QFilter("bizscene.number", "in", bizSceneNumbers), new QFilter("enable", "=", "1")})));
        return configs;
    }

    /**
     * The other configs whose rule condition equals the current config's.
     */
    public List<DynamicObject> validateRuleConditionRepeat(DynamicObject currentConfig, DynamicObjectCollection configs) {
        // The current config is excluded by id. Objects.equals treats two null conditions as
        // equal, so configs without a condition all repeat one another.
        return configs.stream()
                .filter(config -> config.getLong("id") != currentConfig.getLong("id")
                        && Objects.equals(config.getString("rulecondition"), currentConfig.getString("rulecondition")))
                .collect(Collectors.toList());
    }

    public DynamicObject queryOneById(String selectProperties, long id) {
        // selectProperties is not used; the whole row with that id is read.
        return PORTRAIT_CONFIG_REPOSITORY.queryOne(id);
    }

    public boolean isExistsConfig(Long pkId) {
        // True when a row with this id exists. A null pkId filters on id = null.
        return PORTRAIT_CONFIG_REPOSITORY.query("id", new QFilter[]{new QFilter("id", "=", pkId)}).length > 0;
    }

    public DynamicObject[] queryConfigBySchemeIds(String selectFields, List<String> schemeIds) {
        return PORTRAIT_CONFIG_REPOSITORY.query(selectFields, new QFilter[]{new QFilter("scheme", "in", schemeIds)});
    }
}
