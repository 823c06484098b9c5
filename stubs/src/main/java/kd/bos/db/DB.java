// Stand-in for the host platform's database access: the "hr" route is an in-memory H2 database with the schema in hr-schema.sql.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {
    /** JDBC address of the "hr" route; every connection to it creates the missing tables. */
    public static final String HR_URL = "jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:hr-schema.sql'";

    /**
     * The route argument is never read: every call connects to HR_URL whatever route it names,
     * whereas the platform picks the database by route, and the algo key only shows up in the
     * error message.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
        String sql = sqlBuilder.getSql().trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        try (Connection connection = DriverManager.getConnection(HR_URL);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            List<Object> parameters = sqlBuilder.getParameters();
            for (int i = 0; i < parameters.size(); i++) {
                statement.setObject(i + 1, parameters.get(i));
            }
            List<Row> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int column = 1; column <= metaData.getColumnCount(); column++) {
                        values.put(metaData.getColumnLabel(column).toLowerCase(), resultSet.getObject(column));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }
}
