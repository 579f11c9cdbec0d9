package branevik.server.daemon;

import com.branevik.client.Common;
import com.branevik.client.Worker;

import branevik.handlers.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;

/**
 * The DMZ6 server on the public-facing machine.
 *
 * It has exactly one session to the internal server at any time, which is
 * why this is a singleton.
 */
public class DMZ6Server implements DMZ6Handler
	{

	private static DMZ6Server instance = null;
	private static final Object lock = new Object();

	DMZ6Session session = null;

	/**
	 * The DMZ main object.
	 * The object must implement CrushFTPDMZBridge.
	 */
	public static Object dmzMain = null;

	public static boolean isActive( )
		{
		DMZ6Server s = instance;
		return s != null && s.session != null;
		}

	/** The one server for this DMZ6 process, started on first use. */
	public static DMZ6Server get( ) throws Exception
		{
		synchronized( lock )
			{
			if( instance == null )
				{
				DMZ6Server s = new DMZ6Server();
				s.session = new DMZ6Session( false, s );
				s.session.startServer();

				instance = s;

				Common.System2.put( "branevik.dmz6.active", "true" );
				String msg = new Date() + "|DMZ v6 mode active.  window=" + DMZ6.bytes( DMZ6.window() ) + " resume=" + DMZ6.resume();
				System.out.println( msg );
				Log.log( "DMZ", 0, msg );
				}
			return instance;
			}
		}

	/** Adds an incoming link to the session, starting the server if needed. */
	public static void addLink( Socket sock ) throws Exception
		{
		get().session.acceptLink( sock );
		}

	public static void sessionEnded( DMZ6Session s )
		{
		synchronized( lock )
			{
			if( instance == null || instance.session != s )
				return;
			instance = null;
			Common.System2.remove( "branevik.dmz6.active" );
			Log.log( "DMZ", 0, "DMZ6 no longer active; waiting for the internal server to reconnect." );
			System.out.println( new Date() + "|DMZ v6 session ended, waiting for the internal server to reconnect." );
			}
		}

	/**
	 * Open a stream to the internal server.
	 * A portSpec containing ':' opens a REVERSE channel, anything else a
	 * DATA channel.
	 */
	public static Socket getSocket( String portSpec ) throws IOException
		{
		DMZ6Server s = instance;
		if( s == null || s.session == null )
			throw new IOException( "DMZ6: no session to the internal server." );

		String spec = ( portSpec.indexOf( ":" ) > 0 ) ? ( "REVERSE:" + portSpec ) : ( "DATA:" + portSpec );
		return s.session.openChannel( spec );
		}

	// --- CONTROL MESSAGES (the properties objects) ---

	/** Send an already-built control message to the internal server. */
	public static void sendControl( byte[] b ) throws IOException
		{
		DMZ6Server s = instance;
		if( s == null || s.session == null )
			throw new IOException( "DMZ6: no session to the internal server." );
		s.session.sendControl( b );
		}

	public void onControl( byte[] b )
		{
		try
			{
			Properties p = DMZ6Messages.decode( b );
			if( p == null )
				return;
			( (CrushFTPDMZBridge)dmzMain ).v6Control( p );
			}
		catch( Throwable t )
			{
			Log.log( "DMZ", 0, "DMZ6 could not handle a command message from the internal server: " + t );
			Log.log( "DMZ", 1, t );
			}
		}

	public void onChannel( String spec, final Socket local, final DMZ6Channel channel )
		{
		if( spec.equals( "LOG" ) )
			run( "DMZ6 log streamer", new Runnable()
				{
				public void run( )
					{
					try
						{
						( (CrushFTPDMZBridge)dmzMain ).v6SendLogData( local );
						}
					catch( Throwable t )
						{
						Log.log( "DMZ", 1, "DMZ6 log streaming ended: " + t );
						}
					channel.dispose( "log streaming ended" );
					}
				} );
		else if( spec.equals( "EXEC" ) )
			run( "DMZ6 process executor", new Runnable()
				{
				public void run( )
					{
					try
						{
						( (CrushFTPDMZBridge)dmzMain ).v6DoExecuteProcess( local );
						}
					catch( Throwable t )
						{
						Log.log( "DMZ", 1, "DMZ6 process execution ended: " + t );
						}
					channel.dispose( "process finished" );
					}
				} );
		else if( spec.startsWith( "PROXY:" ) )
			// [bind_ip~]host:port
			proxy( spec.substring( "PROXY:".length() ).trim(), local, channel );
		else
			{
			Log.log( "DMZ", 0, "DMZ6 the internal server asked for '" + spec + "' which the DMZ does not serve." );
			channel.dispose( "unsupported spec" );
			}
		}

	/** Connect out to a host for the internal server and bridge to it. */
	void proxy( final String target, final Socket local, final DMZ6Channel channel )
		{
		run( "DMZ6 outbound proxy -> " + target, new Runnable()
			{
			public void run( )
				{
				Socket out = null;
				String host = "";
				int port = 0;
				try
					{
					host = target.split( ":" )[ 0 ];
					port = Integer.parseInt( target.split( ":" )[ 1 ] );

					Log.log( "DMZ", 0, "DMZ6 CONNECTING: outbound connection for the internal server to " + host + ":" + port );
					if( host.indexOf( "~" ) >= 0 )
						out = new Socket( host.split( "~" )[ 1 ], port, InetAddress.getByName( host.split( "~" )[ 0 ] ), 0 );
					else
						out = new Socket( host, port );
					out.setTcpNoDelay( System.getProperty( "branevik.dmz_tcp_no_delay", "true" ).equals( "true" ) );
					out.setSoTimeout( ( 60 * 10 ) * 1000 );
					Log.log( "DMZ", 0, "DMZ6 SUCCESS: outbound connection for the internal server to " + host + ":" + port );

					// straight copy both ways
					Common.streamCopier( out, local, local.getInputStream(), out.getOutputStream(), true, true, true );
					Common.streamCopier( out, local, out.getInputStream(), local.getOutputStream(), true, true, true );
					}
				catch( Exception ex )
					{
					Log.log( "DMZ", 0, "DMZ6 outbound proxy to " + host + ":" + port + " failed: " + ex );
					try
						{
						if( out != null )
							out.close();
						}
					catch( Exception ex2 )
						{
						}
					channel.dispose( "proxy connect failed" );
					}
				}
			} );
		}

	public void onSessionReset( String why )
		{
		Log.log( "DMZ", 0, "DMZ6 session reset: " + why );
		}

	/** Start r on a worker thread, logging if it cannot be started. */
	static void run( String name, Runnable r )
		{
		try
			{
			Worker.startWorker( r, name );
			}
		catch( IOException ex )
			{
			Log.log( "DMZ", 0, "DMZ6 could not start '" + name + "': " + ex );
			}
		}

	/** Summary for the admin UI. */
	public static Properties info( )
		{
		Properties p = new Properties();
		DMZ6Server s = instance;
		if( s == null || s.session == null )
			return p;
		p.put( "session", s.session.sessionId );
		p.put( "links_up", s.session.liveLinks() + "" );
		p.put( "channels", s.session.channelCount() + "" );
		return p;
		}

	public static void dump( )
		{
		DMZ6Server s = instance;
		if( s != null && s.session != null )
			s.session.dump();
		}

	/**
	 * The DMZ main lives in the DMZ module, so it is reached through this
	 * interface instead of a compile-time reference.
	 */
	public interface CrushFTPDMZBridge
		{
		void v6Control( Properties p ) throws Exception;
		void v6SendLogData( Socket s ) throws Exception;
		void v6DoExecuteProcess( Socket s ) throws Exception;
		}

	}
