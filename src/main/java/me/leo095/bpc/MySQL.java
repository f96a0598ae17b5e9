/*
 * Keeps one row per proxy in BungeePlayerCount, keyed by a random id made per instance, and adds
 * up OnlineCount over all rows for ping replies. The constructor connects, creates the table and
 * inserts the row in the background. Each tick, Submit writes this proxy's count and a rising
 * LastUpdate counter, and updateCount reads every row, tracks other servers' counters in servers
 * and fails, and deletes rows whose counter stops changing. Most queries run on the scheduler's
 * async pool over the one shared connection; validconnection gates both tick methods.
 */
package me.leo095.bpc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.BungeeCord;

public class MySQL {
	
	private String host;
	private int port;
	private String user;
	private String pass;
	private String db;
	private Connection connection = null;
	/**
	 * Cleared by a failed reconnect or by disconnect; while false, Submit only tries to reconnect.
	 */
	private boolean validconnection = false;
	private boolean enabled = false;
	/**
	 * Last total from updateCount, read by the ping listener; 0 until the first read finishes.
	 */
	private int OnlinePlayers = 0;
	/**
	 * A UUID without dashes is 32 characters, matching the VARCHAR(32) key.
	 */
	private String ServerID;
	/**
	 * A counter rather than a time: it goes up on each insert or update so other proxies can see
	 * this row is still being written.
	 */
	private int lastsend = 0;
	/**
	 * Other servers' ids mapped to the LastUpdate seen on the previous read.
	 */
	private HashMap<String, Integer> servers;
	/**
	 * For each other server, how many reads in a row found its LastUpdate unchanged.
	 */
	private HashMap<String, Integer> fails;
	
