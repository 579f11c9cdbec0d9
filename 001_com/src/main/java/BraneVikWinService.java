import com.branevik.job.JobBroker;

import branevik.server.ServerStatus;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

public class BraneVikWinService extends AbstractService {

	public int serviceMain(String[] args) throws ServiceException {
		BraneVik.main(args);
		
		while (shutdown == false) {
			try{Thread.sleep(1000);}catch(InterruptedException e){}
		}
		
		// give running jobs a configurable grace period before exiting
		long time = System.currentTimeMillis();
		while(JobBroker.getRunningTaskSize() > 0) {
			if((System.currentTimeMillis() - time) >= (ServerStatus.LG("active_jobs_shutdown_wait_secs") * 1000L)) {
				break;
			}
			try{Thread.sleep(1000);}catch(InterruptedException e){}
		}
		
		System.exit(0);
		
		return 0;
	}

}
