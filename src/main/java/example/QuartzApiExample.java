/*
 * Demonstrates QuartzApi end to end with PrintJob. It schedules a simple task and a cron task that
 * share one parameter map, lets them fire, and lists them with a keyword search. It then pauses,
 * resumes and starts tasks, printing the stored status after each call, and finally shuts the
 * default scheduler down.
 */
package example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.impl.StdSchedulerFactory;

import api.QuartzApi;
import table.DatabaseCore;
import table.QuartzPojo;

public class QuartzApiExample {

    public static class PrintJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            // getMergedJobDataMap combines the job's and the trigger's data, so the param entry is
            // found on whichever of the two it was stored.
            System.out.println("run " + context.getJobDetail().getKey().getName() + " with param=" + context.getMergedJobDataMap().get("param"));
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> param = new HashMap<>();
        param.put("param", "hello");
        QuartzApi.createSimpleTask(PrintJob.class, "simpleDemo", null, null, 2, param, "simple task every 2 seconds");
        QuartzApi.createCronTask(PrintJob.class, "cronDemo", "0/3 * * * * ?", param, "cron task every 3 seconds");
        // Sleeping 5 seconds lets both tasks fire a few times before the search.
        Thread.sleep(5000);

        Map<String, Object> result = QuartzApi.searchTask("Demo", 1, 10);
        for (QuartzPojo task : (List<QuartzPojo>) result.get("data")) {
            System.out.println("task " + task.getJobName() + " [" + task.getDescription() + "] status=" + task.getStatus());
        }
        System.out.println("count=" + result.get("count"));

        QuartzApi.pauseJob("simpleDemo");
        System.out.println("after pause: " + DatabaseCore.getTaskByJobName("simpleDemo").getStatus());
        QuartzApi.resumeJob("simpleDemo");
        System.out.println("after resume: " + DatabaseCore.getTaskByJobName("simpleDemo").getStatus());
        QuartzApi.start("cronDemo");
        System.out.println("after start: " + DatabaseCore.getTaskByJobName("cronDemo").getStatus());
        Thread.sleep(1000);

        // shutdown(true) waits for running jobs to finish before the scheduler stops.
        StdSchedulerFactory.getDefaultScheduler().shutdown(true);
    }

}
