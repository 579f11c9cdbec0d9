package branevik.server;

import com.branevik.client.File_U;
import com.branevik.utils.pgp.KeyStore;

import branevik.handlers.Log;

import java.util.Properties;

/** The admin side's commands as the server's other parts use them. */
public class AdminControls {

	/** The commands of a limited admin ((USER_ADMIN)). */
	public static final String user_commands = ",getUserList,getUser,setUserItem,";

	/**
	 * Whether an admin of site (its roles, "(CONNECT)(USER_ADMIN)...") may run
	 * command: (CONNECT) is the full admin; (USER_ADMIN), the limited admin, runs
	 * the user commands (on the users of its admin_group_name group, which the
	 * command's handler checks); otherwise site must name the command as a role.
	 */
	public static boolean checkRole(String command, String site, Properties user_info) {
		if (site == null)
			return false;
		if (site.indexOf("(CONNECT)") >= 0)
			return true;
		if (site.toUpperCase().indexOf("(USER_ADMIN)") >= 0 && user_commands.indexOf("," + command + ",") >= 0)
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
