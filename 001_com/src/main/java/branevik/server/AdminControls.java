package branevik.server;

import com.branevik.client.File_U;
import com.branevik.utils.pgp.KeyStore;

import branevik.handlers.Log;

import java.util.Properties;

/** The admin side's commands as the server's other parts use them. */
public class AdminControls {

	/**
	 * Whether an admin of site (its roles, "(CONNECT)(USER_ADMIN)...") may run
	 * command: (CONNECT) is the full admin; otherwise site must name the command
	 * as a role.
	 */
	public static boolean checkRole(String command, String site, Properties user_info) {
		if (site == null)
			return false;
		if (site.indexOf("(CONNECT)") >= 0)
			return true;
		return !command.equals("") && site.toUpperCase().indexOf("(" + command.toUpperCase() + ")") >= 0;
	}

	/** Makes the folder name in the local folder path (request name and path), for an admin of site. */
	public static void newFolder(Properties request, String site, boolean log) {
		if (!checkRole("newFolder", site, null)) {
			Log.log("SERVER", 0, "newFolder refused: no role.");
			return;
		}
		String path = request.getProperty("path", "");
		if (!path.endsWith("/"))
			path += "/";
		File_U f = new File_U(path + request.getProperty("name", ""));
		boolean made = f.mkdirs() || f.isDirectory();
		if (log)
			Log.log("SERVER", 1, (made ? "Made folder " : "Could not make folder ") + f.getPath());
	}

	/** The server's OpenPGP key store: the file pgp_keystore_path (prefs folder pgp_keystore.asc by default), opened with pgp_keystore_pass. */
	public static KeyStore getPGPKeystore() throws Exception {
		String path = ServerStatus.SG("pgp_keystore_path");
		if (path.equals(""))
			path = System.getProperty("branevik.prefs", "./") + "pgp_keystore.asc";
		String pass = ServerStatus.SG("pgp_keystore_pass");
		if (!pass.equals("") && ServerStatus.thisObj != null)
			pass = ServerStatus.thisObj.common_code.decode_pass(pass);
		return new KeyStore(path, pass.equals("") ? null : pass);
	}
}
