/*
 * Scheduler job listener that logs each stage of a job's run. After a run that raised no error and
 * whose trigger has no later fire time, it marks the matching quartz_task row COMPLETED through
 * DatabaseCore. The row is matched by the job key's name alone, so the job group plays no part.
 */
package listener;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import table.DatabaseCore;

public class QuartzJobListener implements JobListener {

    private static Logger logger = LoggerFactory.getLogger(QuartzJobListener.class);

    @Override
    public String getName() {
        return "QuartzJobListener";
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        logger.info("Job【" + context.getJobDetail().getKey() + "】to be executed");
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        logger.info("Job【" + context.getJobDetail().getKey() + "】execution vetoed");
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        String jobName = context.getJobDetail().getKey().getName();
        logger.info("Job【" + context.getJobDetail().getKey() + "】was executed " + (jobException == null ? "" : jobException));
        // 只有触发器的最后一次执行且没有异常时, 任务才算完成
        if (jobException != null || context.getTrigger().getNextFireTime() != null) return;
        // A failed status write is only logged, not rethrown into the scheduler.
        try {
            DatabaseCore.updateQuartzTaskStatus(jobName, "COMPLETED");
        } catch (Exception e) {
            logger.info("Task【" + jobName + "】status update fail !" + e);
        }
    }

}
