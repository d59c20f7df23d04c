package me.solrora.peyajauth.scheduler;

import java.util.concurrent.TimeUnit;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs the plugin's tasks on Paper through the Bukkit scheduler and on Folia through the global
 * region, async and entity schedulers, since Folia refuses work on the Bukkit scheduler. Delays
 * and periods are in ticks.
 */
public class TaskScheduler {

    private static final boolean FOLIA = detectFolia();

    private final Plugin plugin;

    public TaskScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * True when Folia's region classes are present.
     */
    public static boolean isFolia() {
        return FOLIA;
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs the task on the main thread: at once when already there, else on the next tick.
     */
    public void runSync(Runnable task) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        } else if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public void runLater(Runnable task, long ticks) {
        if (FOLIA) {
            // Folia's delayed tasks need a delay of at least one tick.
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1L, ticks));
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
        }
    }

    public void runAsync(Runnable task) {
        if (FOLIA) {
            Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    public void runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            // The async scheduler counts in time units, not ticks: one tick is 50 ms.
            Bukkit.getAsyncScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                    delayTicks * 50L, periodTicks * 50L, TimeUnit.MILLISECONDS);
        } else {
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
        }
    }

    /**
     * Runs the task for the player after the delay; on Folia on the player's own region thread.
     */
    public void runForPlayerLater(Player player, Runnable task, long ticks) {
        if (FOLIA) {
            player.getScheduler().runDelayed(plugin, scheduled -> task.run(), null, Math.max(1L, ticks));
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
        }
    }
}
