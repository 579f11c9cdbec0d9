package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.branevik.client.File_S;
import com.branevik.client.HTTPClient;

import branevik.server.ServerStatus;
import branevik.server.ServerStatusTest;

public class ServerExtrasTest {

	@TempDir
	Path dir;

	SessionCrush session(String user, String ip) {
		Properties item = new Properties();
		item.put("serverType", "HTTP");
		SessionCrush s = new SessionCrush(null, 1, ip, 8080, "127.0.0.1", "127.0.0.1_8080", item);
		s.uiPUT("user_name", user);
		return s;
	}

	@Test
	void loginsCountInTheConnectionRateWindow() throws Exception {
		ServerStatus.thisObj = ServerStatusTest.start(dir);
		ConnectionRates.current = new ConnectionRates.Window(System.currentTimeMillis());
		session("mallory", "127.0.0.9").logLogin(false, "Password incorrect.");
		session("demo", "127.0.0.1").logLogin(true, "");
		assertEquals(2, ConnectionRates.current.logins.get());
		assertEquals(1, ConnectionRates.current.failed.get());
		assertEquals(1, ConnectionRates.current.failed_users.get("mallory (HTTP 127.0.0.9)").get());
		// past MAX_KEYS distinct keys, new ones count under (others)
		for (int x = 0; x < ConnectionRates.MAX_KEYS + 5; x++)
			ConnectionRates.connection("10.0.0." + x, "8080");
		assertEquals(5, ConnectionRates.current.ips.get(ConnectionRates.OTHERS).get());
		// a window past its minute is rolled over on the next event
		ConnectionRates.current = new ConnectionRates.Window(System.currentTimeMillis() - ConnectionRates.WINDOW);
		ConnectionRates.current.connections.incrementAndGet();
		ConnectionRates.refused("127.0.0.9", "banned");
		assertEquals(0, ConnectionRates.current.connections.get());
		assertEquals(1, ConnectionRates.current.refused.get());
	}

	@Test
	void sessionPastMaxLoginTimeIsEnded() throws Exception {
		ServerStatus.thisObj = ServerStatusTest.start(dir);
		SessionCrush s = session("demo", "127.0.0.1");
		s.user = new Properties();
		s.user.put("max_login_time", "1");
		s.uiPUT("login_date", "" + (System.currentTimeMillis() - 61000));
		SessionTimeKeeper.watch(s);
		for (int x = 0; x < 50 && s.killer_closed_for == 0; x++)
			Thread.sleep(100);
		assertTrue(s.killer_closed_for > 0);
		assertFalse(s.not_done);
		assertFalse(SessionTimeKeeper.watched.contains(s));
	}

	@Test
	void soundWithNoDeviceIsRefusedQuietly() throws Exception {
		File wav = dir.resolve("alert.wav").toFile();
		AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800), AudioFileFormat.Type.WAVE, wav);
		// no sound device here: the clip line is refused, and loadSound swallows that
		assertThrows(Exception.class, () -> AudioSystem.getLine(new DataLine.Info(Clip.class, format)));
		new Sounds().loadSound(new File_S(wav.getPath()));
	}

	@Test
	void staleBuildWarnsOnMarkedSitesOnly() throws Exception {
		File jar = dir.resolve("b.jar").toFile();
		long old = System.currentTimeMillis() - 20 * StaleBuild.DAY_MS;
		try (ZipOutputStream z = new ZipOutputStream(new java.io.FileOutputStream(jar))) {
			ZipEntry e = new ZipEntry("a");
			e.setTime(old);
			z.putNextEntry(e);
			ZipEntry future = new ZipEntry("b");
			future.setTime(System.currentTimeMillis() + 3 * StaleBuild.DAY_MS);
			z.putNextEntry(future);
		}
		// a date in the future is not the build date
		assertEquals(old / 2000, StaleBuild.newestEntryTime(jar) / 2000);
		synchronized (StaleBuild.class) {
			StaleBuild.build_time = StaleBuild.newestEntryTime(jar);
		}
		assertEquals(20, StaleBuild.ageDays());
		assertTrue(StaleBuild.warn("admin (CONNECT)"));
		assertFalse(StaleBuild.warn("download"));
		assertTrue(StaleBuild.text("\n").contains(StaleBuild.lines()[0]));
		synchronized (StaleBuild.class) {
			StaleBuild.build_time = 0; // unknown date: never stale
		}
		assertFalse(StaleBuild.warn("admin (CONNECT)"));
	}

	@Test
	void adminAnswerCarriesTheStaleBuildWarning() throws Exception {
		int port = ServerStatusTest.main(dir, "");
		HTTPClient admin = new HTTPClient("http://127.0.0.1:" + port + "/", "test:", new java.util.Vector());
		admin.login("admin", "admin", "test");
		Properties p = new Properties();
		p.put("command", "getServerSettingItems");
		p.put("keys", "v12_beta");
		long was = StaleBuild.buildTime();
		try {
			synchronized (StaleBuild.class) {
				StaleBuild.build_time = System.currentTimeMillis() - StaleBuild.STALE_DAYS * StaleBuild.DAY_MS;
			}
			String xml = admin.post(p);
			assertTrue(xml.contains("<stale_build_warning>" + StaleBuild.text("\r\n") + "</stale_build_warning></result>"), xml);
			synchronized (StaleBuild.class) {
				StaleBuild.build_time = System.currentTimeMillis();
			}
			assertFalse(admin.post(p).contains("stale_build_warning"));
		} finally {
			synchronized (StaleBuild.class) {
				StaleBuild.build_time = was;
			}
		}
	}

	@Test
	void userHomeSettingsAreFilledForEachUser() throws Exception {
		Properties settings = new Properties();
		settings.put("UserHome", "FILE://" + dir.toString().replace('\\', '/') + "/homes/");
		Properties config = new Properties();
		config.put("home_owner", "{username}");
		settings.put("user_home_config", config);
		for (String user : new String[] { "alice", "bob" }) {
			java.util.Vector vfs = new java.util.Vector();
			PluginTools.load_user_home(settings, vfs, new Properties(), user, new Properties(), new java.util.Vector());
			Properties item = (Properties) ((java.util.Vector) ((Properties) vfs.elementAt(0)).get("data")).elementAt(0);
			assertEquals(user, item.getProperty("home_owner"));
			assertTrue(dir.resolve("homes/" + user).toFile().isDirectory());
		}
		// the stored settings keep their placeholder
		assertEquals("{username}", config.getProperty("home_owner"));
	}
}
