// Stand-in for the Minecraft server's task scheduler: a tick counter, sync tasks run by tick(), async ones on a thread pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks wait for their tick; tick() runs the sync ones that are due on the calling (main) thread and
 * starts the async ones on the pool. An async task with no delay starts at once.
 */
final class Scheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger threads = new AtomicInteger();
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    /**
     * One scheduled task, for Bukkit's scheduler and Folia's alike.
     */
    final class Task implements BukkitTask, ScheduledTask, Runnable {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final boolean sync;
        private final long period;
        private final Consumer<Task> body;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin plugin, boolean sync, long period, Consumer<Task> body) {
            this.plugin = plugin;
            this.sync = sync;
            this.period = period;
            this.body = body;
        }

        @Override
        public void run() {
            try {
                body.accept(this);
            } catch (Throwable e) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getName() + " generated an exception", e);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** Schedules body to run after delay ticks (at least the next tick when sync), then every period ticks when period > 0. */
    Task schedule(Plugin plugin, boolean sync, long delay, long period, Consumer<Task> body) {
        Task task = new Task(plugin, sync, period, body);
        if (!sync && delay <= 0) {
            pool.execute(task);
            if (period <= 0) {
                return task;
            }
            delay = period;
        }
        synchronized (tasks) {
            task.nextRun = currentTick + Math.max(1, delay);
            tasks.add(task);
        }
        return task;
    }

    /** One tick: runs the due sync tasks here, starts the due async ones. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.nextRun <= currentTick) {
                    due.add(t);
                    t.nextRun = currentTick + t.period;
                }
            }
            tasks.removeIf(t -> t.period <= 0 && due.contains(t));
        }
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            if (t.sync) {
                t.run();
            } else {
                pool.execute(t);
            }
        }
    }

    void shutdown() {
        synchronized (tasks) {
            tasks.forEach(Task::cancel);
            tasks.clear();
        }
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, true, 0, 0, t -> task.run());
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, true, delay, 0, t -> task.run());
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, true, delay, period, t -> task.run());
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, false, 0, 0, t -> task.run());
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, false, delay, period, t -> task.run());
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            tasks.stream().filter(t -> t.id == taskId).forEach(Task::cancel);
        }
    }

    void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
        }
    }
}
