/*
 * Persists auth accounts and an action history in SQL through a HikariCP pool over SQLite, MySQL
 * or MariaDB, chosen by the type key. The constructor builds the pool and then creates or extends
 * the tables. Each later call borrows a connection, runs one statement on the private four-thread
 * executor and hands its result back as a CompletableFuture. The dialect settled in configure is
 * kept in databaseType and later picks between SQLite and MySQL-style SQL for upserts and
 * conditional inserts. close stops the executor first and then the pool.
 */
package me.solrora.peyajauth.database;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.solrora.peyajauth.data.AccountData;
import me.solrora.peyajauth.libs.hikari.HikariConfig;
import me.solrora.peyajauth.libs.hikari.HikariDataSource;

import org.bukkit.configuration.file.FileConfiguration;

public class AccountDatabase {

    private final Logger logger;
    /**
     * Every query below runs on this pool instead of the calling thread; close shuts it down.
     */
    private final ExecutorService executor;
    private HikariDataSource dataSource;
    /**
     * Lower-cased dialect name; configure forces it to sqlite for any unknown value, so each
     * "sqlite".equals check treats mysql and mariadb alike.
     */
    private String databaseType;

    public AccountDatabase(File dataFolder, FileConfiguration config, Logger logger) {
        this.logger = logger;
        
        // Four daemon threads that share one name; as daemons they do not keep the JVM alive at
        // exit.
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r);
            t.setName("solroraAuth-DB-Worker");
            t.setDaemon(true);
            return t;
        });
        
        // Tables can only be created once the pool exists, hence this order; a failure in either
        // step is logged here and not rethrown, so the object is still built.
        try {
            configure(dataFolder, config);
            createTables();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to initialize database connection pool!", e);
        }
    }

    private void configure(File dataFolder, FileConfiguration config) {
        // A missing type defaults to sqlite; lower-casing lets values such as MySQL or SQLITE
        // match the cases below.
        this.databaseType = config.getString("type", "sqlite").toLowerCase();
        HikariConfig hikariConfig = new HikariConfig();
        
        // Pool size and timeouts in milliseconds, each with a default: 600000 ms is 10 minutes of
        // idle time, 1800000 ms a 30-minute connection lifetime, 30000 ms a 30-second wait for a
        // free connection.
        hikariConfig.setMaximumPoolSize(config.getInt("pool.max-size", 10));
        hikariConfig.setMinimumIdle(config.getInt("pool.min-idle", 2));
        hikariConfig.setIdleTimeout(config.getLong("pool.idle-timeout-ms", 600000L));
        hikariConfig.setMaxLifetime(config.getLong("pool.max-lifetime-ms", 1800000L));
        hikariConfig.setConnectionTimeout(config.getLong("pool.connection-timeout-ms", 30000L));

        switch (databaseType) {
            case "mysql":
                hikariConfig.setDriverClassName("me.solrora.peyajauth.libs.mysql.cj.jdbc.Driver");
                String hostMySQL = config.getString("mysql.host", "localhost");
                int portMySQL = config.getInt("mysql.port", 3306);
                String dbMySQL = config.getString("mysql.database", "peyajauth");
                boolean sslMySQL = config.getBoolean("mysql.use-ssl", false);
                hikariConfig.setJdbcUrl(String.format("jdbc:mysql://%s:%d/%s?useSSL=%b", hostMySQL, portMySQL, dbMySQL, sslMySQL));
                hikariConfig.setUsername(config.getString("mysql.username", "root"));
                hikariConfig.setPassword(config.getString("mysql.password", ""));
                break;
                
            // Reads the same mysql.* keys as the MySQL case and differs only in driver class and
            // URL scheme.
            case "mariadb":
                hikariConfig.setDriverClassName("me.solrora.peyajauth.libs.mariadb.jdbc.Driver");
                String hostMariaDB = config.getString("mysql.host", "localhost");
                int portMariaDB = config.getInt("mysql.port", 3306);
                String dbMariaDB = config.getString("mysql.database", "peyajauth");
                boolean sslMariaDB = config.getBoolean("mysql.use-ssl", false);
                hikariConfig.setJdbcUrl(String.format("jdbc:mariadb://%s:%d/%s?useSSL=%b", hostMariaDB, portMariaDB, dbMariaDB, sslMariaDB));
                hikariConfig.setUsername(config.getString("mysql.username", "root"));
                hikariConfig.setPassword(config.getString("mysql.password", ""));
                break;
                
            case "sqlite":
            // Any unrecognised type lands here, and databaseType is overwritten so later dialect
            // checks pick SQLite syntax.
            default:
                this.databaseType = "sqlite";
                hikariConfig.setDriverClassName("org.sqlite.JDBC");
                // The file name is resolved inside the data folder, and the absolute path keeps
                // the URL independent of the working directory.
                File dbFile = new File(dataFolder, config.getString("sqlite.file", "auth.db"));
                hikariConfig.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
                hikariConfig.setUsername("");
                hikariConfig.setPassword("");
                // WAL journal mode and NORMAL synchronous are handed to the driver as data source
                // properties.
                hikariConfig.addDataSourceProperty("journal_mode", "WAL");
                hikariConfig.addDataSourceProperty("synchronous", "NORMAL");
                break;
        }
        // Building the data source can throw; the constructor's catch then logs it, and
        // createTables is not reached.
        this.dataSource = new HikariDataSource(hikariConfig);
    }

    private void createTables() {
        // One connection and one statement serve every DDL step below and are closed together by
        // try-with-resources.
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            
            boolean isSQLite = "sqlite".equals(databaseType);
            
            // Same columns in both dialects; the MySQL-style form bounds text sizes, for example
            // VARCHAR(36) for a hyphenated UUID and VARCHAR(45) for the longest textual IP
            // address.
            String createUsers = isSQLite 
                ? "CREATE TABLE IF NOT EXISTS peyajauth_users (" +
                  "username TEXT PRIMARY KEY, " +
                  "password_hash TEXT, " +
                  "uuid_offline TEXT, " +
                  "uuid_premium TEXT, " +
                  "is_premium INTEGER, " +
                  "ip_address TEXT, " +
                  "last_login INTEGER, " +
                  "first_join INTEGER, " +
                  "session_token TEXT, " +
                  "session_expiry INTEGER, " +
                  "email TEXT, " +
                  "two_factor_secret TEXT" +
                  ")"
                : "CREATE TABLE IF NOT EXISTS peyajauth_users (" +
                  "username VARCHAR(64) PRIMARY KEY, " +
                  "password_hash VARCHAR(255), " +
                  "uuid_offline VARCHAR(36), " +
                  "uuid_premium VARCHAR(36), " +
                  "is_premium TINYINT, " +
                  "ip_address VARCHAR(45), " +
                  "last_login BIGINT, " +
                  "first_join BIGINT, " +
                  "session_token VARCHAR(255), " +
                  "session_expiry BIGINT, " +
                  "email VARCHAR(255), " +
                  "two_factor_secret VARCHAR(32)" +
                  ")";
                  
            // Each history row gets an auto-increment id, spelled AUTOINCREMENT in SQLite and
            // AUTO_INCREMENT in the MySQL-style form.
            String createHistory = isSQLite
                ? "CREATE TABLE IF NOT EXISTS peyajauth_history (" +
                  "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                  "username TEXT, " +
                  "uuid TEXT, " +
                  "ip_address TEXT, " +
                  "action TEXT, " +
                  "timestamp INTEGER" +
                  ")"
                : "CREATE TABLE IF NOT EXISTS peyajauth_history (" +
                  "id INT AUTO_INCREMENT PRIMARY KEY, " +
                  "username VARCHAR(64), " +
                  "uuid VARCHAR(36), " +
                  "ip_address VARCHAR(45), " +
                  "action VARCHAR(32), " +
                  "timestamp BIGINT" +
                  ")";

            // IF NOT EXISTS makes both statements no-ops on later starts, so stored rows are kept.
            stmt.execute(createUsers);
            stmt.execute(createHistory);

            // Adds email and two_factor_secret to a users table created before those columns
            // existed; when a column is already there the ALTER fails and the empty catch ignores
            // it, so this can run on every start.
            if (isSQLite) {
                try {
                    stmt.execute("ALTER TABLE peyajauth_users ADD COLUMN email TEXT");
                } catch (SQLException e) {
                }
                try {
                    stmt.execute("ALTER TABLE peyajauth_users ADD COLUMN two_factor_secret TEXT");
                } catch (SQLException e) {
                }
            } else {
                try {
                    stmt.execute("ALTER TABLE peyajauth_users ADD COLUMN email VARCHAR(255)");
                } catch (SQLException e) {
                }
                try {
                    stmt.execute("ALTER TABLE peyajauth_users ADD COLUMN two_factor_secret VARCHAR(32)");
                } catch (SQLException e) {
                }
            }

            // Créer l'index pour ip_address
            try {
                // The index serves the ip_address filter in countByIp; a failure here is swallowed
                // and does not count as a table-creation error.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_users_ip ON peyajauth_users (ip_address)");
            } catch (SQLException e) {
                // Ignore si cela échoue
            }

        } catch (SQLException e) {
            // Reached when the connection or either CREATE TABLE fails; it is logged and the
            // constructor carries on.
            logger.log(Level.SEVERE, "Failed to create database tables!", e);
        }
    }

    /**
     * Looks up one account by name, ignoring case, and completes with null when no row matches or
     * the query fails, so callers must test for null.
     */
    public CompletableFuture<AccountData> findAccount(String username) {
        return CompletableFuture.supplyAsync(() -> {
            String query = "SELECT * FROM peyajauth_users WHERE LOWER(username) = ?";
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(query)) {
                // Lower-casing both the parameter and the column makes Steve, steve and STEVE find
                // the same row.
                ps.setString(1, username.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // Maps columns by name; SQL NULL numbers come back as 0 from getLong, and
                        // is_premium reads as true for any non-zero value.
                        return new AccountData(
                            rs.getString("username"),
                            rs.getString("password_hash"),
                            rs.getString("uuid_offline"),
                            rs.getString("uuid_premium"),
                            rs.getBoolean("is_premium"),
                            rs.getString("ip_address"),
                            rs.getLong("last_login"),
                            rs.getLong("first_join"),
                            rs.getString("session_token"),
                            rs.getLong("session_expiry"),
                            rs.getString("email"),
                            rs.getString("two_factor_secret")
                        );
                    }
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error loading account for " + username, e);
            }
            return null;
        }, executor);
    }

    /**
     * Inserts the account or, when its username already exists, overwrites the changeable columns;
     * SQL errors are only logged, so the future completes normally either way.
     */
    public CompletableFuture<Void> saveAccount(AccountData account) {
        return CompletableFuture.runAsync(() -> {
            // SQLite upsert form, where excluded is the row that failed to insert. username,
            // uuid_offline and first_join are not in the SET list, so an update keeps their stored
            // values.
            String query = "INSERT INTO peyajauth_users (username, password_hash, uuid_offline, uuid_premium, " +
                           "is_premium, ip_address, last_login, first_join, session_token, session_expiry, email, two_factor_secret) " +
                           "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                           "ON CONFLICT(username) DO UPDATE SET " +
                           "password_hash = excluded.password_hash, " +
                           "uuid_premium = excluded.uuid_premium, " +
                           "is_premium = excluded.is_premium, " +
                           "ip_address = excluded.ip_address, " +
                           "last_login = excluded.last_login, " +
                           "session_token = excluded.session_token, " +
                           "session_expiry = excluded.session_expiry, " +
                           "email = excluded.email, " +
                           "two_factor_secret = excluded.two_factor_secret";
            
            // MySQL and MariaDB use ON DUPLICATE KEY UPDATE with VALUES(column) instead, updating
            // the same columns.
            if (!"sqlite".equals(databaseType)) {
                query = "INSERT INTO peyajauth_users (username, password_hash, uuid_offline, uuid_premium, " +
                        "is_premium, ip_address, last_login, first_join, session_token, session_expiry, email, two_factor_secret) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE " +
                        "password_hash = VALUES(password_hash), " +
                        "uuid_premium = VALUES(uuid_premium), " +
                        "is_premium = VALUES(is_premium), " +
                        "ip_address = VALUES(ip_address), " +
                        "last_login = VALUES(last_login), " +
                        "session_token = VALUES(session_token), " +
                        "session_expiry = VALUES(session_expiry), " +
                        "email = VALUES(email), " +
                        "two_factor_secret = VALUES(two_factor_secret)";
            }

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(query)) {
                // Bind order must follow the column list; both query forms use the same twelve
                // placeholders in the same order, so this one binding serves either dialect.
                ps.setString(1, account.getUsername());
                ps.setString(2, account.getPasswordHash());
                ps.setString(3, account.getUuidOffline());
                ps.setString(4, account.getUuidPremium());
                // The flag is stored as 1 or 0 to fit the INTEGER and TINYINT columns.
                ps.setInt(5, account.isPremium() ? 1 : 0);
                ps.setString(6, account.getIpAddress());
                ps.setLong(7, account.getLastLogin());
                ps.setLong(8, account.getFirstJoin());
                ps.setString(9, account.getSessionToken());
                ps.setLong(10, account.getSessionExpiry());
                ps.setString(11, account.getEmail());
                ps.setString(12, account.getTwoFactorSecret());
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error saving account for " + account.getUsername(), e);
            }
        }, executor);
    }

    /**
     * Creates an account only when its username is free: the insert-or-ignore form skips a
     * duplicate key instead of raising an error.
     */
    public CompletableFuture<Boolean> insertAccount(AccountData account) {
        return CompletableFuture.supplyAsync(() -> {
            String query;
            if ("sqlite".equals(databaseType)) {
                query = "INSERT OR IGNORE INTO peyajauth_users (username, password_hash, uuid_offline, uuid_premium, " +
                        "is_premium, ip_address, last_login, first_join, session_token, session_expiry, email, two_factor_secret) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            } else {
                query = "INSERT IGNORE INTO peyajauth_users (username, password_hash, uuid_offline, uuid_premium, " +
                        "is_premium, ip_address, last_login, first_join, session_token, session_expiry, email, two_factor_secret) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            }

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, account.getUsername());
                ps.setString(2, account.getPasswordHash());
                ps.setString(3, account.getUuidOffline());
                ps.setString(4, account.getUuidPremium());
                ps.setInt(5, account.isPremium() ? 1 : 0);
                ps.setString(6, account.getIpAddress());
                ps.setLong(7, account.getLastLogin());
                ps.setLong(8, account.getFirstJoin());
                ps.setString(9, account.getSessionToken());
                ps.setLong(10, account.getSessionExpiry());
                ps.setString(11, account.getEmail());
                ps.setString(12, account.getTwoFactorSecret());
                // executeUpdate reports affected rows, 1 for a new account and 0 when the username
                // was taken, so the future yields true only for a real insert.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error inserting new account for " + account.getUsername(), e);
            }
            // A failed statement also yields false, which the caller cannot tell apart from a
            // taken username.
            return false;
        }, executor);
    }

    /**
     * Removes the account whose name matches ignoring case, as in findAccount; a name with no row
     * deletes nothing and nothing is reported.
     */
    public CompletableFuture<Void> deleteAccount(String username) {
        return CompletableFuture.runAsync(() -> {
            String query = "DELETE FROM peyajauth_users WHERE LOWER(username) = ?";
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, username.toLowerCase());
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error deleting account for " + username, e);
            }
        }, executor);
    }

    /**
     * Appends one history row with the given values and a timestamp.
     */
    public CompletableFuture<Void> logHistory(String username, String uuid, String ipAddress, String action) {
        return CompletableFuture.runAsync(() -> {
            String query = "INSERT INTO peyajauth_history (username, uuid, ip_address, action, timestamp) VALUES (?, ?, ?, ?, ?)";
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, username);
                ps.setString(2, uuid);
                ps.setString(3, ipAddress);
                ps.setString(4, action);
                // The time is taken when the worker runs the task, not when logHistory was called,
                // so a long queue moves it later.
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error logging history for " + username, e);
            }
        }, executor);
    }

    /**
     * Reads every user row into memory, mapped the same way as in findAccount.
     */
    public CompletableFuture<List<AccountData>> loadAllAccounts() {
        return CompletableFuture.supplyAsync(() -> {
            List<AccountData> accounts = new ArrayList<>();
            String query = "SELECT * FROM peyajauth_users";
            try (Connection conn = dataSource.getConnection();
                 Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(query)) {
                while (rs.next()) {
                    accounts.add(new AccountData(
                            rs.getString("username"),
                            rs.getString("password_hash"),
                            rs.getString("uuid_offline"),
                            rs.getString("uuid_premium"),
                            rs.getBoolean("is_premium"),
                            rs.getString("ip_address"),
                            rs.getLong("last_login"),
                            rs.getLong("first_join"),
                            rs.getString("session_token"),
                            rs.getLong("session_expiry"),
                            rs.getString("email"),
                            rs.getString("two_factor_secret")
                    ));
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error loading all accounts", e);
            }
            // After an SQL error the list holds the rows read before it, possibly none, and is
            // never null.
            return accounts;
        }, executor);
    }

    /**
     * Counts accounts whose stored ip_address equals the given string exactly; unlike the username
     * queries there is no lower-casing.
     */
    public CompletableFuture<Integer> countByIp(String ipAddress) {
        return CompletableFuture.supplyAsync(() -> {
            String query = "SELECT COUNT(*) FROM peyajauth_users WHERE ip_address = ?";
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, ipAddress);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error counting registrations for IP " + ipAddress, e);
            }
            // Also reached after an SQL error, so a failed count reads as 0 accounts.
            return 0;
        }, executor);
    }

    /**
     * Stops accepting new tasks but lets queued ones finish.
     */
    public void close() {
        executor.shutdown();
        try {
            // Waits up to 10 seconds; after that, shutdownNow interrupts running tasks and drops
            // queued ones.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.warning("Database executor did not terminate gracefully, forcing shutdown...");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If this thread is interrupted while waiting, the tasks are cut short and the
            // interrupt flag is set again so the caller still sees it.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Closed only once the queued tasks are done, so they still get a connection. Skips the
        // pool when it was never created or is already closed.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
