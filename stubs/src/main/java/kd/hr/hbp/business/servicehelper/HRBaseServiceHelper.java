// Stand-in for the host platform's repository of one entity, reading and writing the stand-in store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        // The select list is ignored here and whole stored records come back, unlike the platform
        // helper, which loads only the named properties.
        return DataStore.select(entityName, filters, orderBys, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.load(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> records = DataStore.select(entityName, filters, null, 1);
        return records.isEmpty() ? null : records.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        DynamicObject record = DataStore.load(entityName, pk);
        return record == null ? null : DataStore.flat(record, selectProperties);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return DataStore.select(entityName, filters, null, -1).stream()
                .map(record -> DataStore.flat(record, selectProperties)).toArray(DynamicObject[]::new);
    }

    public DataSet queryDataSet(String algoKey, String selectProperties, QFilter[] filters, String orderBys, int top) {
        return new DataSet(DataStore.select(entityName, filters, orderBys, top).stream()
                .map(record -> new Row(DataStore.flat(record, selectProperties).getValues()))
                .collect(Collectors.toList()));
    }

    public int count(String entityName, QFilter[] filters) {
        return DataStore.select(entityName, filters, null, -1).size();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    public Object saveOne(DynamicObject dynamicObject) {
        DataStore.save(entityName, dynamicObject);
        return dynamicObject;
    }

    public Object save(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            DataStore.save(entityName, dynamicObject);
        }
        return dynamicObjects;
    }

    public Object save(DynamicObjectCollection dynamicObjects) {
        return save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] dynamicObjects) {
        updateDatas(dynamicObjects);
    }

    /** An update writes only records that are already stored; a new record is not inserted. */
    public void updateDatas(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            updateDataOne(dynamicObject);
        }
    }

    public void updateDataOne(DynamicObject dynamicObject) {
        if (dynamicObject.getPkValue() instanceof Number && DataStore.load(entityName, dynamicObject.getPkValue()) != null) {
            saveOne(dynamicObject);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.delete(entityName, filters);
    }
}
