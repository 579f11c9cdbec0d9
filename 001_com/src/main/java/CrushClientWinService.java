import com.branevik.client.AgentUI;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

public class CrushClientWinService extends AbstractService {

	public int serviceMain(String[] args) throws ServiceException {
		AgentUI.main(args);
		
		while (shutdown == false) {
			try{Thread.sleep(1000);}catch(InterruptedException e){}
		}
		
		System.exit(0);
		
		return 0;
	}
}
