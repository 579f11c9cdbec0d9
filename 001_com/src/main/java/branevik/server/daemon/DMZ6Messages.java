package branevik.server.daemon;

import com.branevik.xml.XmlStreamHandler;

import branevik.handlers.SharedSession;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * The command/response messages that travel over DMZ6, and the way they are
 * serialised.
 *
 * A message is a Properties object, written either as XML (when
 * dmz_xml_serialization is on) or as a serialised Java object.
 */
public class DMZ6Messages
	{

	/** The XML root tag for messages sent to the DMZ. */
	public static final String TAG_TO_DMZ = "dmz_response";
	/** The XML root tag for messages sent to the internal server. */
	public static final String TAG_TO_INTERNAL = "dmz_command";

	/**
	 * Write a message to the bytes that will be sent as its frame payload.
	 */
	public static byte[] encode( Properties p, String xmlRootTag ) throws Exception
		{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if( xml() )
			{
			synchronized( SharedSession.sessionLock )
				{
				XmlStreamHandler.writeXMLObject( baos, p, xmlRootTag );
				}
			}
		else
			{
			ObjectOutputStream out = new ObjectOutputStream( baos );
			out.reset();
			synchronized( SharedSession.sessionLock )
				{
				out.writeUnshared( p );
				out.flush();
				out.reset();
				out.close();
				}
			}
		return baos.toByteArray();
		}


	/**
	 * Read a message back out of a frame payload.  A payload that starts
	 * with an XML declaration is always read as XML; anything else is read
	 * as a serialised object unless XML mode is on.
	 */
	public static Properties decode( byte[] b ) throws Exception
		{
		if( b == null || b.length == 0 )
			return null;

		boolean isxml = b.length >= 5 && b[ 0 ] == '<' && b[ 1 ] == '?' && b[ 2 ] == 'x' && b[ 3 ] == 'm' && b[ 4 ] == 'l';

		if( isxml || xml() )
			{
			ByteArrayInputStream bais = new ByteArrayInputStream( b );
			Properties p = (Properties)XmlStreamHandler.readXMLStAX( bais );
			bais.close();
			return p;
			}

		ObjectInputStream ois = new ObjectInputStream( new ByteArrayInputStream( b ) );
		if( filter() )
			ois.setObjectInputFilter( ObjectInputFilter.Config.createFilter( "maxdepth=25;java.lang.*;java.util.*;java.text.*;sun.util.calendar.*;java.math.*;com.branevik.**;branevik.**;com.visuality.**;javax.net.**;java.io.*;java.net.*;byte;!*" ) );
		Properties p = (Properties)ois.readUnshared();
		ois.close();
		return p;
		}

	static boolean xml( )
		{
		try
			{
			return ServerStatus.thisObj != null && ServerStatus.BG( "dmz_xml_serialization" );
			}
		catch( Throwable t )
			{
			return false;
			}
		}

	static boolean filter( )
		{
		try
			{
			return ServerStatus.thisObj == null || ServerStatus.BG( "dmz_deserialization_filter" );
			}
		catch( Throwable t )
			{
			return true;
			}
		}

	}
