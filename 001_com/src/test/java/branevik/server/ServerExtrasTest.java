package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerExtrasTest {

	@TempDir
	Path dir;

	@Test
	void javaSecurityVerdict() {
		String line = JavaSecurityCheck.logLine();
		assertTrue(line.matches("Java4Shell \\(CVE-2026-114938\\) check: (EXPOSED|safe|not known): .+"), line);
		// a warning only when exposed
		assertEquals(line.contains(": EXPOSED: "), !JavaSecurityCheck.check().equals(""));
		assertEquals("false", JavaSecurityCheck.versionVerdict(new int[] { 17, 0, 5 }, "Java 17.0.5")[0]);
		assertEquals("false", JavaSecurityCheck.versionVerdict(new int[] { 21, 0, 14 }, "Java 21.0.14")[0]);
		assertNotEquals("false", JavaSecurityCheck.versionVerdict(new int[] { 21, 0, 13 }, "Java 21.0.13")[0]);
		assertTrue(JavaSecurityCheck.hasVbmi("CPU: total 8 (initial active 8) avx512f, avx512_vbmi, sha"));
		assertFalse(JavaSecurityCheck.hasVbmi("CPU: total 8 avx512_vbmi2, sha"));
	}

	@Test
	void sftpReadBuffersStayUnderTheSessionCap() throws Exception {
		AtomicLong session = new AtomicLong();
		long server = SftpReadStream.serverHeld();
		SftpReadStream a = new SftpReadStream(new ByteArrayInputStream(new byte[0]), session);
		assertTrue(a.reserve(65536));
		assertEquals(65536 - SftpReadStream.BASE, session.get());
		// a second stream of the session may not go past SESSION_MAX; a refusal changes no counter
		SftpReadStream b = new SftpReadStream(new ByteArrayInputStream(new byte[0]), session);
		assertFalse(b.reserve(SftpReadStream.SESSION_MAX));
		assertEquals(65536 - SftpReadStream.BASE, session.get());
		a.close();
		a.close();
		assertEquals(0, session.get());
		assertEquals(server, SftpReadStream.serverHeld());
		assertFalse(a.reserve(65536));
	}

	@Test
	void jobUpdateAlert() throws Exception {
		Properties[] got = new Properties[1];
		System.setProperty("branevik.prefs", dir.toString() + File.separator);
		try {
			ServerStatus.thisObj = new ServerStatus() {
				public void runAlerts(String alert_type, Properties info, Properties user_info, Object session) {
					if (alert_type.equals("job_update"))
						got[0] = info;
				}
			};
		} finally {
			System.clearProperty("branevik.prefs");
		}
		new AlertJobRunner("nightly", "schedule changed", "admin").run();
		assertEquals("nightly", got[0].getProperty("alert_schedule_name"));
		assertEquals("schedule changed", got[0].getProperty("alert_schedule_changes"));
		assertEquals("admin", got[0].getProperty("alert_schedule_audit_trail"));
	}
}
