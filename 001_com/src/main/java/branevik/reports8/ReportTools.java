package branevik.reports8;

import java.util.Properties;
import java.util.Vector;

/** Helpers the reports share. */
public class ReportTools {

	/** The server groups of the settings (server_groups), MainUsers when none is set. */
	public static Vector getServerGroups(Properties server_settings) {
		Vector sgs = new Vector();
		Object o = server_settings.get("server_groups");
		if (o instanceof Vector)
			sgs.addAll((Vector) o);
		if (sgs.size() == 0)
			sgs.addElement("MainUsers");
		return sgs;
	}

	/** Trims the user names a report is asked for and drops the empty ones. */
	public static void fixListUsernames(Vector usernames) {
		for (int x = usernames.size() - 1; x >= 0; x--) {
			String s = usernames.elementAt(x).toString().trim();
			if (s.equals(""))
				usernames.removeElementAt(x);
			else
				usernames.setElementAt(s, x);
		}
	}
}
