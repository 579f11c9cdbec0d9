import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.util.Properties;

/**
 * The program's start: sets the folders, loads the settings, starts every
 * enabled port of server_list, keeps the ports' status and stops them all when
 * the JVM shuts down. main returns once all is started; the ports' threads keep
 * the program running.
 */
public class BraneVik {

	public static void main(String[] args) {
		String[] folders = { "branevik.home", "branevik.prefs", "branevik.web", "branevik.stats", "branevik.backup" };
		for (int x = 0; x < folders.length; x++) {
			if (System.getProperty(folders[x]) == null)
				System.setProperty(folders[x], "./");
		}
		String dmz_listen = null;
		for (int x = 0; args != null && x < args.length; x++) {
			if (args[x].equalsIgnoreCase("-dmz")) {
				com.branevik.client.Common.dmz_mode = true;
				dmz_listen = (x + 1 < args.length) ? args[x + 1] : null;
			}
		}
		final ServerStatus st = new ServerStatus();
		ServerStatus.thisObj = st;
		Log.log("SERVER", 0, ServerStatus.version_info_str + ServerStatus.sub_version_info_str + " starting, prefs in " + System.getProperty("branevik.prefs"));
		if (com.branevik.utils.fips.Fips.on())
			com.branevik.utils.fips.Fips.module();
		branevik.handlers.CertPins.installHooks();
		Log.log("SERVER", 0, branevik.server.JavaSecurityCheck.logLine());
		branevik.db.statslog.StatsLog.start();
		branevik.server.OIDCServer.reconcileSigningKeys();
		branevik.server.OIDCServer.publishIssuers();

		Runtime.getRuntime().addShutdownHook(new Thread("shutdown") {
			public void run() {
				Log.log("SERVER", 0, "Shutting down: stopping every port.");
				branevik.server.As2V2Hook.shutdown();
				st.stop_all_servers();
				branevik.db.statslog.StatsLog.shutdown();
			}
		});

		for (int x = 0; x < ServerStatus.VG("server_list").size(); x++) {
			Properties server_item = (Properties) ServerStatus.VG("server_list").elementAt(x);
			if (server_item.getProperty("enabled", "true").equalsIgnoreCase("true"))
				st.start_this_server(x);
		}
		try {
			if (dmz_listen != null)
				branevik.server.daemon.DMZ6Main.listen(dmz_listen);
		} catch (Exception e) {
			Log.log("SERVER", 0, "DMZ link listener on " + dmz_listen + " failed: " + e);
		}

		Thread status = new Thread("status") {
			public void run() {
				while (!ServerStatus.shutting_down) {
					st.updateStatuses();
					branevik.server.As2V2Hook.reconcile();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		status.setDaemon(true);
		status.start();
		st.starting = false;
	}
}
