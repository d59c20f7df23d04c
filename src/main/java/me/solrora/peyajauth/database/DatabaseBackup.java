/*
 * Schedules gzip-compressed copies of the SQLite database file into a backups folder under the
 * data folder and keeps only the newest ones. start reads the database type and the
 * database-backups settings, then registers an asynchronous repeating Bukkit task that calls
 * runBackup. stop cancels it, and start calls stop first, so restarting one instance never leaves
 * two timers. runBackup copies the file through a GZIP stream and, only when that succeeds, calls
 * pruneBackups, which deletes the oldest archives above the retention limit. MySQL and MariaDB
 * setups get no scheduled task.
 */
package me.solrora.peyajauth.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class DatabaseBackup {
    
    private final Plugin plugin;
    private final File dataFolder;
    private final FileConfiguration config;
    private final FileConfiguration databaseConfig;
    /**
     * Sets the timestamp part of each archive name to second resolution, using only characters
     * that are valid in file names.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    private BukkitTask task;
    
    public DatabaseBackup(Plugin plugin, File dataFolder, FileConfiguration config, FileConfiguration databaseConfig) {
        this.plugin = plugin;
        this.dataFolder = dataFolder;
        this.config = config;
        this.databaseConfig = databaseConfig;
    }
    
    /**
     * Démarre le planificateur de sauvegardes automatisées.
     */
    public void start() {
        stop();
        
        String type = databaseConfig.getString("type", "sqlite").toLowerCase();
        if (!"sqlite".equals(type)) {
            return; // Backups automatiques gérés uniquement pour SQLite ici
        }
        
        // Backups run unless the key is explicitly false.
        boolean enabled = config.getBoolean("database-backups.enabled", true);
        if (!enabled) {
            return;
        }
        
        // Zero or negative intervals fall back to 24 hours, giving 24 × 72000 = 1728000 ticks
        // between runs.
        long intervalHours = config.getLong("database-backups.interval-hours", 24L);
        if (intervalHours <= 0) {
            intervalHours = 24L;
        }
        
        // Convertir les heures en ticks (1 heure = 72000 ticks)
        long intervalTicks = intervalHours * 60L * 60L * 20L;
        
        // First run 1200 ticks after start, 60 seconds at 20 ticks per second, then one every
        // intervalTicks, off the main server thread.
        this.task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::runBackup, 1200L, intervalTicks);
    }
    
    /**
     * Arrête le planificateur de sauvegardes.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
    
    /**
     * Déclenche une sauvegarde immédiate de la base de données SQLite et nettoie les anciennes sauvegardes.
     */
    public void runBackup() {
        try {
            // Same sqlite.file key and default as AccountDatabase, so the archive copies the file
            // the pool writes to.
            String fileName = databaseConfig.getString("sqlite.file", "auth.db");
            File dbFile = new File(dataFolder, fileName);
            if (!dbFile.exists()) {
                plugin.getLogger().warning("SQLite database file not found at " + dbFile.getAbsolutePath() + ". Skipping backup.");
                return;
            }
            
            File backupDir = new File(dataFolder, "backups");
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }
            
            String timestamp = dateFormat.format(new Date());
            File backupFile = new File(backupDir, "backup-" + timestamp + ".db.gz");
            
            plugin.getLogger().info("Starting automated SQLite database backup to backups/" + backupFile.getName() + "...");
            
            try (FileInputStream fis = new FileInputStream(dbFile);
                 FileOutputStream fos = new FileOutputStream(backupFile);
                 GZIPOutputStream gzos = new GZIPOutputStream(fos)) {
                
                // Copies in 4096-byte chunks so the whole database is never held in memory; gzos
                // is closed first at the end of the try, which writes the GZIP trailer.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = fis.read(buffer)) > 0) {
                    gzos.write(buffer, 0, len);
                }
            } catch (IOException e) {
                // A partial archive would pass for a backup and be counted by the pruning.
                backupFile.delete();
                // Rethrown so the outer catch logs it and the success message and pruning are
                // skipped.
                throw e;
            }
            
            plugin.getLogger().info("Automated SQLite database backup completed successfully.");
            
            // Nettoyer les anciennes sauvegardes (FIFO basé sur config)
            pruneBackups(backupDir);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to perform automated SQLite database backup!", e);
        }
    }
    
    /**
     * Supprime les sauvegardes les plus anciennes si la limite de rétention est dépassée.
     * @param backupDir Le dossier des sauvegardes
     */
    private void pruneBackups(File backupDir) {
        // Only files named backup-*.db.gz count, so other files in the folder are never pruned;
        // listFiles returns null when the folder cannot be read.
        File[] backups = backupDir.listFiles((dir, name) -> name.startsWith("backup-") && name.endsWith(".db.gz"));
        if (backups == null) {
            return;
        }
        
        int retentionLimit = config.getInt("database-backups.retention-limit", 7);
        // Non-positive limits fall back to 7.
        if (retentionLimit <= 0) {
            retentionLimit = 7;
        }
        
        if (backups.length > retentionLimit) {
            // Trier par date de dernière modification (les plus anciennes en premier)
            Arrays.sort(backups, Comparator.comparingLong(File::lastModified));
            
            // Example: 10 archives with a limit of 7 gives 3, and after the sort the loop deletes
            // the three oldest.
            int toDeleteCount = backups.length - retentionLimit;
            plugin.getLogger().info("Backup count (" + backups.length + ") exceeds retention limit (" + retentionLimit + "). Deleting " + toDeleteCount + " oldest backup(s)...");
            
            for (int i = 0; i < toDeleteCount; i++) {
                File oldBackup = backups[i];
                // A failed delete is only logged, and the file remains for the next run to count
                // again.
                if (oldBackup.delete()) {
                    plugin.getLogger().info("Deleted old backup file: " + oldBackup.getName());
                } else {
                    plugin.getLogger().warning("Failed to delete old backup file: " + oldBackup.getName());
                }
            }
        }
    }
}
