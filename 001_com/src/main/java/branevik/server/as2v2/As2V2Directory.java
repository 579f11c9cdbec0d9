package branevik.server.as2v2;

import com.branevik.as2core.server.PartnerDirectory;
import com.branevik.as2core.server.Resolution;

/**
 * Resolves an inbound message to its station (by AS2-To) and partner (by
 * AS2-From and the station) in the registry in force; a pair the registry
 * does not know may still answer one of our own outbound messages
 * (As2V2Outbound.implicitResolution). null: unknown partner.
 */
public class As2V2Directory implements PartnerDirectory {

	private final As2V2Service svc;

	public As2V2Directory(As2V2Service svc) {
		this.svc = svc;
	}

	public Resolution resolve(String as2_to, String as2_from) {
		As2V2Registry reg = svc.registry();
		As2V2Registry.Station st = reg.stationByAs2Id(as2_to);
		if (st != null && st.config != null) {
			As2V2Registry.Partner p = reg.partnerFor(st.id, as2_from);
			if (p != null && p.config != null)
				return new Resolution(st.config, p.config);
		}
		return svc.outbound().implicitResolution(as2_to, as2_from);
	}

	/** An AS2 name as it may appear in the log: quoted and cleaned. */
	public static String loggable(String as2_id) {
		if (as2_id == null)
			return "(none)";
		return "\"" + As2V2Log.clean(as2_id) + "\"";
	}
}
