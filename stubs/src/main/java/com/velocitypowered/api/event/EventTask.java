// Stand-in for the Velocity API type EventTask.
package com.velocitypowered.api.event;

/** Work a handler hands back; the proxy runs it off the event thread and applies the result once it ends. */
public final class EventTask {
    private final Runnable task;
    private EventTask(Runnable task) { this.task = task; }
    public static EventTask async(Runnable task) { return new EventTask(task); }
    public void run() { task.run(); }
}
