// Stand-in for the Velocity API: the task scheduler.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {

        TaskBuilder delay(long time, TimeUnit unit);

        /**
         * Without a repeat the task runs once.
         */
        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
