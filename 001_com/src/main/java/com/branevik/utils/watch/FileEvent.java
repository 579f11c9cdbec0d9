package com.branevik.utils.watch;

import java.io.File;
import java.util.EventObject;

/**
 * Abstract base class for FileEvent Types.
 * A FileEvent represents an ADD, CHANGE, DELETE or RENAME event
 * on the file system.
 * 
 */
public abstract class FileEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final File file;
	private final boolean directory;

	/**
	 * Constructor requires a Watcher instance
	 * along with the file that was the subject of the event.
	 * 
	 * @param source the watcher that produced the event
	 * @param file the file the event is about
	 * @param directory true if the file is a directory
	 */
	protected FileEvent( FileWatcher source, File file, boolean directory) {
		super( source);
		this.file = file;
		this.directory = directory;
	}
	
	/**
	 * Get this event's file
	 * @return the file
	 */
	public File getFile() {
		return file;
	}
	
	/**
	 * @return true if this is a directory file event
	 */
    public boolean isDirectory() {
        return directory;
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	
	@Override
	public String toString() {
		return getClass().getSimpleName().toUpperCase() + ":" + this.file;
	}

	protected abstract void dispatch( FileEventsListener listener);
	
	/**
	 * Represents a file 'add' event.
	 */
	public static class Added extends FileEvent {

		private static final long serialVersionUID = 1L;

		public Added( FileWatcher source, File file, boolean directory) {
			super( source, file, directory);
		}

		@Override
		protected void dispatch(FileEventsListener listener) {
			listener.fileAdded( this);
		}
	}
	
	/**
	 * Represents a file 'delete' event.
	 */
	public static class Deleted extends FileEvent {

		private static final long serialVersionUID = 1L;

		public Deleted( FileWatcher source, File file, boolean directory) {
			super( source, file, directory);
		}

		@Override
		protected void dispatch(FileEventsListener listener) {
			listener.fileDeleted( this);
		}
	}
	
	/**
	 * Represents a file 'change' event.
	 */
	public static class Changed extends FileEvent {

		private static final long serialVersionUID = 1L;

		public Changed( FileWatcher source, File file, boolean directory) {
			super( source, file, directory);
		}

		@Override
		protected void dispatch(FileEventsListener listener) {
			listener.fileChanged( this);
		}
	}
	
	/**
	 * Represents a file 'rename' event.
	 */
	public static class Renamed extends FileEvent {

		private static final long serialVersionUID = 1L;
		private final File oldFile;

		public Renamed( FileWatcher source, File oldFile, File file, boolean directory) {
			super( source, file, directory);
			this.oldFile = oldFile;
		}

		/**
		 * @return the oldFile
		 */
		public File getOldFile() {
			return oldFile;
		}

		/* (non-Javadoc)
		 * @see com.branevik.utils.watch.FileEvent#toString()
		 */
		@Override
		public String toString() {
			return "RENAMED:" + this.oldFile + " -> " + getFile();
		}

		@Override
		protected void dispatch(FileEventsListener listener) {
			listener.fileRenamed( this);
		}
	}
	
}
