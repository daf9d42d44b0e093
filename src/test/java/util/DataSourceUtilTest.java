/*
 * Checks DataSourceUtil against the test database: the resolved password equals the expected test
 * value, and a lookup for quartz_task in schema public returns the single name QUARTZ_TASK in
 * upper case.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataSourceUtilTest {

    @Test
    void blankSpringValueFallsBackToBatchAndTaskTableIsFound() throws Exception {
        assertEquals("test", DataSourceUtil.getPasswordOfDatabase());
        try (Connection conn = DataSourceUtil.getConnection()) {
            assertEquals(List.of("QUARTZ_TASK"), DataSourceUtil.getAllTableNames(conn, null, "public", "quartz_task"));
        }
    }
}
