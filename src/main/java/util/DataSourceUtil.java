/*
 * Reads database and scheduler settings from application.properties on the classpath and builds
 * JDBC connections from them. Each getter reloads the file through getProperties, so no state is
 * cached between calls. Connection settings come from getDataSourceValueByType, which prefers the
 * spring.datasource prefix over batch.datasource.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class DataSourceUtil {

    public final static String DATASOURCE_FILENAME = "application.properties";

    public final static String DATASOURCE_KEY = "spring.datasource";
    public final static String DATASOURCE_KEY_2 = "batch.datasource";
    public final static String QUARTZ_COLONY = "quartz.colony";

    public final static String URL_KEY = ".url";
    public final static String USERNAME_KEY = ".username";
    public final static String PASSWORD_KEY = ".password";


    public static Properties getProperties() throws Exception{
        // The context class loader is used, so the file is looked up from the calling thread's
        // classpath.
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(DATASOURCE_FILENAME);
        if (in == null) {
            throw new Exception("The data source configuration file for path【"+DATASOURCE_FILENAME+"】was not found!");
        }

        Properties properties = new Properties();
        try {
            // If loading fails, the trace is printed and the properties read so far are returned.
            properties.load(in);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return properties;
    }

    public static String getDatabaseURL() throws Exception {
        return getDataSourceValueByType(URL_KEY);
    }

    public static String getUserOfDatabase() throws Exception{
        return getDataSourceValueByType(USERNAME_KEY);
    }

    public static String getPasswordOfDatabase() throws Exception{
        return getDataSourceValueByType(PASSWORD_KEY);
    }

    public static String getQuartzColony() throws Exception{
        Properties p = getProperties();
        // Returns null when the key is absent, with no fallback prefix.
        return p.getProperty(QUARTZ_COLONY);
    }

    /**
     * 获取连接
     */
    public static Connection getConnection() throws Exception {
        // Each of these three calls reloads the file, and any of the values may be null if neither
        // prefix defines it.
        String url = getDataSourceValueByType(URL_KEY);
        String username = getDataSourceValueByType(USERNAME_KEY);
        String password = getDataSourceValueByType(PASSWORD_KEY);
        return DriverManager.getConnection(url, username, password);
    }

    /**
     * 获取指定数据库下所有表名
     *
     * @param database 所在库
     */
    public static List<String> getAllTableNames(Connection conn, String database, String schem, String tableName) {
        List<String> tableNames = new ArrayList<>();
        if (conn != null) {
            try {
                DatabaseMetaData metadata = conn.getMetaData();
                // schem and tableName must be non-null, since both are uppercased; tableName is a
                // JDBC name pattern, so "%" matches all tables.
                ResultSet rest = metadata.getTables(database, schem.toUpperCase(), tableName.toUpperCase(), new String[]{"TABLE"});
                while (rest.next()) {
                    tableNames.add(rest.getString("TABLE_NAME"));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Empty when conn is null or the metadata query fails.
        return tableNames;
    }

    // Falls back to the batch.datasource prefix when the spring.datasource value is blank
    private static String getDataSourceValueByType(String type) throws Exception{
        Properties p = getProperties();

        String value = p.getProperty(DATASOURCE_KEY + type);

        // isBlank treats null, "" and whitespace alike, so for ".url" an empty
        // spring.datasource.url still falls through to batch.datasource.url.
        if(StringUtils.isBlank(value)){
            value = p.getProperty(DATASOURCE_KEY_2 + type);
        }
        return value;
    }

}
