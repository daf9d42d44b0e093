/*
 * Static JDBC access to the quartz_task table. Each call takes its own connection from
 * DataSourceUtil and closes it through try-with-resources. Rows are keyed by job_name: inserts and
 * full updates set status to INIT, status updates write any given string, and reads map a row to a
 * QuartzPojo. Search and count share one LIKE filter so that pages and totals agree. Lookups and
 * writes throw on database errors, while search and count print the error and fall back to an
 * empty list or zero.
 */
package table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import util.DataSourceUtil;

public class DatabaseCore {

    private final static String TABLE_NAME = "quartz_task";

    /**
     * Holds two placeholders that setKeyword binds as indexes 1 and 2, so later parameters in the
     * same query start at index 3.
     */
    private final static String KEYWORD_FILTER = " WHERE job_name LIKE ? OR description LIKE ?";

    /**
     * 按任务名称查询任务, 不存在时返回 null
     */
    public static QuartzPojo getTaskByJobName(String jobName) throws Exception {
        try (Connection conn = DataSourceUtil.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + TABLE_NAME + " WHERE job_name = ?")) {
            ps.setString(1, jobName);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is mapped, even if several rows share the name.
            return rs.next() ? toQuartzPojo(rs) : null;
        }
    }

    /**
     * 新增任务, 状态为 INIT
     */
    public static void insertQuartz(Class jobClazz,
                                    String jobName,
                                    String jobGroupName,
                                    String triggerName,
                                    String triggerGroupName,
                                    LocalDateTime jobStartDate,
                                    LocalDateTime jobEndDate,
                                    Integer executeUnit,
                                    String cron,
                                    String description) throws Exception {
        // Bind order must follow the column list; job_name comes last, the same place updateQuartz
        // binds it as its WHERE key. The job class is stored as its fully qualified name.
        execute("INSERT INTO " + TABLE_NAME + " (job_group_name, trigger_name, trigger_group_name, job_class, start_time, end_time,"
                        + " execute_unit, cron, description, status, job_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'INIT', ?)",
                jobGroupName, triggerName, triggerGroupName, jobClazz.getName(), jobStartDate, jobEndDate, executeUnit, cron, description, jobName);
    }

    /**
     * 更新任务, 状态重置为 INIT
     */
    public static void updateQuartz(Class jobClazz,
                                    String jobName,
                                    String jobGroupName,
                                    String triggerName,
                                    String triggerGroupName,
                                    LocalDateTime jobStartDate,
                                    LocalDateTime jobEndDate,
                                    Integer executeUnit,
                                    String cron,
                                    String description) throws Exception {
        // When no row has this job_name nothing changes and no error is raised, since the update
        // count is ignored.
        execute("UPDATE " + TABLE_NAME + " SET job_group_name = ?, trigger_name = ?, trigger_group_name = ?, job_class = ?, start_time = ?,"
                        + " end_time = ?, execute_unit = ?, cron = ?, description = ?, status = 'INIT' WHERE job_name = ?",
                jobGroupName, triggerName, triggerGroupName, jobClazz.getName(), jobStartDate, jobEndDate, executeUnit, cron, description, jobName);
    }

    /**
     * Writes any status string for the named job; callers pass values such as COMPLETED or
     * EXECUTED. When no row matches, nothing happens.
     */
    public static void updateQuartzTaskStatus(String jobName, String status) throws Exception {
        execute("UPDATE " + TABLE_NAME + " SET status = ? WHERE job_name = ?", status, jobName);
    }

    /**
     * 按关键字(任务名称或描述)分页查询任务, 关键字为空时查询全部
     * @param pageNum 页码, 从 1 开始
     */
    public static List<QuartzPojo> searchTask(String keyword, int pageNum, int pageSize) {
        List<QuartzPojo> tasks = new ArrayList<>();
        // Ordering by job_name keeps pages stable between calls, e.g. findMe1 before findMe2.
        try (Connection conn = DataSourceUtil.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + TABLE_NAME + KEYWORD_FILTER + " ORDER BY job_name LIMIT ? OFFSET ?")) {
            setKeyword(ps, keyword);
            ps.setInt(3, pageSize);
            // pageNum must be 1 or more: page 2 with size 2 skips (2 - 1) * 2 = 2 rows, while page
            // 0 would give a negative offset.
            ps.setInt(4, (pageNum - 1) * pageSize);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                tasks.add(toQuartzPojo(rs));
            }
        } catch (Exception e) {
            // After a failure, the rows read so far are returned, possibly none.
            e.printStackTrace();
        }
        return tasks;
    }

    public static int countTask(String keyword) {
        try (Connection conn = DataSourceUtil.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM " + TABLE_NAME + KEYWORD_FILTER)) {
            setKeyword(ps, keyword);
            ResultSet rs = ps.executeQuery();
            // COUNT(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static void setKeyword(PreparedStatement ps, String keyword) throws Exception {
        // A null keyword becomes empty and is trimmed, so null or blank gives %% and matches every
        // row whose name or description is non-null; " findMe " becomes %findMe%.
        String like = "%" + StringUtils.defaultString(keyword).trim() + "%";
        ps.setString(1, like);
        ps.setString(2, like);
    }

    private static void execute(String sql, Object... params) throws Exception {
        try (Connection conn = DataSourceUtil.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // Parameters are bound in array order from JDBC index 1, so callers must list them in
            // placeholder order.
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * getObject with a target type keeps a null start_time, end_time or execute_unit as null
     * rather than turning it into a default value.
     */
    private static QuartzPojo toQuartzPojo(ResultSet rs) throws Exception {
        QuartzPojo quartzPojo = new QuartzPojo();
        quartzPojo.setJobName(rs.getString("job_name"));
        quartzPojo.setJobGroupName(rs.getString("job_group_name"));
        quartzPojo.setTriggerName(rs.getString("trigger_name"));
        quartzPojo.setTriggerGroupName(rs.getString("trigger_group_name"));
        quartzPojo.setJobClass(rs.getString("job_class"));
        quartzPojo.setStartTime(rs.getObject("start_time", LocalDateTime.class));
        quartzPojo.setEndTime(rs.getObject("end_time", LocalDateTime.class));
        quartzPojo.setExecuteUnit(rs.getObject("execute_unit", Integer.class));
        quartzPojo.setCron(rs.getString("cron"));
        quartzPojo.setDescription(rs.getString("description"));
        quartzPojo.setStatus(rs.getString("status"));
        return quartzPojo;
    }

}
