// Stand-in for the host platform's SQL builder: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> parameters = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    /** Appends "in (?,?,…)" after the prefix; with no values, "in (null)", which matches nothing. */
    public SqlBuilder appendIn(String prefix, Object[] values) {
        sql.append(prefix).append(" in (");
        if (values.length == 0) {
            sql.append("null");
        } else {
            sql.append(String.join(",", Collections.nCopies(values.length, "?")));
            Collections.addAll(parameters, values);
        }
        sql.append(")");
        return this;
    }

    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        sql.append(other.sql);
        parameters.addAll(other.parameters);
        return this;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return sql + " " + parameters;
    }

    public String getSql() {
        return sql.toString();
    }
}
