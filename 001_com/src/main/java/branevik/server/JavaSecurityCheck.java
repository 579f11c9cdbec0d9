package branevik.server;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Whether the Java under this server has the Java4Shell bug and this processor runs the affected
 * Base64 decoder, so that a warning can be shown.
 *
 * The decoder is affected only on x86-64 with AVX-512 VBMI and with the Base64 fast path
 * (UseBASE64Intrinsics) on, and only in the Java versions of the advisory window below.
 */
public class JavaSecurityCheck {

	// last affected version per feature release
	static final int[][] LAST_AFFECTED = { { 17, 0, 21, 0, 3 }, { 21, 0, 13, 0, 3 }, { 25, 0, 5, 0, 3 },
			{ 27, 0, 1, 0, 3 } };

	// 17.0.0 - 17.0.5 never had the decoder
	static final int[] FIRST_AFFECTED_17 = { 17, 0, 6 };

	static final Pattern CPU_LINE = Pattern.compile("(?m)^CPU:.*$");
	static final Pattern VBMI_FEATURE = Pattern
			.compile("[ ,]avx512_vbmi(?=,|\\s|$)");
	// the /proc/cpuinfo fallback: the feature has to stand as a whole word of the flags line
	static final Pattern VBMI_PROC_CPUINFO = Pattern
			.compile("(?m)^flags\\s*:.*\\bavx512vbmi\\b");

	static final String EXPOSED = "EXPOSED", SAFE = "safe", UNKNOWN = "not known";

	static String[] result = null; // { EXPOSED|safe|not known, reason, warning text }

	/** The warning text: non-empty only when exposed. */
	public static String check() {
		return result()[2];
	}

	/** One log line: verdict, and the reason next to it. */
	public static String logLine() {
		String[] r = result();
		return "Java4Shell (CVE-2026-114938) check: " + r[0] + ": " + r[1];
	}

	static synchronized String[] result() {
		if (result == null) {
			try {
				result = decide();
			} catch (Throwable t) {
				result = new String[] { UNKNOWN,
						"the check failed (" + t + "), so there is no warning", "" };
			}
		}
		return result;
	}

	static String[] decide() throws Exception {
		String java = "Java " + System.getProperty("java.version", "");

		// only x86-64 has the decoder at all
		String arch = System.getProperty("os.arch", "").toLowerCase();
		if (!arch.equals("amd64") && !arch.equals("x86_64"))
			return safe(java + " on " + arch + ": only x86-64 has the affected Base64 decoder");

		// is this version inside the affected window?
		String[] version = versionVerdict(versionParts(), java);
		if (version[0].equals("false"))
			return safe(version[1]);
		String affected = version[1];

		String vm = System.getProperty("java.vm.name", "");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		// (a) the Base64 fast path is turned off with -XX:-UseBASE64Intrinsics
		String base64;
		try {
			base64 = vmOption(mbs, "UseBASE64Intrinsics");
		} catch (Throwable t) {
			// no HotSpot diagnostics: decide by VM family
			if (vm.toLowerCase().indexOf("j9") >= 0)
				return safe(java + " runs on " + vm + ", and the bug is in HotSpot, not in it");

			return unknown(affected + ", but this JVM (" + vm
					+ ") does not say whether its Base64 fast path is on");
		}
		if (!base64.equals("true"))
			return safe(affected + ", but -XX:-UseBASE64Intrinsics turns its Base64 fast path off");

		// (b) the VM uses no AVX-512 (UseAVX 0..2)
		try {
			int avx = Integer.parseInt(vmOption(mbs, "UseAVX"));
			if (avx < 3)
				return safe(affected + ", but this JVM uses no AVX-512 (UseAVX=" + avx
						+ ": an older processor or -XX:UseAVX), which the affected decoder needs");
		} catch (Throwable ignore) {
		}

		// (c) whether the processor has AVX-512 VBMI, from the CPU line of the vm.info diagnostic command
		String cpu = null;
		try {
			cpu = cpuLine((String) mbs.invoke(
					new ObjectName("com.sun.management:type=DiagnosticCommand"), "vmInfo",
					new Object[] { null }, new String[] { String[].class.getName() }));
		} catch (Throwable ignore) {
		}

		String exposed_why = affected + ", on x86-64 with AVX-512 VBMI and the Base64 fast path on";
		if (cpu != null) {
			if (!hasVbmi(cpu))
				return safe(affected + ", but this JVM does not use AVX-512 VBMI here,"
						+ " which the affected decoder needs");
			return exposed(exposed_why, version[2]);
		}

		// vm.info gave no answer: ask the kernel instead
		try {
			File f = new File("/proc/cpuinfo");
			if (f.exists()) {
				if (!VBMI_PROC_CPUINFO.matcher(new String(Files.readAllBytes(f.toPath()), "UTF8")).find())
					return safe(affected + ", but this processor has no AVX-512 VBMI,"
							+ " which the affected decoder needs");
				return exposed(exposed_why, version[2]);
			}
		} catch (Throwable ignore) {
		}

		// (d) neither source answered: not known, and no warning
		return unknown(affected + ", but whether this processor has AVX-512 VBMI could not be read");
	}

