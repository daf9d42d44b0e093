/*
 * Registers scheduled jobs with Quartz and keeps a matching task record in the database through
 * DatabaseCore. createSimpleTask and createCronTask check their inputs and derive group and
 * trigger names from the job name. They insert a record when none exists, or update it when the
 * cluster setting is "false". Then they build the JobDetail and trigger on a single scheduler
 * taken from one static factory. pauseJob, resumeJob and start read the stored status, act on the
 * job key rebuilt from jobName plus "Group", and then write a new status, so the naming rule must
 * match across all of them.
 */
package api;

import constant.Constants;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import listener.QuartzJobListener;
import listener.QuartzTriggerListener;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import table.DatabaseCore;
import table.QuartzPojo;

import util.DataSourceUtil;
import util.DateUtil;

public class QuartzApi {

    private static Logger logger = LoggerFactory.getLogger(QuartzApi.class);

    /**
     * StdSchedulerFactory hands back the same named scheduler on each getScheduler call once it
     * exists, so every method here works on one shared scheduler and its listeners.
     */
    private static SchedulerFactory gSchedulerFactory = new StdSchedulerFactory();

    /**
     * 增加一个简单的定时器任务
     * @param jobClazz         任务执行类
     * @param jobName          任务名称
     * @param jobStartDate     任务开始时间
     * @param jobEndDate       任务结束时间
     * @param executeUnit      执行间隔(单位秒)
     * @param param            任务参数
     * @param description      任务描述
     * @throws Exception       未知异常
     */
    public static void createSimpleTask(Class jobClazz,
                                    String jobName,
                                    LocalDateTime jobStartDate,
                                    LocalDateTime jobEndDate,
                                    int executeUnit,
                                    Map<String, Object> param,
                                    String description) throws Exception {
        // Preconditions: executeUnit becomes the repeat interval in seconds, so zero and negative
        // values are rejected before anything is written.
        if (jobClazz == null) throw new Exception("【JobClazz】 Not Be Empty!");
        if (StringUtils.isBlank(jobName)) throw new Exception("【JobName】 Not Be Empty!!");
        if (executeUnit <= 0) throw new Exception("【executeUnit】 Not Be Empty！");

        // Every other name is derived from jobName, e.g. "report" gives group "reportGroup",
        // trigger "reportTrigger" and trigger group "reportTriggerGroup"; pause, resume and start
        // rebuild the job key the same way.
        String jobGroupName = jobName + "Group";
        String triggerName = jobName + "Trigger";
        String triggerGroupName = jobName + "TriggerGroup";

        // The lookup only decides between inserting and updating the record; the job is scheduled
        // in both branches.
        if (DatabaseCore.getTaskByJobName(jobName) == null) {
            // A simple task stores its dates and interval, with null in the cron column.
            DatabaseCore.insertQuartz(jobClazz,
                    jobName,
                    jobGroupName,
                    triggerName,
                    triggerGroupName,
                    jobStartDate,
                    jobEndDate,
                    executeUnit,
                    null,
                    description);
            createSimpleJob(jobClazz,
                    jobName,
                    jobGroupName,
                    triggerName,
                    triggerGroupName,
                    jobStartDate,
                    jobEndDate,
                    executeUnit,
                    param);
        } else {
            // The stored record is overwritten only when the setting is exactly "false"; any other
            // value, including null, leaves the existing row as it is, and the literal-first
            // equals avoids a null dereference.
            if ("false".equals(DataSourceUtil.getQuartzColony())) {
                DatabaseCore.updateQuartz(jobClazz,
                        jobName,
                        jobGroupName,
                        triggerName,
                        triggerGroupName,
                        jobStartDate,
                        jobEndDate,
                        executeUnit,
                        null,
                        description);
            }
            // If the scheduler already holds a job with this key, scheduleJob throws, and
            // createSimpleJob wraps that in a RuntimeException after the record has been written.
            createSimpleJob(jobClazz,
                    jobName,
                    jobGroupName,
                    triggerName,
                    triggerGroupName,
                    jobStartDate,
                    jobEndDate,
                    executeUnit,
                    param);
        }
    }

