package branevik.server.daemon;

import com.branevik.client.Worker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One physical link (one TCP connection) of a DMZ6 session.
 *
 * A link just moves framed bytes.  Every frame it reads is handed to the
 * session which owns this link.
 *
 * Links write WITHOUT taking locks.  Every frame goes onto the link's FIFO
 * queue and a dedicated writer thread drains it, so the bytes are written in
 * exactly the order queued and nobody ever blocks on a lock held by somebody
 * in the middle of a blocking socket write.
 */
public class DMZ6Link
	{

	DMZ6Session session = null;
	public final int num;
	Socket sock = null;

	DataInputStream in = null;
	DataOutputStream out = null;

	volatile boolean alive = true;

	volatile long lastRead = System.currentTimeMillis(); // last time anything arrived
	volatile long lastPingSent = 0;                      // last time we pinged this link
	final long started = System.currentTimeMillis();
	volatile long framesIn = 0;
	volatile long framesOut = 0;
	volatile long bytesIn = 0;
	volatile long bytesOut = 0;

	// the outbound queue.  it has no size limit
	final LinkedBlockingQueue<Outgoing> outQueue = new LinkedBlockingQueue<Outgoing>();

	public DMZ6Link( DMZ6Session session, int num, Socket sock ) throws IOException
		{
		this.session = session;
		this.num = num;
		this.sock = sock;
		sock.setSoTimeout( 0 );
		try
			{
			sock.setTcpNoDelay( System.getProperty( "branevik.dmz_tcp_no_delay", "true" ).equals( "true" ) );
			}
		catch( Exception ex )
			{
			}
		in = new DataInputStream( new BufferedInputStream( sock.getInputStream(), 65536 ) );
		out = new DataOutputStream( new BufferedOutputStream( sock.getOutputStream(), 65536 ) );
		}

	public String where( )
		{
		return DMZ6.tag( session.sessionId, num );
		}

	// A frame waiting (or being written) on the writer thread.
	static class Outgoing
		{
		int type = 0;
		int channel = 0;
		byte[] b = null;
		int off = 0;
		int len = 0;
		Object waiter = null; // set when the writer must tell us the outcome
		boolean done = false;
		IOException error = null;
		}

	/** Queue a frame and WAIT until the writer thread has written it.  The wait is on the frame, not a lock, so a blocked socket write never holds anything up. */
	public void write( int type, int channel, byte[] b, int off, int len ) throws IOException
		{
		Outgoing o = build( type, channel, b, off, len, false );
		o.waiter = new Object();
		synchronized( o.waiter )
			{
			queue( o );

			while( !o.done && o.error == null )
				{
				try
					{
					o.waiter.wait( 1000 );
					}
				catch( InterruptedException ex )
					{
					throw new IOException( "DMZ6: interrupted writing to link " + num );
					}
				// if the link died the frame may never be written - don't wait
				// forever for it
				if( !alive && !o.done )
					throw new IOException( "DMZ6: link " + num + " went down mid write" );
				}
			}

		if( o.error != null )
			throw o.error;
		}

	public void write( int type, int channel, String payload ) throws IOException
		{
		byte[] b = DMZ6.text( payload );
		write( type, channel, b, 0, b.length );
		}

	/** Queue a frame and DON'T wait.  Used by the heartbeat ping. */
	public void post( int type, int channel, String payload )
		{
		byte[] b = DMZ6.text( payload );
		try
			{
			queue( build( type, channel, b, 0, b.length, true ) );
			}
		catch( IOException ex )
			{
			// link is down, there is nothing to send it down
			}
		}

	/** Queue a frame by copying it out of a buffer the caller may go on to reuse, and DON'T wait. */
	public void post( int type, int channel, byte[] b, int off, int len )
		{
		try
			{
			queue( build( type, channel, b, off, len, true ) );
			}
		catch( IOException ex )
			{
			// link is down, the frame is dropped
			}
		}

	Outgoing build( int type, int channel, byte[] b, int off, int len, boolean copy )
		{
		Outgoing o = new Outgoing();
		o.type = type;
		o.channel = channel;
		o.b = b;
		o.off = off;
		o.len = len;
		if( copy )
			{
			o.b = new byte[ len ];
			if( len > 0 )
				System.arraycopy( b, off, o.b, 0, len );
			o.off = 0;
			}
		return o;
		}

	void queue( Outgoing o ) throws IOException
		{
		if( !alive )
			throw new IOException( "DMZ6: link " + num + " is down" );
		outQueue.add( o );
		}

	void startWriter( )
		{
		try
			{
			Worker.startWorker( new Runnable()
				{
				public void run( )
					{
					writeLoop();
					}
				}, "DMZ6 link " + num + " writer " + sock );
			}
		catch( IOException ex )
			{
			DMZ6.log( 0, where(), "could not start the writer thread: " + ex );
			die( "no writer thread" );
			}
		}

	// the writer thread.  The link's ONLY writer.
	void writeLoop( )
		{
		while( alive )
			{
			Outgoing o = null;
			try
				{
				o = outQueue.poll( 1000, TimeUnit.MILLISECONDS );
				}
			catch( InterruptedException ex )
				{
				break;
				}

			if( o == null )
				continue;

			try
				{
				DMZ6.write( out, o.type, o.channel, o.b, o.off, o.len );
				framesOut++;
				bytesOut += o.len;
				if( o.type == 'D' || o.type == 'A' )
					{
					if( DMZ6.logging( 3 ) )
						DMZ6.log( 3, where(), "> " + ( (char)o.type ) + " ch=" + o.channel + ( (o.type == 'A') ? ( " [" + new String( o.b, o.off, o.len ) + "]" ) : ( " len=" + o.len ) ) );
					}
				else
					{
					if( DMZ6.logging( 2 ) )
						DMZ6.log( 2, where(), "> " + ( (char)o.type ) + " ch=" + o.channel + ( (o.len > 0 && o.len < 256) ? ( " [" + new String( o.b, o.off, o.len ) + "]" ) : ( " len=" + o.len ) ) );
					}
				finish( o, null );
				}
			catch( IOException ex )
				{
				// this one, and everything still queued, will never be written
				finish( o, ex );
				die( "write failed: " + ex );
				break;
				}
			}

		// never leave a writer blocked with nobody to wake it up
		drain( "link is down" );
		}

	void finish( Outgoing o, IOException error )
		{
		if( o.waiter == null )
			return;
		synchronized( o.waiter )
			{
			o.error = error;
			o.done = ( error == null );
			o.waiter.notifyAll();
			}
		}

	void drain( String why )
		{
		Outgoing o = null;
		while( ( o = outQueue.poll() ) != null )
			finish( o, new IOException( "DMZ6: link " + num + " " + why ) );
		}

	/** Start the reader and writer threads.  If a thread cannot be started the link closes itself. */
	public void start( )
		{
		startWriter();
		try
			{
			Worker.startWorker( new Runnable()
				{
				public void run( )
					{
					readLoop();
					}
				}, "DMZ6 link " + num + " reader " + sock );
			}
		catch( IOException ex )
			{
			DMZ6.log( 0, where(), "could not start the reader thread: " + ex );
			die( "no reader thread" );
			}
		}

	void readLoop( )
		{
		DMZ6.log( 0, where(), "UP " + sock );

		try
			{
			while( alive )
				{
				DMZ6.Frame f = DMZ6.read( in );

				lastRead = System.currentTimeMillis();
				framesIn++;
				bytesIn += f.b.length;

				if( f.type == 'D' || f.type == 'A' )
					{
					if( DMZ6.logging( 3 ) )
						DMZ6.log( 3, where(), ( f.type == 'A' ) ? ( "< " + f ) : ( "< D ch=" + f.channel + " len=" + f.b.length ) );
					}
				else
					{
					if( DMZ6.logging( 2 ) )
						DMZ6.log( 2, where(), "< " + f );
					}

				// hand it up, the session handles every frame type
				session.onFrame( this, f );
				}
			}
		catch( Throwable t )
			{
			if( alive )
				DMZ6.log( 0, where(), "DOWN after " + ( ( System.currentTimeMillis() - started ) / 1000 ) + "s, " + DMZ6.bytes( bytesIn ) + " in / " + DMZ6.bytes( bytesOut ) + " out: " + t );
			}

		die( "reader ended" );
		}

	/** Called from the session's heartbeat.  Pings an idle link and closes one that has gone silent. */
	public void heartbeat( )
		{
		if( !alive )
			return;

		long now = System.currentTimeMillis();
		long quiet = now - lastRead;

		if( quiet > DMZ6.timeoutSeconds() * 1000L )
			{
			DMZ6.log( 0, where(), "no traffic for " + ( quiet / 1000 ) + "s, treating the link as dead" );
			die( "silent for " + ( quiet / 1000 ) + "s" );
			return;
			}

		if( quiet > DMZ6.pingSeconds() * 1000L && ( now - lastPingSent ) > DMZ6.pingSeconds() * 1000L )
			{
			lastPingSent = now;
			post( 'P', 0, Long.toString( now ) );
			}
		}

	public void die( String why )
		{
		synchronized( this )
			{
			if( !alive )
				return;
			alive = false;
			}
		DMZ6.log( 0, where(), "closing link (" + why + ")" );
		try
			{
			sock.close();
			}
		catch( Exception ex )
			{
			}
		// wake anyone blocked waiting to write through us
		drain( why );
		session.onLinkDown( this );
		}

	public String describe( )
		{
		return "link=" + num + ( alive ? " up" : " DOWN" ) + " in=" + DMZ6.bytes( bytesIn ) + " out=" + DMZ6.bytes( bytesOut ) + " frames=" + framesIn + "/" + framesOut + " pending=" + outQueue.size() + " quiet=" + ( ( System.currentTimeMillis() - lastRead ) / 1000 ) + "s age=" + ( ( System.currentTimeMillis() - started ) / 1000 ) + "s " + sock;
		}

	}
