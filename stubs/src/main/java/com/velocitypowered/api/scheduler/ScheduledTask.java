// Stand-in for the Velocity API type ScheduledTask.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask { void cancel(); }