    /**
     * 增加一个cron表达式的定时器任务
     * @param jobClazz         任务执行类
     * @param jobName          任务名称
     * @param cron             cron表达式
     * @param param            任务参数
     * @param description      任务描述
     * @throws Exception       未知异常
     */
    public static void createCronTask(Class jobClazz,
                                   String jobName,
                                   String cron,
                                   Map<String, Object> param,
                                   String description) throws Exception {
        if (jobClazz == null) throw new Exception("【JobClazz】 Not Be Empty!");
        if (StringUtils.isBlank(jobName)) throw new Exception("【JobName】 Not Be Empty!");
        // Only blankness is checked here; an invalid expression is caught when createCronJob
        // parses it, after the record has been saved.
        if (StringUtils.isBlank(cron)) throw new Exception("【cron】 Not Be Empty!");

        logger.info("====>>>>step1");
        String jobGroupName = jobName + "Group";
        String triggerName = jobName + "Trigger";
        String triggerGroupName = jobName + "TriggerGroup";

        logger.info("====>>>>step2:{},{},{}",jobGroupName,triggerName,triggerGroupName);
        if (DatabaseCore.getTaskByJobName(jobName) == null) {
            logger.info("====>>>>step3");
            // A cron task stores null for start, end and interval, with the expression in the cron
            // column.
            DatabaseCore.insertQuartz(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, null, null, null, cron, description);
            createCronJob(jobClazz,
                    jobName,
                    jobGroupName,
                    triggerName,
                    triggerGroupName,
                    cron,
                    param);

        } else {
            logger.info("====>>>>step4");
            // Same rule as the simple path: the record is only refreshed when the cluster setting
            // reads exactly "false".
            if ("false".equals(DataSourceUtil.getQuartzColony())) {
                DatabaseCore.updateQuartz(jobClazz, jobName, jobGroupName, triggerName, triggerGroupName, null, null, null, cron, description);
            }
                createCronJob(jobClazz,
                        jobName,
                        jobGroupName,
                        triggerName,
                        triggerGroupName,
                        cron,
                        param);
        }
    }

    /**
     * Builds a job keyed by (jobName, jobGroupName), copies param into its JobDataMap, attaches a
     * cron trigger and starts the scheduler; any failure is logged and rethrown unchecked, and no
     * database change is undone.
     */
    private static void createCronJob(Class jobClazz,
                                      String jobName,
                                      String jobGroupName,
                                      String triggerName,
                                      String triggerGroupName,
                                      String cron,
                                      Map<String, Object> param) {
        Scheduler scheduler = null;
        try {
            logger.info("====>>>>step5");
            scheduler = gSchedulerFactory.getScheduler();

            logger.info("====>>>>step6");
            JobDetail job = JobBuilder.newJob(jobClazz)
                    .withIdentity(jobName,jobGroupName)
                    .build();

            logger.info("====>>>>step7");
            // A null param map leaves the job with an empty data map.
            if (param != null) {
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    job.getJobDataMap().put(entry.getKey(), entry.getValue());
                }
            }

            logger.info("====>>>>step8");
            // cronSchedule throws on a malformed expression, which lands in the catch below.
            CronScheduleBuilder cronScheduleBuilder = CronScheduleBuilder.cronSchedule(cron);
            // The builder is changed in place, so the result need not be reassigned; with
            // DoNothing, missed fire times are skipped and the trigger waits for its next
            // scheduled time.
            cronScheduleBuilder.withMisfireHandlingInstructionDoNothing();
            CronTrigger cronTrigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroupName).withSchedule(cronScheduleBuilder).build();
            scheduler.scheduleJob(job, cronTrigger);
            // Registered with no matcher, the listener receives events for every job on the shared
            // scheduler, not only this one.
            scheduler.getListenerManager().addJobListener(new QuartzJobListener());
            // Calling start on an already running scheduler is allowed, so each new job can call
            // it; a scheduler that has been shut down throws instead.
            scheduler.start();
            logger.info("Cron Job【" + jobName + "】Create Success！");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("===>>>Cron Job Create Fail, {}", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same flow as createCronJob, but with a fixed-interval trigger bounded by start and end
     * times, and a trigger listener as well as the job listener.
     */
    private static void createSimpleJob(Class jobClazz,
                                        String jobName,
                                        String jobGroupName,
                                        String triggerName,
                                        String triggerGroupName,
                                        LocalDateTime jobStartDate,
                                        LocalDateTime jobEndDate,
                                        Integer executeUnit,
                                        Map<String, Object> param
                                        ) {
        Scheduler scheduler = null;
        try {
            scheduler = gSchedulerFactory.getScheduler();
            JobDetail job = JobBuilder.newJob(jobClazz)
                    .withIdentity(jobName,jobGroupName)
                    .build();

            if (param != null) {
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    job.getJobDataMap().put(entry.getKey(), entry.getValue());
                }
            }

            // A null start means now and a null end means Constants.DEFAULT_END_TIME; e.g.
            // interval 30 starting 10:00 fires at 10:00, 10:00:30 and so on until the end time,
            // and repeatForever stops there. NextWithRemainingCount skips missed firings and
            // resumes at the next scheduled time.
            SimpleTrigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroupName)
                    .startAt(DateUtil.formatLocalDateTimeToDate(jobStartDate == null ? LocalDateTime.now() : jobStartDate))
                    .endAt(DateUtil.formatLocalDateTimeToDate(jobEndDate == null ? Constants.DEFAULT_END_TIME : jobEndDate))
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                    .withIntervalInSeconds(executeUnit)
                    .repeatForever()

                    .withMisfireHandlingInstructionNextWithRemainingCount())
                    .build();

