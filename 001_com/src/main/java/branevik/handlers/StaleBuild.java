/*
 * Finds when the running jar was built by taking the newest entry timestamp inside it, caches
 * that, and turns it into an age in whole days. warn limits the stale check to actions whose site
 * string carries one of four markers, and it logs the summary at most once a day. lines supplies
 * the text that text, html and addToPage render for plain output and for a web page. The build
 * time is read lazily on first use under the class lock.
 */
package branevik.handlers;

import java.io.File;
import java.security.CodeSource;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds the build date, computes the age, and formats warning text for
 * clients, the disk log, and the web page.
 */
public class StaleBuild {
	// days of age before a warning shows
	public static final int STALE_DAYS = 14;

	/**
	 * Milliseconds in one day, 86,400,000.
	 */
	static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * -1 means not read yet, and 0 after a read means the date is unknown.
	 */
	static long build_time = -1;
	static long last_logged = 0;

	/**
	 * The jar build date: newest file date inside the jar.
	 * Cached. Returns 0 when it can't be found.
	 */
	public static synchronized long buildTime() {
		// The jar is read only once; a result of 0 is cached as well, so a failed lookup is not
		// retried.
		if( build_time < 0 )
			build_time = readBuildTime();
		return build_time;
	}

	static long readBuildTime() {
		try {
			CodeSource cs = StaleBuild.class.getProtectionDomain().getCodeSource();
			if( cs == null || cs.getLocation() == null )
				return 0;
			File jar = new File( cs.getLocation().toURI() );
			// A directory location fails isFile, so running from loose classes gives 0.
			if( !jar.isFile() )
				return 0;// running from classes, no jar date
			long t = newestEntryTime( jar );
			Log.log( "SERVER", 1, "Build date of " + jar.getName() + ": " + new Date( t ) );
			return t;
		}
		catch( Throwable e ) {
			Log.log( "SERVER", 1, "No build date for the stale build check: " + e );
			return 0;
		}
	}

	// newest zip entry date, skipping dates more than a day in the future
	static long newestEntryTime( File jar ) throws Exception {
		long newest = 0;
		// Entries dated more than a day past now are ignored, so one bad future timestamp cannot
		// become the build date.
		long limit = System.currentTimeMillis() + DAY_MS;
		ZipFile zf = new ZipFile( jar );
		try {
			Enumeration e = zf.entries();
			while( e.hasMoreElements() ) {
				long t = ( (ZipEntry) e.nextElement() ).getTime();
				if( t > newest && t < limit )
					newest = t;
			}
		}
		finally {
			zf.close();
		}
		return newest;
	}

	/**
	 * Whole days since the build, or -1 when it is unknown.
	 */
	public static long ageDays() {
		long t = buildTime();
		if( t <= 0 )
			return -1;
		// Integer division drops partial days, e.g. 13 days and 23 hours gives 13, which is not
		// yet stale.
		return ( System.currentTimeMillis() - t ) / DAY_MS;
	}

	public static boolean isStale() {
		// An unknown date gives -1, so isStale is false when there is no build date.
		return ageDays() >= STALE_DAYS;
	}

	/**
	 * Returns true when the current action should carry the stale build
	 * warning to the client, and logs the warning at most once a day.
	 */
	public static boolean warn( String site ) {
		if( site == null )
			return false;
		// A site string without any of these four markers never triggers the warning.
		if( site.indexOf( "(CONNECT)" ) < 0 && site.indexOf( "(SERVER_VIEW)" ) < 0
				&& site.indexOf( "(SERVER_EDIT)" ) < 0 && site.indexOf( "(UPDATE_RUN)" ) < 0 )
			return false;
		if( !isStale() )
			return false;
		logOncePerDay();
		return true;
	}

	// at most one warning in the log per day
	static synchronized void logOncePerDay() {
		// last_logged starts at 0, so the first call always logs, and calls within 24 hours of the
		// last log are skipped.
		if( System.currentTimeMillis() - last_logged < DAY_MS )
			return;
		last_logged = System.currentTimeMillis();
		Log.log( "SERVER", 0, lines()[ 0 ] );
	}

	/**
	 * The warning text, one entry per line. [0] is the summary.
	 */
	public static String[] lines() {
		String app = System.getProperty( "appname", "BraneVik" );
		String built = new SimpleDateFormat( "yyyy-MM-dd", Locale.US ).format( new Date( buildTime() ) );
		// text and html depend on exactly six entries: 0 is the summary, 1 the lead-in, 2 to 4 the
		// bullets, and 5 the closing request.
		return new String[] {
			"WARNING: This " + app + " server has not been updated in " + ageDays() + " days. It runs a build from " + built + ".",
			"A server left this long without updates is at risk:",
			"AI tools now scan the internet around the clock for vulnerable servers and for new ways to break into them.",
			"This build is missing the bug fixes, security fixes and general performance improvements released since it was built.",
			"It is also missing the server hardening added since then against new threats.",
			"Please update " + app + " now. If this server cannot reach the update server, download the latest build and install it by hand.",
		};
	}

	/**
	 * The warning as one plain-text block.
	 */
	public static String text( String line_end ) {
		String[] l = lines();
		String s = l[ 0 ] + line_end + l[ 1 ] + line_end;
		for( int x = 2; x < 5; x++ )
			s += "* " + l[ x ] + line_end;
		// The last line gets no trailing line_end.
		s += l[ 5 ];
		return s;
	}

	/**
	 * The warning as an HTML block for the web page.
	 */
	public static String html() {
		String[] l = lines();
		String s = "<div id=\"stale-build-warning\" role=\"alert\"><table width=\"100%\" cellpadding=\"10\" cellspacing=\"0\" border=\"0\" bgcolor=\"#fdecea\"><tr><td>";
		// Every line passes through esc because the app name comes from a system property.
		s += "<details open><summary><font color=\"#b00020\"><b>" + esc( l[ 0 ] ) + "</b></font></summary>";
		s += "<font color=\"#4a1010\">" + esc( l[ 1 ] );
		for( int x = 2; x < 5; x++ )
			s += "<br/>&bull; " + esc( l[ x ] );
		s += "<br/><b>" + esc( l[ 5 ] ) + "</b></font></details></td></tr></table></div>";
		return s;
	}

	/**
	 * Puts the warning on the web page just inside the dashboard section
	 * tag, or right after the body tag when there is none.
	 */
	public static String addToPage( String page ) {
		// The body tag is matched case-insensitively, and the default insert point is just after
		// the first > that follows it.
		int body = page.toLowerCase().indexOf( "<body" );
		if( body < 0 || page.indexOf( ">", body ) < 0 )
			return page;
		int insert_at = page.indexOf( ">", body ) + 1;

		int section = page.indexOf( "dashboard-section", insert_at );
		int tag = ( section > 0 ) ? page.lastIndexOf( "<section", section ) : -1;
		// The match counts only when the nearest preceding "<section" starts after the body tag
		// and its > lies past the match, so the text sits inside that opening tag; e.g.
		// <body><section class="dashboard-section"> inserts after the section's >.
		if( tag >= insert_at && page.indexOf( ">", tag ) > section )
			insert_at = page.indexOf( ">", section ) + 1;

		return page.substring( 0, insert_at ) + html() + page.substring( insert_at );
	}

	// enough escaping for the warning text
	static String esc( String s ) {
		// & is replaced first so that the entities added by the later replacements are not escaped
		// again.
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}
}
