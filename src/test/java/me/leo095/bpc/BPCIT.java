package me.leo095.bpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each case starts stand-in proxies with the packaged plug-in against the test database. */
class BPCIT {

    /**
     * Every statement here concatenates this name, so it must match the table the plug-in creates.
     */
    private static final String TABLE = "BungeePlayerCount";

    /**
     * JUnit gives each test a new empty directory, so the folders "a" and "b" hold a config.yml
     * only when start wrote one.
     */
    @TempDir
    Path dir;
    private Connection db;

    @BeforeEach
    void dropTable() throws SQLException {
        // A new connection per test, closed in closeDatabase. Dropping the table means each test
        // sees only rows the plug-in wrote during that test.
        db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/bpc", "bpc", "bpc");
        sql("DROP TABLE IF EXISTS " + TABLE);
    }

    @AfterEach
    void closeDatabase() throws SQLException {
        db.close();
    }

    /** updateInterval 0, which the plug-in raises to its floor of 2 seconds. */
    private Proxy start(String folder, String password) throws Exception {
        // A null password writes no config at all, so the plug-in must create its own template.
        // Any other value goes into the MySQL block, and "wrong" makes the login fail.
        return new Proxy(dir.resolve(folder), password == null ? null : "updateInterval: 0\nMySQL:\n  Host: 127.0.0.1\n"
                + "  Port: 3306\n  Database: bpc\n  User: bpc\n  Password: " + password + "\n");
    }

