/*
 * Plain mutable holder for one quartz_task row. DatabaseCore fills it from a result set and
 * callers read it; no field is validated and any field may be null.
 */
package table;

import java.time.LocalDateTime;

public class QuartzPojo {

    /**
     * The row key that every DatabaseCore lookup and update matches on.
     */
    private String jobName;
    private String jobGroupName;
    private String triggerName;
    private String triggerGroupName;
    /**
     * Fully qualified class name as written by insertQuartz, not a Class object.
     */
    private String jobClass;
    /**
     * Start and end are kept as zone-less local times, exactly as read from the row.
     */
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    /**
     * Integer rather than int, so a null column value stays null.
     */
    private Integer executeUnit;
    /**
     * Cron expression text as stored, e.g. "* * * * * ?" in the tests.
     */
    private String cron;
    private String description;
    /**
     * Free text; values this code writes or checks are INIT, PAUSE, EXECUTED and COMPLETED.
     */
    private String status;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobGroupName() {
        return jobGroupName;
    }

    public void setJobGroupName(String jobGroupName) {
        this.jobGroupName = jobGroupName;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public void setTriggerName(String triggerName) {
        this.triggerName = triggerName;
    }

    public String getTriggerGroupName() {
        return triggerGroupName;
    }

    public void setTriggerGroupName(String triggerGroupName) {
        this.triggerGroupName = triggerGroupName;
    }

    public String getJobClass() {
        return jobClass;
    }

    public void setJobClass(String jobClass) {
        this.jobClass = jobClass;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
    }

    public Integer getExecuteUnit() {
        return executeUnit;
    }

    public void setExecuteUnit(Integer executeUnit) {
        this.executeUnit = executeUnit;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
