// Stand-in for the host platform's query helper: flat rows of the selected names from the stand-in store.
package kd.bos.servicehelper;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return DataStore.collection(DataStore.select(entityName, filters, orderBys, top).stream()
                .map(record -> DataStore.flat(record, selectFields)).collect(Collectors.toList()));
    }
}
