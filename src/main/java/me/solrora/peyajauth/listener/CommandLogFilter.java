/*
 * Hides the arguments of login, registration and other account commands from server logs. The
 * constructor installs this object as the filter of the given java.util.logging Logger and keeps
 * the previous filter to chain to. When Log4j core is loadable, it also adds a RootLogFilter to
 * the Log4j root logger. Both paths call redactCommand, which turns a "name issued server command:
 * ..." line into a short summary. The JUL path rewrites the record in place, while the Log4j path
 * drops the event and logs the summary through the Bukkit logger. restoreFilter removes both.
 */
package me.solrora.peyajauth.listener;

import java.util.Set;
import java.util.logging.Filter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class CommandLogFilter implements Filter, Listener {

    private final JavaPlugin plugin;
    /**
     * May be null, in which case records that pass are always logged.
     */
    private final Filter originalFilter;
    /**
     * Typed as Object and left null when the Log4j setup fails. restoreFilter casts it back only
     * when it is non-null.
     */
    private Object rootFilter;

    /**
     * Matched as lowercase text against the command part of a log line. Set.of has no fixed
     * iteration order, so when two entries both match, which summary wins is not defined.
     */
    private static final Set<String> sensitiveCommands = Set.of(
            "/login",
            "/register",
            "/changepassword",
            "/unregister",
            "/l",
            "/reg",
            "/email",
            "/2fa"
    );

    public CommandLogFilter(JavaPlugin plugin, Logger logger) {
        this.plugin = plugin;
        this.originalFilter = logger.getFilter();
        logger.setFilter(this);
        try {
            // Throws if Log4j core is absent. The catch swallows any Throwable, so the JUL filter
            // stays installed either way.
            Class.forName("org.apache.logging.log4j.core.Logger");
            org.apache.logging.log4j.core.Logger rootLogger = (org.apache.logging.log4j.core.Logger) LogManager.getRootLogger();
            RootLogFilter f = new RootLogFilter(this);
            this.rootFilter = f;
            rootLogger.addFilter(f);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        // Once the plugin is disabled, records pass through unmodified, to the filter that was there before.
        if (!plugin.isEnabled()) return originalFilter == null || originalFilter.isLoggable(record);
        // redactCommand returns null for lines that are not a matching command, and those messages
        // are left unchanged.
        if (record.getMessage() != null) {
            String redacted = redactCommand(record.getMessage());
            if (redacted != null) {
                record.setMessage(redacted);
            }
        }
        
        // The redacted record still passes through the earlier filter, so that filter's decisions
        // keep applying.
        if (originalFilter != null) {
            return originalFilter.isLoggable(record);
        }
        return true;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandSend(PlayerCommandSendEvent event) {
        // No-op handler
    }

    /**
     * Example: "Steve issued server command: /login pw" gives issuedIndex 5 and playerName
     * "Steve". commandPart is "issued server command: /login pw", which contains "/login ", so the
     * result is "Steve logged in.". The marker is searched in the original-case text, and the
     * player name keeps its case.
     */
    public String redactCommand(String log) {
        if (log == null) return null;
        String logLower = log.toLowerCase();
        
        int issuedIndex = log.indexOf(" issued server command:");
        if (issuedIndex == -1) {
            issuedIndex = log.indexOf(" issued command:");
        }
        
        if (issuedIndex == -1) return null;
        
        String playerName = log.substring(0, issuedIndex).trim();
        String commandPart = logLower.substring(issuedIndex).trim();
        
        for (String sensitive : sensitiveCommands) {
            // Requiring a trailing space or the end of the line stops "/l" from matching "/list".
            // endsWith catches a command typed with no arguments, e.g. "/2fa".
            if (commandPart.contains(sensitive + " ") || commandPart.endsWith(sensitive)) {
                // Return redacted message
                if (sensitive.equals("/register") || sensitive.equals("/reg")) {
                    return playerName + " registered.";
                } else if (sensitive.equals("/login") || sensitive.equals("/l")) {
                    return playerName + " logged in.";
                } else if (sensitive.equals("/changepassword")) {
                    return playerName + " changed password.";
                } else if (sensitive.equals("/unregister")) {
                    return playerName + " unregistered.";
                } else if (sensitive.equals("/email")) {
                    return playerName + " managed recovery email.";
                } else if (sensitive.equals("/2fa")) {
                    return playerName + " executed 2FA action.";
                } else {
                    return playerName + " executed " + sensitive + ".";
                }
            }
        }
        return null;
    }

    /**
     * Puts back the JUL filter saved at construction and detaches the Log4j filter, ignoring any
     * failure.
     */
    public void restoreFilter(Logger logger) {
        logger.setFilter(originalFilter);
        try {
            if (rootFilter != null) {
                ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).get().removeFilter((org.apache.logging.log4j.core.Filter) rootFilter);
            }
        } catch (Throwable ignored) {}
    }

    private static class RootLogFilter extends AbstractFilter {

        private final CommandLogFilter owner;

        public RootLogFilter(CommandLogFilter owner) {
            this.owner = owner;
        }

        /**
         * DENY drops the original event and the summary is logged in its place. That summary has
         * no "issued" marker, so when it reaches this filter again redactCommand returns null and
         * it passes through.
         */
        private Result filterMessage(String msg) {
            // NEUTRAL lets later filters and the logger's own settings decide.
            if (!owner.plugin.isEnabled()) return Result.NEUTRAL;
            if (msg == null) return Result.NEUTRAL;
            String cleanMsg = owner.redactCommand(msg);
            if (cleanMsg != null) {
                Bukkit.getLogger().info(cleanMsg);
                return Result.DENY;
            }
            return Result.NEUTRAL;
        }

        @Override
        public Result filter(LogEvent event) {
            if (event != null && event.getMessage() != null) {
                return filterMessage(event.getMessage().getFormattedMessage());
            }
            return Result.NEUTRAL;
        }

        /**
         * Log4j can consult a filter per event or per logger call. These overloads send each
         * message form to filterMessage, with an Object message converted by toString.
         */
        @Override
        public Result filter(org.apache.logging.log4j.core.Logger l, Level level, Marker m, Message msg, Throwable t) {
            if (msg == null) return Result.NEUTRAL;
            return filterMessage(msg.getFormattedMessage());
        }

        @Override
        public Result filter(org.apache.logging.log4j.core.Logger l, Level level, Marker m, Object msg, Throwable t) {
            if (msg == null) return Result.NEUTRAL;
            return filterMessage(msg.toString());
        }

        @Override
        public Result filter(org.apache.logging.log4j.core.Logger l, Level level, Marker m, String msg, Object... p1) {
            if (msg == null) return Result.NEUTRAL;
            return filterMessage(msg);
        }
    }
}
