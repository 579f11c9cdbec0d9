/*
 * Runnable that puts three job-schedule strings into a Properties object and raises the
 * "job_update" alert through the shared ServerStatus instance when run.
 */
package branevik.server;

import java.util.Properties;

class AlertJobRunner implements Runnable {

	String alertScheduleName;
	String alertScheduleChanges;
	String alertScheduleAuditTrail;
	
	AlertJobRunner(String alertScheduleName, String alertScheduleChanges, String alertScheduleAuditTrail) {
		this.alertScheduleName = alertScheduleName;
		this.alertScheduleChanges = alertScheduleChanges;
		this.alertScheduleAuditTrail = alertScheduleAuditTrail;
	}
	

	@Override
	public void run() {
		Properties info = new Properties();
		// Properties extends Hashtable, so a null constructor argument makes put throw
		// NullPointerException before any alert is raised.
		info.put("alert_schedule_name",alertScheduleName);
		info.put("alert_schedule_changes",alertScheduleChanges);
		info.put("alert_schedule_audit_trail",alertScheduleAuditTrail);
		ServerStatus.thisObj.runAlerts("job_update",info,null,null);
	}

}
