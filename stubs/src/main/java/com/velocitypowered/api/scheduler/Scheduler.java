// Stand-in for the Velocity API type Scheduler.
package com.velocitypowered.api.scheduler;

import java.time.Duration;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    /** Without repeat the task runs once; with it, at once and then every period. */
    interface TaskBuilder {
        TaskBuilder repeat(Duration period);
        ScheduledTask schedule();
    }
}