	public MySQL(String host, int port, String user, String pass, String db) {
		ServerID = UUID.randomUUID().toString().replace("-", "");
		servers = new HashMap<String, Integer>();
		fails = new HashMap<String, Integer>();
		this.host = host;
		this.port = port;
		this.user = user;
		this.pass = pass;
		this.db = db;
        // Connecting and inserting run off the caller's thread. enabled is set only after both
        // succeed, so scheduled ticks do nothing until then. A failed attempt is tried again 3
        // seconds later, so a database that comes up after the proxy is still used.
        BungeeCord.getInstance().getScheduler().runAsync(BPC.get(), new Runnable() {
			public void run() {
				try {
					connect();
					create();
					enabled = true;
					validconnection = true;
				} catch (SQLException e) {
					BPC.get().getLogger().info("Failed to connect with MYSQL database!");
					BungeeCord.getInstance().getScheduler().schedule(BPC.get(), this, 3, TimeUnit.SECONDS);
				}
			}
		});
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * A failure to load the driver class is only printed; a failed connection or table creation
	 * throws to the constructor's retry.
	 */
	public void connect() throws SQLException {
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
			ex.printStackTrace();
		}
		connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + db + "?autoReconnect=true", user, pass);
		Statement update = connection.createStatement();
		update.execute("CREATE TABLE IF NOT EXISTS BungeePlayerCount (`Server` VARCHAR(32), `OnlineCount` INTEGER, `LastUpdate` INTEGER, PRIMARY KEY (`Server`))");
		update.close();
	}
	
	/**
	 * Opens a new connection only when none exists or it is closed; it does not recreate the row,
	 * which Submit's insert fallback restores.
	 */
	public void reconnect() {
		BungeeCord.getInstance().getScheduler().runAsync(BPC.get(), new Runnable() {
			public void run() {
				try {
					if (connection == null || connection.isClosed()) {
						connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + db + "?autoReconnect=true", user, pass);
						validconnection = true;
					}
				} catch (SQLException e) {
					BPC.get().getLogger().log(Level.WARNING, "MySQL connection failure!");
					validconnection = false;
				}
			}
		});
	}
	
	/**
	 * Called only when enabled is true, which the constructor sets after connect has assigned
	 * connection.
	 */
	public void disconnect() {
		try {
			connection.close();
			validconnection = false;
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null-tolerant so finally blocks can call it whether or not the statement was prepared.
	 */
	private void close(PreparedStatement ps) {
		if (ps == null) {
			return;
		}
		
		try {
			ps.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	private void close(ResultSet rs) {
		if (rs == null) {
			return;
		}
		
		try {
			rs.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Inserts this proxy's row with its current count; if the row already exists the primary key
	 * rejects it and the exception is printed.
	 */
	public void create() {
        BungeeCord.getInstance().getScheduler().runAsync(BPC.get(), new Runnable() {
            @Override
            public void run() {
                PreparedStatement ps = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("INSERT INTO `BungeePlayerCount` ");
                    sb.append("(`Server`, `OnlineCount`, `LastUpdate`) ");
                    sb.append("VALUES ");
                    sb.append("(?, ?, ?);");
                    ps = connection.prepareStatement(sb.toString());
                    ps.setString(1 , ServerID);
                    ps.setInt(2, BungeeCord.getInstance().getOnlineCount());
                    ps.setInt(3 , lastsend++);
                    ps.executeUpdate();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                } finally {
                	close(ps);
                }
            }
        });
    }
	
	/**
	 * Runs asynchronously; updateCount uses it to drop another proxy's stalled row.
	 */
	public void delete(final String id) {
        BungeeCord.getInstance().getScheduler().runAsync(BPC.get(), new Runnable() {
            @Override
            public void run() {
                PreparedStatement ps = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("DELETE FROM `BungeePlayerCount` ");
                    sb.append("WHERE `Server` = ?");
                    ps = connection.prepareStatement(sb.toString());
                    ps.setString(1 , id);
                    ps.executeUpdate();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                } finally {
                	close(ps);
                }
            }
        });
    }
	
	/**
	 * Removes this proxy's own row so other proxies stop counting its players.
	 */
	public void delete() {
        // Runs on the caller's thread: onDisable closes the connection right after this returns.
        new Runnable() {
            @Override
            public void run() {
                PreparedStatement ps = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("DELETE FROM `BungeePlayerCount` ");
                    sb.append("WHERE `Server` = ?");
                    ps = connection.prepareStatement(sb.toString());
                    ps.setString(1 , ServerID);
                    ps.executeUpdate();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                } finally {
                	close(ps);
                }
            }
        }.run();
    }
	
	/**
	 * When the connection is marked invalid, this tick's write is skipped and only a reconnect is
	 * queued.
	 */
	public void Submit() {
		if (!validconnection) {
			reconnect();
			return;
		}
		BungeeCord.getInstance().getScheduler().runAsync(BPC.get(), new Runnable() {
			@Override
			public void run() {
                PreparedStatement ps = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("UPDATE `BungeePlayerCount` SET ");
                    sb.append("`OnlineCount` = ?, `LastUpdate` = ? ");
                    sb.append("WHERE `Server` = ?;");
                    ps = connection.prepareStatement(sb.toString());
                    ps.setInt(1, BungeeCord.getInstance().getOnlineCount());
                    ps.setInt(2, lastsend++);
                    ps.setString(3 , ServerID);
                    int updated = ps.executeUpdate();
                    // No row matched, for example after another proxy deleted it as stalled, so it
                    // is inserted again.
                    if (updated == 0) {
                    	create();
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                } finally {
                	close(ps);
                }
			}
		});
	}
	
	/**
	 * The total includes this proxy's own row, as of its last Submit.
	 */
	public void updateCount() {
		if (!validconnection) return;
		BungeeCord.getInstance().getScheduler().runAsync(BPC.get(), new Runnable() {
			@Override
			public void run() {
				PreparedStatement ps = null;
				ResultSet rs = null;
				try {
					ps = connection.prepareStatement("SELECT * FROM `BungeePlayerCount`;");
					rs = ps.executeQuery();
					int newOnlineCount = 0;
					if(rs != null){
						while(rs.next()){
							String sv_id = rs.getString("Server");
							if(!ServerID.equals(sv_id)){
								// A server whose LastUpdate stops changing is counted as failing and removed after too many checks
								int current_update = rs.getInt("LastUpdate");
								// A server seen for the first time is only recorded, not counted
								// as stalled.
								if(servers.containsKey(sv_id)){
									int last_update = servers.get(sv_id);
									// Example: a server last seen at 10 that reads 10 five more
									// times gets fails 1, 2, 3 and 4, and on the fifth read 5 > 4
									// deletes it.
									if (last_update == current_update) {
										if (fails.containsKey(sv_id)) {
											int int_fails = fails.get(sv_id);
											int_fails++;
											if (int_fails > 4) {
												delete(sv_id);
												// Leaves the loop, so OnlinePlayers keeps its
												// previous value this tick and later rows are not
												// recorded; the finally block still closes both.
												return;
											} else {
												fails.put(sv_id, int_fails);
											}
										} else {
											fails.put(sv_id, 1);
										}
									} else {
										if (fails.containsKey(sv_id)) {
											// Any change in LastUpdate resets the stall count.
											fails.remove(sv_id);
										}
									}
								}
								servers.put(sv_id, current_update);
							}
							newOnlineCount += rs.getInt("OnlineCount");
						}
					}
					OnlinePlayers = newOnlineCount;
				} catch (Exception ex) {
					// On any error the total falls back to this proxy's own player count.
					OnlinePlayers = BungeeCord.getInstance().getOnlineCount();
				} finally {
					close(ps);
					close(rs);
				}
			}
		});
	}
	
	public int getOnlineCount() {
		return this.OnlinePlayers;
	}
	
}
