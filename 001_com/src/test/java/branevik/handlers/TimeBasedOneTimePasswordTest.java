package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branevik.server.ServerStatus;
import branevik.server.ServerStatusTest;

public class TimeBasedOneTimePasswordTest {

	@TempDir
	Path dir;

	public static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8").trim();
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void qrCodeCarriesASecretOathtoolTakes() throws Exception {
		ServerStatus.thisObj = ServerStatusTest.start(dir);
		String secret = TimeBasedOneTimePassword.generateSecret();
		assertTrue(secret.matches("[A-Z2-7]{32}"), secret);
		Path png = dir.resolve("qr.png");
		Files.write(png, TimeBasedOneTimePassword.generateQrCode("BraneVik", "demo", secret).toByteArray());
		String uri = run("zbarimg", "-q", "--raw", png.toString());
		assertEquals("otpauth://totp/BraneVik:demo?secret=" + secret + "&issuer=BraneVik&algorithm=SHA1&digits=6&period=30", uri);
		// the code oathtool makes for the secret, with the algorithm and period of the URI, and oathtool's own check of it
		String code = run("oathtool", "--totp=SHA1", "-s", "30s", "-d", "6", "-b", secret);
		assertTrue(code.matches("[0-9]{6}"), code);
		run("oathtool", "--totp=SHA1", "-s", "30s", "-w", "1", "-b", secret, code);
		// a longer period is capped at 300 seconds
		ServerStatus.server_settings.put("totp_refresh_period", "600");
		assertEquals(300, TimeBasedOneTimePassword.getPeriod());
	}
}
