/*
 * Reads the database settings and the update interval from config.yml in the plugin's data folder,
 * writing defaults and stopping on first run. When the config loads, onEnable builds the shared
 * MySQL object, registers the ping listener and starts a repeating task that writes this proxy's
 * count and reads the network total. The static instance and SQL fields are how the other classes
 * reach the plugin and the database. onDisable cancels that task, removes this proxy's row and
 * closes the connection.
 */
package me.leo095.bpc;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BPC extends Plugin {
	
	private static BPC instance = null;
    private static MySQL SQL = null;
    private Configuration config = null;
    private ConfigurationProvider cp = ConfigurationProvider.getProvider(YamlConfiguration.class);
    private String host;
    private int port;
    private String database;
    private String user;
    private String password;
    /**
     * Seconds between update ticks; loadConfig keeps it at 2 or more.
     */
    private int updateinterval;
	
    @Override
    public void onEnable() {
    	// Must be set before MySQL is built, because its constructor passes BPC.get() to the
    	// scheduler.
    	instance = this;
    	if(loadConfig()){
    		BPC.SQL = new MySQL(host, port, user, password, database);
    		BungeeCord.getInstance().getPluginManager().registerListener(this, new Ev());
    		autoUpdate();
    	}else{
            getLogger().info("Error, please check your config.yml!");
    	}
    }
	
    public void onDisable() {
    	BungeeCord.getInstance().getScheduler().cancel(this);
    	BungeeCord.getInstance().getPluginManager().unregisterListeners(this);
        // SQL stays null when the config failed to load, and isEnabled is false until the first
        // connect succeeds, so neither case touches the connection.
        if (BPC.SQL != null && BPC.SQL.isEnabled()) {
        	BPC.SQL.delete();
        	BPC.SQL.disconnect();
        	BPC.SQL = null;
        }
    } 
	
	
    /**
     * Returns false on first run, after writing defaults the user is expected to edit, and on an
     * I/O error; either way onEnable creates nothing. Example: with no config.yml, the folder and
     * an empty file are made, six keys are saved, and false is returned.
     */
    private boolean loadConfig() {
    	boolean ret = true;
        File file = new File(getDataFolder(), "config.yml");
        final boolean exist = file.exists();
        try {
            if (!exist) {
                if (!getDataFolder().exists()) {
                    getDataFolder().mkdir();
                }
                file.createNewFile();
            }
            config = cp.load(file);

            if (!exist) {
                config.set("updateInterval", 3);
                config.set("MySQL.Host", "127.0.0.1");
                config.set("MySQL.Port", 3306);
                config.set("MySQL.Database", "db_name");
                config.set("MySQL.User", "root");
                config.set("MySQL.Password", "password");
                cp.save(config, file);
                ret = false;
            }

            host = config.getString("MySQL.Host");
            port = config.getInt("MySQL.Port");
            database = config.getString("MySQL.Database");
            user = config.getString("MySQL.User");
            password = config.getString("MySQL.Password");
            // A missing updateInterval gives 3; a configured 1 or 0 is raised to 2.
            updateinterval = config.getInt("updateInterval", 3);
            if (updateinterval < 2) {
            	updateinterval = 2;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            ret = false;
        }
        return ret;
    }
      
    /**
     * The first run is 3 seconds after enable, then one every updateinterval seconds. Ticks do
     * nothing until the connection thread sets enabled. Submit and updateCount each queue their
     * own async task, so the read does not wait for the write.
     */
    private void autoUpdate() {
    	BungeeCord.getInstance().getScheduler().schedule(this, new Runnable() {
			@Override
			public void run(){
	            if (BPC.SQL.isEnabled()) {
	            	BPC.SQL.Submit();
	            	BPC.SQL.updateCount();
	            }
			}
    	}, 3, updateinterval, TimeUnit.SECONDS);
    }
    
    
    
    public static BPC get() {
        return instance;
    }
    
    public static MySQL getSQL() {
    	return BPC.SQL;
    }
    
}
