package com.branevik.utils.watch;

import java.util.EventListener;

/**
 * Interface FileEventsListener defines the methods that
 * a listener for the various {@link FileEvent}s must implement.
 *
 */
public interface FileEventsListener extends EventListener {

	/**
	 * Indicates that a file 'add' event has occurred.
	 * 
	 * @param event the event
	 */
	void fileAdded( FileEvent.Added event);
	
	/**
	 * Indicates that a file 'delete' event has occurred.
	 * 
	 * @param event the event
	 */
	void fileDeleted( FileEvent.Deleted event);
	
	/**
	 * Indicates that a file 'change' event has occurred.
	 * 
	 * @param event the event
	 */
	void fileChanged( FileEvent.Changed event);
	
	/**
	 * Indicates that a file 'rename' event has occurred.
	 * 
	 * @param event the event
	 */
	void fileRenamed( FileEvent.Renamed event);
}
