package branevik.db;

import java.util.Properties;
import java.util.Vector;

/**
 * The stats database as the server's callers use it. No stats database is in
 * this build: ServerStatus.statTools stays null, and its callers take their
 * own fallbacks (the stats log).
 */
public interface StatTools {

	void add_login_stat(String server_group, String username, String ip, boolean success, Properties user_info);

	Vector executeSqlQuery_mem(String sql, Object[] values, boolean include_columns, Properties info);
}