	static String[] safe(String why) {
		return new String[] { SAFE, why, "" };
	}

	static String[] unknown(String why) {
		return new String[] { UNKNOWN, why + ", so there is no warning", "" };
	}

	static String[] exposed(String why, String update_to) {
		return new String[] { EXPOSED, why, message(System.getProperty("java.version", ""), update_to) };
	}

	// the warning text: update advice plus the fast-path-off restart instruction
	static String message(String java_version, String update_to) {
		return "Insecure Java: Java " + java_version + " has the Java4Shell bug (CVE-2026-114938)"
				+ " and this server's processor runs the affected code, so an attacker may be able to crash"
				+ " or take over the server. Update Java to " + update_to
				+ ", or add -XX:-UseBASE64Intrinsics to the Java options and restart BraneVik.";
	}

	/**
	 * The advisory window as a decision: { "true" if affected else "false", reason, version to update to }.
	 */
	static String[] versionVerdict(int[] v, String java) {
		int feature = v.length > 0 ? v[0] : 0;
		if (feature < 17 || (feature == 17 && compare(v, FIRST_AFFECTED_17) < 0))
			return new String[] { "false", java
					+ " is older than the affected Base64 decoder, which came in Java 18 and in 17.0.6", "" };
		for (int x = 0; x < LAST_AFFECTED.length; x++) {
			if (LAST_AFFECTED[x][0] != feature)
				continue;
			String last = dotted(LAST_AFFECTED[x]);
			if (compare(v, LAST_AFFECTED[x]) > 0) // newer than the last affected version: fixed
				return new String[] { "false", java + " has the fix: it is newer than " + last
						+ ", the last affected build of Java " + feature
						+ " in the OpenJDK and Oracle advisories of 2026-11-17", "" };
			return new String[] { "true", java + " is affected (the advisories list Java " + feature
					+ " up to " + last + ")", "a build newer than " + last };
		}
		if (feature > LAST_AFFECTED[LAST_AFFECTED.length - 1][0])
			return new String[] { "false", java + " is newer than every Java the advisories of"
					+ " 2026-11-17 list", "" };
		return new String[] { "true", java
				+ " is affected and gets no fix (only Java 17, 21, 25 and 27 do)",
				"Java 17, 21, 25 or 27 with the November 2026 fix" };
	}

	static String vmOption(MBeanServer mbs, String name) throws Exception {
		CompositeData option = (CompositeData) mbs.invoke(
				new ObjectName("com.sun.management:type=HotSpotDiagnostic"), "getVMOption", new Object[] { name },
				new String[] { String.class.getName() });
		return String.valueOf(option.get("value"));
	}

	/** The processor line out of vm.info ("CPU: ..."), or null. */
	static String cpuLine(String vm_info) {
		if (vm_info == null)
			return null;
		Matcher m = CPU_LINE.matcher(vm_info);
		return m.find() ? m.group() : null;
	}

	/** avx512_vbmi must stand alone, not as the prefix of another feature name. */
	static boolean hasVbmi(String cpu_line) {
		return VBMI_FEATURE.matcher(cpu_line).find();
	}

	static int[] versionParts() {
		List<Integer> parts = Runtime.version().version();
		int[] v = new int[parts.size()];
		for (int x = 0; x < v.length; x++)
			v[x] = parts.get(x);
		return v;
	}

	static String dotted(int[] v) {
		String s = "";
		for (int x = 0; x < v.length; x++)
			s += (x > 0 ? "." : "") + v[x];
		return s;
	}

	/** Compares version numbers part by part; missing parts count as 0, so 17 == 17.0 == 17.0.0. */
	static int compare(int[] a, int[] b) {
		for (int x = 0; x < Math.max(a.length, b.length); x++) {
			int i = x < a.length ? a[x] : 0;
			int j = x < b.length ? b[x] : 0;
			if (i != j)
				return i < j ? -1 : 1;
		}
		return 0;
	}
}
