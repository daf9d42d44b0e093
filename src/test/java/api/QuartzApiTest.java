/*
 * Integration tests that drive QuartzApi against the default Quartz scheduler and the quartz_task
 * table. They check both the stored row through DatabaseCore and the scheduler's trigger state.
 * RecordingJob reports each run into a per-job queue, so tests block on poll with a timeout
 * instead of sleeping; its hold and fail entries let a test keep a run open or make it throw.
 * waitIdle polls until no run of a job is executing, which places checks after the job listener's
 * status update. Each test uses its own job names so tests do not collide in the shared scheduler.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import table.DatabaseCore;
import table.QuartzPojo;

class QuartzApiTest {

    /**
     * Start time one hour ahead, used where a test needs a scheduled task that does not fire on
     * its own.
     */
    private static final LocalDateTime LATER = LocalDateTime.now().plusHours(1);

    /** Records each run's "param"; waits on a "hold" latch when one is given; fails when "fail" is given. */
    public static class RecordingJob implements Job {
        /**
         * Written from scheduler worker threads and read by tests, hence a concurrent map of
         * blocking queues keyed by job name.
         */
        static final Map<String, BlockingQueue<Object>> RUNS = new ConcurrentHashMap<>();

        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            // The run is recorded before holding or failing, so a test sees the parameter even
            // when the run then blocks or throws.
            runs(context.getJobDetail().getKey().getName()).add(context.getMergedJobDataMap().get("param"));
            Object hold = context.getMergedJobDataMap().get("hold");
            if (hold != null) {
                try {
                    ((CountDownLatch) hold).await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The thrown exception reaches the job listener as jobException, so the task is not
            // marked COMPLETED.
            if (context.getMergedJobDataMap().containsKey("fail")) throw new JobExecutionException("fail");
        }
    }

    private static BlockingQueue<Object> runs(String jobName) {
        // Created on first use by either the job or the test, so both sides always share one queue
        // per name.
        return RecordingJob.RUNS.computeIfAbsent(jobName, k -> new LinkedBlockingQueue<>());
    }

    private static String status(String jobName) {
        try {
            return DatabaseCore.getTaskByJobName(jobName).getStatus();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Polls every 20 ms and fails with "timed out" once 5 seconds have passed.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** Waits until no run of the job is executing, so its job listeners have been called. */
    private static void waitIdle(String jobName) throws Exception {
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        waitFor(() -> {
            try {
                return scheduler.getCurrentlyExecutingJobs().stream().noneMatch(c -> c.getJobDetail().getKey().getName().equals(jobName));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static TriggerState triggerState(String jobName) throws Exception {
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        // Trigger keys are looked up as jobName plus Trigger in group jobName plus TriggerGroup,
        // e.g. pausingTrigger in pausingTriggerGroup.
        return scheduler.getTriggerState(TriggerKey.triggerKey(jobName + "Trigger", jobName + "TriggerGroup"));
    }

    @Test
    void simpleTaskIsStoredAndRunsRepeatedly() throws Exception {
        QuartzApi.createSimpleTask(RecordingJob.class, "simple", null, null, 1, Map.of("param", "p1"), "d");
        assertEquals("p1", runs("simple").poll(5, TimeUnit.SECONDS));
        waitIdle("simple");
        // With interval 1 and no start time, the first run comes at once; the trigger still has a
        // next fire time, so the row stays INIT and a second run follows.
        assertEquals("INIT", status("simple"));
        assertEquals("p1", runs("simple").poll(5, TimeUnit.SECONDS));
    }

    @Test
    void simpleTaskAgainUpdatesStoredRowAndFailsWhileScheduled() throws Exception {
        QuartzApi.createSimpleTask(RecordingJob.class, "again", LATER, null, 60, null, "first");
        // Deleting only the scheduled job keeps its row, so the next create must update that row
        // rather than insert a new one.
        StdSchedulerFactory.getDefaultScheduler().deleteJob(JobKey.jobKey("again", "againGroup"));
        QuartzApi.createSimpleTask(RecordingJob.class, "again", LATER, null, 60, null, "second");
        assertEquals("second", DatabaseCore.getTaskByJobName("again").getDescription());
        // Once the job is scheduled again, a third create is rejected.
        assertThrows(RuntimeException.class, () -> QuartzApi.createSimpleTask(RecordingJob.class, "again", LATER, null, 60, null, "third"));
    }

    @Test
    void cronTaskFiresWithItsParameter() throws Exception {
        QuartzApi.createCronTask(RecordingJob.class, "cron", "* * * * * ?", Map.of("param", "c1"), "d");
        assertEquals("* * * * * ?", DatabaseCore.getTaskByJobName("cron").getCron());
        assertEquals("c1", runs("cron").poll(5, TimeUnit.SECONDS));
        assertThrows(RuntimeException.class, () -> QuartzApi.createCronTask(RecordingJob.class, "badCron", "not a cron", null, "d"));
    }

    @Test
    void searchFiltersPagesAndCounts() throws Exception {
        QuartzApi.createSimpleTask(RecordingJob.class, "findMe2", LATER, null, 60, null, "d");
        QuartzApi.createSimpleTask(RecordingJob.class, "findMe1", LATER, null, 60, null, "d");
        // This task matches only through its description, which shows that the filter covers both
        // columns.
        QuartzApi.createSimpleTask(RecordingJob.class, "other", LATER, null, 60, null, "about findMe");
        Map<String, Object> page1 = QuartzApi.searchTask("findMe", 1, 2);
        Map<String, Object> page2 = QuartzApi.searchTask("findMe", 2, 2);
        // Sorted by name with page size 2: page 1 holds findMe1 and findMe2, and page 2 holds
        // other.
        assertEquals(List.of("findMe1", "findMe2"), names(page1));
        assertEquals(List.of("other"), names(page2));
        // count is the total of all matches, 3, not the size of one page.
        assertEquals(3, page1.get("count"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(Map<String, Object> result) {
        return ((List<QuartzPojo>) result.get("data")).stream().map(QuartzPojo::getJobName).collect(Collectors.toList());
    }

    @Test
    void pauseAndResume() throws Exception {
        QuartzApi.createSimpleTask(RecordingJob.class, "pausing", LATER, null, 60, null, "d");
        QuartzApi.pauseJob("pausing");
        // Pause and resume change both the stored status, to PAUSE and then INIT, and the
        // scheduler's trigger state.
        assertEquals("PAUSE", status("pausing"));
        assertEquals(TriggerState.PAUSED, triggerState("pausing"));
        QuartzApi.resumeJob("pausing");
        assertEquals("INIT", status("pausing"));
        assertEquals(TriggerState.NORMAL, triggerState("pausing"));
    }

    @Test
    void startFiresAtOnceAndCompletesUnlessTheRunFails() throws Exception {
        // The latch keeps the run executing, so EXECUTED can be read before the listener's
        // completion update.
        CountDownLatch hold = new CountDownLatch(1);
        QuartzApi.createSimpleTask(RecordingJob.class, "started", LATER, null, 60, Map.of("param", "s1", "hold", hold), "d");
        QuartzApi.start("started");
        assertEquals("EXECUTED", status("started"));
        assertEquals("s1", runs("started").poll(5, TimeUnit.SECONDS));
        hold.countDown();
        // Once the held run ends, the trigger has no next fire time, so the listener writes
        // COMPLETED.
        waitIdle("started");
        assertEquals("COMPLETED", status("started"));

        QuartzApi.createSimpleTask(RecordingJob.class, "failing", LATER, null, 60, Map.of("param", "f1", "fail", true), "d");
        QuartzApi.start("failing");
        assertEquals("f1", runs("failing").poll(5, TimeUnit.SECONDS));
        waitIdle("failing");
        // The failing run leaves EXECUTED in place because the listener skips runs that raised an
        // exception.
        assertEquals("EXECUTED", status("failing"));
    }

    @Test
    void argumentsAreChecked() {
        // Covers a null job class, a blank or empty job name, a zero interval and a blank cron.
        assertThrows(Exception.class, () -> QuartzApi.createSimpleTask(null, "bad", null, null, 1, null, "d"));
        assertThrows(Exception.class, () -> QuartzApi.createSimpleTask(RecordingJob.class, " ", null, null, 1, null, "d"));
        assertThrows(Exception.class, () -> QuartzApi.createSimpleTask(RecordingJob.class, "bad", null, null, 0, null, "d"));
        assertThrows(Exception.class, () -> QuartzApi.createCronTask(null, "bad", "* * * * * ?", null, "d"));
        assertThrows(Exception.class, () -> QuartzApi.createCronTask(RecordingJob.class, "", "* * * * * ?", null, "d"));
        assertThrows(Exception.class, () -> QuartzApi.createCronTask(RecordingJob.class, "bad", " ", null, "d"));
    }

    @Test
    void statusRules() throws Exception {
        QuartzApi.createSimpleTask(RecordingJob.class, "rules", LATER, null, 60, null, "d");
        DatabaseCore.updateQuartzTaskStatus("rules", "EXECUTED");
        // While the status is EXECUTED, pause changes neither the row nor the trigger and resume
        // leaves the row as is; once the status is COMPLETED, pause takes effect again.
        QuartzApi.pauseJob("rules");
        assertEquals("EXECUTED", status("rules"));
        assertEquals(TriggerState.NORMAL, triggerState("rules"));
        QuartzApi.resumeJob("rules");
        assertEquals("EXECUTED", status("rules"));
        DatabaseCore.updateQuartzTaskStatus("rules", "COMPLETED");
        QuartzApi.pauseJob("rules");
        assertEquals("PAUSE", status("rules"));
    }
}
