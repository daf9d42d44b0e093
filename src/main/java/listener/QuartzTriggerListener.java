/*
 * Trigger listener that only logs firing, misfires and completion for each trigger. It never
 * vetoes a run.
 */
package listener;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzTriggerListener implements TriggerListener {

    private static Logger logger = LoggerFactory.getLogger(QuartzTriggerListener.class);

    @Override
    public String getName() {
        return "QuartzTriggerListener";
    }

    @Override
    public void triggerFired(Trigger trigger, JobExecutionContext context) {
        logger.info("Trigger【" + trigger.getKey() + "】fired");
    }

    @Override
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
        // Returning false lets every fired trigger run its job; returning true would skip the run
        // and call jobExecutionVetoed on job listeners instead.
        return false;
    }

    @Override
    public void triggerMisfired(Trigger trigger) {
        logger.info("Trigger【" + trigger.getKey() + "】misfired");
    }

    @Override
    public void triggerComplete(Trigger trigger, JobExecutionContext context, Trigger.CompletedExecutionInstruction triggerInstructionCode) {
        // The instruction code reports what the scheduler does with the trigger next.
        logger.info("Trigger【" + trigger.getKey() + "】complete: " + triggerInstructionCode);
    }

}
