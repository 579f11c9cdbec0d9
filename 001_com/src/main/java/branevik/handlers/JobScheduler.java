package branevik.handlers;

import com.branevik.client.File_S;

import java.io.File;
import java.util.Vector;

/** The scheduled jobs: one folder with a job.XML each under the jobs folder (branevik.jobs_location + "jobs/"). */
public class JobScheduler {

	/** The job folders (File_S), folders of folders too; with names_only their names instead. */
	public static Vector getJobList(boolean names_only) {
		Vector list = new Vector();
		addJobs(new File_S(System.getProperty("branevik.jobs_location", "./") + "jobs/"), list, names_only);
		return list;
	}

	static void addJobs(File dir, Vector list, boolean names_only) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		java.util.Arrays.sort(files);
		for (int x = 0; x < files.length; x++) {
			if (!files[x].isDirectory())
				continue;
			if (new File(files[x], "job.XML").exists())
				list.addElement(names_only ? (Object) files[x].getName() : new File_S(files[x]));
			else
				addJobs(files[x], list, names_only);
		}
	}
}
