package branevik.server;

import branevik.handlers.SessionCrush;

import java.util.Properties;

/** Listings: which items a session is shown. */
public class LIST_handler {

	/**
	 * Whether a listed item may be shown to the session: its privileges give
	 * (view) and its name passes the user's F filters.
	 */
	public static boolean checkName(Properties item, SessionCrush thisSession, boolean flag1, boolean flag2) throws Exception {
		String name = item.getProperty("name", "");
		if (item.getProperty("privs", "(view)").indexOf("(view)") < 0)
			return false;
		return thisSession.filter_check("F", name);
	}
}
