// Stand-in for Folia's global, async and entity schedulers, on the stand-in scheduler (this server is not Folia).
package standin;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;

/**
 * Folia's schedulers as Bukkit tasks; with an entity, a task whose entity has left runs "retired" instead, once.
 */
final class Folia implements GlobalRegionScheduler, AsyncScheduler, EntityScheduler {
    /**
     * Maps Folia's schedulers onto the tick-driven Scheduler, so async delays are rounded up to
     * whole 50 ms ticks (120 ms gives 3) rather than kept as real time as in Folia.
     */
    private final Scheduler scheduler;
    private final StandInPlayer entity;

    Folia(Scheduler scheduler, StandInPlayer entity) {
        this.scheduler = scheduler;
        this.entity = entity;
    }

    private static long ticks(long time, TimeUnit unit) {
        return (unit.toMillis(time) + 49) / 50;
    }

    /**
     * In Folia, retired runs as soon as the entity is removed; here it runs only once the task
     * falls due with the player offline.
     */
    private Consumer<Scheduler.Task> forEntity(Consumer<ScheduledTask> task, Runnable retired) {
        return t -> {
            if (entity.isOnline()) {
                task.accept(t);
            } else {
                t.cancel();
                if (retired != null) {
                    retired.run();
                }
            }
        };
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        scheduler.schedule(plugin, true, 0, 0, t -> run.run());
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return scheduler.schedule(plugin, true, delayTicks, 0, task::accept);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return scheduler.schedule(plugin, false, 0, 0, task::accept);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        return scheduler.schedule(plugin, false, ticks(initialDelay, unit), Math.max(1, ticks(period, unit)), task::accept);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return scheduler.schedule(plugin, true, delayTicks, 0, forEntity(task, retired));
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
        return scheduler.schedule(plugin, true, initialDelayTicks, periodTicks, forEntity(task, retired));
    }
}
