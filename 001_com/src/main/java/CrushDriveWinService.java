import com.branevik.client.CrushDrive;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

public class CrushDriveWinService extends AbstractService {

	public int serviceMain(String[] args) throws ServiceException {
		CrushDrive.main(args);
		
		while (shutdown == false) {
			try{Thread.sleep(1000);}catch(InterruptedException e){}
		}
		
		System.exit(0);
		
		return 0;
	}
}
