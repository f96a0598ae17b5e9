/*
 * Sets the player count in each ping reply to the network total that MySQL.updateCount last
 * stored.
 */
package me.leo095.bpc;

import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Ev implements Listener {
	
	@EventHandler(priority=EventPriority.HIGHEST)
	public void onPing(ProxyPingEvent e) {
		e.getResponse().getPlayers().setOnline(BPC.getSQL().getOnlineCount());
	}

}