    private void sql(String statement, Object... values) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so values[0] binds the first "?".
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The first column of every row, as text. */
    private List<String> query(String statement) throws SQLException {
        List<String> column = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement(statement); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                column.add(rs.getString(1));
            }
        }
        return column;
    }

    private List<String> counts() throws SQLException {
        // Sorted so that list comparisons do not depend on insert order; values come back as text,
        // e.g. ["3", "4"].
        return query("SELECT OnlineCount FROM " + TABLE + " ORDER BY OnlineCount");
    }

    @Test
    void firstStartWritesTheTemplateAndStaysIdle() throws Exception {
        try (Proxy proxy = start("a", null)) {
            proxy.await("Error, please check your config.yml!");
            proxy.send("players 4");
            // With only the template config, the ping still answers the proxy's own count of 4 and
            // not 0.
            assertEquals(4, proxy.ping(4));
            assertEquals("""
                    updateInterval: 3
                    MySQL:
                      Host: 127.0.0.1
                      Port: 3306
                      Database: db_name
                      User: root
                      Password: password""", Files.readString(dir.resolve("a/plugins/BPC/config.yml")).strip());
            // The template's credentials were never used, so no table may exist.
            assertFalse(db.getMetaData().getTables(null, null, TABLE, null).next());
        }
    }

    @Test
    void twoProxiesAnswerTheSumOfTheirRows() throws Exception {
        try (Proxy a = start("a", "bpc"); Proxy b = start("b", "bpc")) {
            a.send("players 3");
            b.send("players 4");
            // Each proxy answers the sum of both rows, 3 + 4 = 7. ping retries because the other
            // proxy's row may not be written yet.
            assertEquals(7, a.ping(7));
            assertEquals(7, b.ping(7));
            assertEquals(List.of("3", "4"), counts());
            // Server ids are 32 lowercase hex characters.
            query("SELECT Server FROM " + TABLE).forEach(id -> assertTrue(id.matches("[0-9a-f]{32}"), id));
            a.send("players 10");
            // After a's count becomes 10, b answers 10 + 4 = 14 once a's row is updated.
            assertEquals(14, b.ping(14));
        }
    }

    @Test
    void rowDeletedFromOutsideIsInsertedAgain() throws Exception {
        try (Proxy proxy = start("a", "bpc")) {
            proxy.send("players 2");
            Proxy.await("the row", () -> counts().equals(List.of("2")));
            sql("DELETE FROM " + TABLE);
            // The plug-in notices its row is gone and inserts it again on a later tick.
            Proxy.await("the row again", () -> counts().equals(List.of("2")));
        }
    }

    @Test
    void staleRowCountsUntilTheFifthUnchangedRead() throws Exception {
        try (Proxy proxy = start("a", "bpc")) {
            proxy.send("players 2");
            Proxy.await("the row", () -> counts().equals(List.of("2")));
            // LastUpdate of the plug-in's own row is used as a tick counter; endDeletesTheOwnRow
            // reads 2 after the second tick.
            String ownUpdate = "SELECT LastUpdate FROM " + TABLE + " WHERE Server <> 'stale'";
            int before = Integer.parseInt(query(ownUpdate).get(0));
            // A foreign row: Server 'stale', OnlineCount 5, LastUpdate 1, which nothing ever
            // advances.
            sql("INSERT INTO " + TABLE + " VALUES (?, ?, ?)", "stale", 5, 1);
            // While it is still counted, the answer is 2 + 5 = 7.
            assertEquals(7, proxy.ping(7));
            Proxy.await("the stale row deleted", () -> counts().equals(List.of("2")));
            int ticks = Integer.parseInt(query(ownUpdate).get(0)) - before;
            // The difference in the own LastUpdate is the number of ticks between the insert and
            // the observed deletion; the range 5 to 7 leaves room for the insert landing
            // mid-interval and for the 100 ms polling.
            assertTrue(ticks >= 5 && ticks <= 7, "deleted after " + ticks + " ticks");
            // With the stale row gone, only the own count of 2 remains.
            assertEquals(2, proxy.ping(2));
        }
    }

    @Test
    void endDeletesTheOwnRow() throws Exception {
        try (Proxy proxy = start("a", "bpc")) {
            // Stops while the timer runs, after the second tick wrote LastUpdate 2.
            Proxy.await("two ticks", () -> query("SELECT LastUpdate FROM " + TABLE).equals(List.of("2")));
            proxy.end();
            assertEquals(List.of(), counts());
            // Stopping while the timer runs must not print an exception trace.
            assertFalse(proxy.output().contains("Exception"), proxy.output());
        }
    }

    @Test
    void noDatabaseAnswersZero() throws Exception {
        try (Proxy proxy = start("a", "wrong")) {
            proxy.send("players 5");
            proxy.await("Failed to connect with MYSQL database!");
            // Unlike the template case, a config whose login fails makes the answer 0 rather than
            // the own count of 5.
            assertEquals(0, proxy.ping(0));
        }
    }

    @Test
    void databaseMissingAtStartIsUsedOnceItExists() throws Exception {
        // Dropping the whole database, table included, makes the plug-in's first connection fail.
        sql("DROP DATABASE bpc");
        try (Proxy proxy = start("a", "bpc")) {
            proxy.send("players 5");
            proxy.await("Failed to connect with MYSQL database!");
            sql("CREATE DATABASE bpc");
            // The plug-in must retry the connection later, since the answer becomes 5 only after
            // the database is recreated.
            assertEquals(5, proxy.ping(5));
        } finally {
            // IF NOT EXISTS because the create above may or may not have run; later tests connect
            // to bpc in dropTable.
            sql("CREATE DATABASE IF NOT EXISTS bpc");
        }
    }

    @Test
    void unreadableTableFallsBackToTheOwnCount() throws Exception {
        try (Proxy proxy = start("a", "bpc")) {
            proxy.send("players 3");
            Proxy.await("the row", () -> counts().equals(List.of("3")));
            sql("INSERT INTO " + TABLE + " VALUES (?, ?, ?)", "other", 10, 1);
            // The foreign row adds to the own one: 3 + 10 = 13.
            assertEquals(13, proxy.ping(13));
            sql("DROP TABLE " + TABLE);
            // With the table dropped, the expected answer is the own count 3, not 0 and not 13.
            assertEquals(3, proxy.ping(3));
        }
    }
}
