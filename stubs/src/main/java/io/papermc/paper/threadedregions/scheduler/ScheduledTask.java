// Stand-in for the Folia API's ScheduledTask (for compiling; the stand-in server is not Folia).
package io.papermc.paper.threadedregions.scheduler;

/**
 * A task of a Folia scheduler.
 */
public interface ScheduledTask {
    void cancel();
}
