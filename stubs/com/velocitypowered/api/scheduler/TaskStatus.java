// Stand-in for the Velocity API: state of a scheduled task.
package com.velocitypowered.api.scheduler;

public enum TaskStatus {
    SCHEDULED,
    CANCELLED,
    FINISHED
}