            scheduler.scheduleJob(job, trigger);
            // Only the simple path adds a trigger listener; cron jobs get just the job listener.
            scheduler.getListenerManager().addTriggerListener(new QuartzTriggerListener());
            scheduler.getListenerManager().addJobListener(new QuartzJobListener());
            logger.info("=====ready start Simple Job:{}",scheduler);
            scheduler.start();
            logger.info("Simple Job【" + jobName + "】Create Success！");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("===>>>Simple Job Create Fail!", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Two separate queries, so "data" holds one page for the keyword and "count" the total
     * matches.
     */
    public static Map<String, Object> searchTask(String keyword, int pageNum, int pageSize) {
        Map<String, Object> retMap = new HashMap<>();
        retMap.put("data", DatabaseCore.searchTask(keyword, pageNum, pageSize));
        retMap.put("count", DatabaseCore.countTask(keyword));
        return retMap;
    }

    public static void getAllJob() {
        Scheduler scheduler = null;
        try {
            scheduler = gSchedulerFactory.getScheduler();
            scheduler.getJobGroupNames();
            scheduler.getTriggerGroupNames();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Acts only when the stored status is INIT or COMPLETED; an unknown name or any other status
     * returns without doing anything.
     */
    public static void pauseJob(String jobName) {
        Scheduler scheduler = null;
        try {
            QuartzPojo quartzPojo = DatabaseCore.getTaskByJobName(jobName);
            if (quartzPojo != null && ("INIT".equals(quartzPojo.getStatus()) || "COMPLETED".equals(quartzPojo.getStatus()))) {
                scheduler = gSchedulerFactory.getScheduler();
                JobKey jobKey = JobKey.jobKey(jobName, jobName+"Group");
                // The scheduler is paused before the status is written, so a failing database
                // update leaves the job paused while the record still shows the old status.
                scheduler.pauseJob(jobKey);
                DatabaseCore.updateQuartzTaskStatus(jobName, "PAUSE");
                logger.info("Task【" + jobName + "】pause success！");
            }
        } catch (Exception e) {
            logger.info("Task【" + jobName + "】pause fail !" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Resumes only from PAUSE, and the stored status always returns to INIT, even for a task that
     * was COMPLETED before it was paused.
     */
    public static void resumeJob(String jobName) {
        Scheduler scheduler = null;
        try {
            QuartzPojo quartzPojo = DatabaseCore.getTaskByJobName(jobName);
            if (quartzPojo != null && "PAUSE".equals(quartzPojo.getStatus())) {
                scheduler = gSchedulerFactory.getScheduler();
                JobKey jobKey = JobKey.jobKey(jobName, jobName+"Group");
                scheduler.resumeJob(jobKey);
                DatabaseCore.updateQuartzTaskStatus(jobName, "INIT");
                logger.info("Task【" + jobName + "】resume success ！");
            }
        } catch (Exception e) {
            logger.info("Task【" + jobName + "】resume fail ！" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fires the job once right away, whatever its stored status; the lookup result is not used. If
     * triggerJob throws, for example for a key the scheduler doesn't hold, EXECUTED is not
     * written.
     */
    public static void start(String jobName) {
        Scheduler scheduler = null;
        try {
            DatabaseCore.getTaskByJobName(jobName);
            scheduler = gSchedulerFactory.getScheduler();
            JobKey jobKey = JobKey.jobKey(jobName, jobName+"Group");
            scheduler.triggerJob(jobKey);
            DatabaseCore.updateQuartzTaskStatus(jobName, "EXECUTED");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pauses every job on the shared scheduler without touching any stored status.
     */
    private static void pauseAllJob() {
        Scheduler scheduler = null;
        try {
            scheduler = gSchedulerFactory.getScheduler();
            scheduler.pauseAll();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resumes everything on the shared scheduler; stored PAUSE statuses stay as they are.
     */
    private static void resumeAllJob() {
        Scheduler scheduler = null;
        try {
            scheduler = gSchedulerFactory.getScheduler();
            scheduler.resumeAll();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void startAll() {
        try {
            Scheduler sched = gSchedulerFactory.getScheduler();
            sched.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void shutdownJobs() {
        try {
            Scheduler sched = gSchedulerFactory.getScheduler();
            // The isShutdown check makes repeated calls a no-op instead of shutting down again.
            if (!sched.isShutdown()) {
                sched.shutdown();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }



}
