// Stand-in for the BungeeCord proxy, which no registry serves; it is not the proxy rebuilt. It
// loads plugins/ through the API's own PluginManager and drives them from console lines:
// "players N" sets the online count, "ping" answers a server-list ping, "end" stops.
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Scheduler scheduler = new Scheduler();
    private volatile int onlineCount = 0;

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public static void main(String[] args) throws Exception {
        BungeeCord proxy = new BungeeCord();
        ProxyServer.setInstance(proxy);
        proxy.getPluginsFolder().mkdir();
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "players" -> proxy.onlineCount = Integer.parseInt(words[1]);
                case "ping" -> proxy.ping();
                case "end" -> proxy.stop();
                default -> proxy.logger.info("Commands: players N, ping, end");
            }
        }
    }

    private void ping() {
        ServerPing response = new ServerPing();
        response.setPlayers(new ServerPing.Players(0, onlineCount, null));
        pluginManager.callEvent(new ProxyPingEvent(null, response, (answered, error) ->
                System.out.println("Online: " + answered.getResponse().getPlayers().getOnline())));
    }

    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        scheduler.executor.shutdownNow();
        System.exit(0);
    }

    @Override public String getName() { return "BungeeCord"; }
    @Override public String getVersion() { return "stand-in"; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    /**
     * Returns the number set by the last "players N" console line, not the number of connected
     * players as in BungeeCord.
     */
    @Override public int getOnlineCount() { return onlineCount; }

    /** Runs tasks on a thread pool and remembers them by plugin, so cancel(plugin) stops them. */
    private static class Scheduler implements TaskScheduler {
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
        private final Map<Plugin, List<Future<?>>> tasks = new ConcurrentHashMap<>();

        private ScheduledTask keep(Plugin owner, Future<?> task) {
            tasks.computeIfAbsent(owner, o -> new CopyOnWriteArrayList<>()).add(task);
            // Every scheduling method here returns null, whereas BungeeCord's scheduler returns a
            // ScheduledTask handle for the task.
            return null;
        }

        @Override public int cancel(Plugin owner) {
            List<Future<?>> owned = tasks.getOrDefault(owner, List.of());
            owned.forEach(task -> task.cancel(false));
            tasks.remove(owner);
            return owned.size();
        }
        @Override public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return keep(owner, executor.submit(task));
        }
        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return keep(owner, executor.schedule(task, delay, unit));
        }
        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            return keep(owner, executor.scheduleAtFixedRate(task, delay, period, unit));
        }
        /**
         * Throws where BungeeCord cancels the task with that id, so a plug-in can stop its tasks
         * here only through cancel(plugin).
         */
        @Override public void cancel(int id) { throw new UnsupportedOperationException(); }
        @Override public void cancel(ScheduledTask task) { throw new UnsupportedOperationException(); }
        @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
    }

    // Nothing in the plug-in calls the members below.
    @Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(String name) { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public CommandSender getConsole() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getDisabledCommands() { throw new UnsupportedOperationException(); }
    @Override public ProxyConfig getConfig() { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public ProxyServer.Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
