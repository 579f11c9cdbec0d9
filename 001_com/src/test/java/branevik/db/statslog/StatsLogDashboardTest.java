package branevik.db.statslog;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.branevik.client.Common;
import com.branevik.client.HTTPClient;

import branevik.handlers.SessionCrush;
import branevik.server.ServerStatus;
import branevik.server.ServerStatusTest;
import branevik.server.UserDashboard;

public class StatsLogDashboardTest {

	@TempDir
	Path dir;

	@Test
	void loginsReachTheDashboardThroughTheStatsLog() throws Exception {
		long before = StatsLog.written.get();
		ServerStatus.thisObj = ServerStatusTest.start(dir);
		ServerStatus.server_settings.put("stats_logging", "true");
		ServerStatus.server_settings.put("v12_beta", "true");
		ServerStatus.server_settings.put("stats_logging_reports", "true");
		ServerStatus.server_settings.put("stats_logging_path", dir.resolve("stats").toString() + "/");
		// the dashboard's SQL files ship under the web folder (the project root)
		System.setProperty("branevik.web", "../");
		StatsLog.start();
		Properties item = new Properties();
		item.put("serverType", "HTTP");
		item.put("linkedServer", "MainUsers");
		// the shipped demo user logs in, uploads, downloads and ends its session
		System.setProperty("branevik.users", new java.io.File("../users/").getAbsolutePath() + "/");
		System.setProperty("branevik.home", dir.toString() + "/");
		SessionCrush ok = new SessionCrush(null, 1, "127.0.0.1", 8080, "127.0.0.1", "127.0.0.1_8080", item);
		assertTrue(ok.login_user_pass(false, true, "demo", "demo"));
		ok.logLogin(true, "");
		branevik.server.STOR_handler stor = new branevik.server.STOR_handler();
		java.net.Socket up = branevik.handlers.Common.getSTORSocket(ok, stor, "", false, "/home/s.txt", true, 0, null, true);
		up.getOutputStream().write("stats".getBytes("UTF8"));
		up.shutdownOutput();
		for (int x = 0; x < 100 && stor.active2.getProperty("active").equals("true"); x++)
			Thread.sleep(50);
		ok.uiPUT("current_dir", "/home/s.txt");
		assertEquals("stats", new String(branevik.handlers.Common.getRETRSocket(ok, new branevik.server.RETR_handler(), 0, "", false, true).getInputStream().readAllBytes(), "UTF8"));
		ok.do_kill(null);
		SessionCrush bad = new SessionCrush(null, 2, "127.0.0.9", 8080, "127.0.0.1", "127.0.0.1_8080", item);
		assertFalse(bad.login_user_pass(false, true, "mallory", "x"));
		bad.logLogin(false, "");
		for (int x = 0; x < 100 && StatsLog.written.get() < before + 5; x++)
			Thread.sleep(100);
		StatsLog.shutdown();
		assertEquals(before + 5, StatsLog.written.get());
		Vector types = new Vector();
		StatsLog.journalForRead().scan(0, Long.MAX_VALUE, 0, e -> types.add(e.type));
		assertTrue(types.containsAll(java.util.Arrays.asList("upload", "download", "logout")), types.toString());

		Properties request = new Properties();
		request.put("force", "true");
		Properties d = UserDashboard.getUserDashboard(request, "");
		assertEquals("stats_log", d.getProperty("source"));
		Properties kpis = (Properties) d.get("kpis");
		assertEquals("1", kpis.getProperty("loginsOk"));
		assertEquals("1", kpis.getProperty("loginsFail"));
		Properties top = (Properties) ((Vector) d.get("topLoginUsers")).elementAt(0);
		assertEquals("demo", top.getProperty("label"));
		Properties failed = (Properties) ((Vector) d.get("latestFailed")).elementAt(0);
		assertEquals("mallory", failed.getProperty("username"));
		assertEquals("127.0.0.9", failed.getProperty("ip"));
		assertEquals("HTTP", failed.getProperty("protocol"));
		assertTrue(((Vector) d.get("protocols")).contains("HTTP"));
	}

	@Test
	void adminDashboardCountsTheDemoUsersLoginsAndTransfers() throws Exception {
		long before = StatsLog.written.get();
		int port = ServerStatusTest.main(dir, "<stats_logging>true</stats_logging><stats_logging_reports>true</stats_logging_reports>");
		try {
			HTTPClient demo = new HTTPClient("http://127.0.0.1:" + port + "/", "test:", new Vector());
			demo.login("demo", "demo", "test");
			java.io.OutputStream out = demo.upload("/home/a.txt", 0, true, true);
			out.write("nine byte".getBytes("UTF8"));
			out.close();
			HTTPClient admin = new HTTPClient("http://127.0.0.1:" + port + "/", "test:", new Vector());
			admin.login("admin", "admin", "test");
			for (int x = 0; x < 100 && StatsLog.written.get() < before + 4; x++)
				Thread.sleep(100);
			Properties p = new Properties();
			p.put("command", "getUserDashboard");
			p.put("force", "true");
			Properties d = (Properties) Common.readXMLObject(new java.io.ByteArrayInputStream(admin.post(p).getBytes("UTF8")));
			assertEquals("stats_log", d.getProperty("source"), d.toString());
			// the demo's and the admin's logins
			assertEquals("[1, 1]", ((Vector) d.get("topLoginUsers")).stream().map(r -> ((Properties) r).getProperty("value")).toList().toString(), d.toString());
			assertTrue(d.get("topLoginUsers").toString().contains("label=demo"), d.toString());
			Properties bytes = (Properties) ((Vector) d.get("topBytesUsers")).elementAt(0);
			assertEquals("demo", bytes.getProperty("label"), d.toString());
			assertEquals("9", bytes.getProperty("up"));
			assertEquals("1", ((Properties) d.get("kpis")).getProperty("filesUp"));
		} finally {
			StatsLog.shutdown();
		}
	}
}
