/*
 * Builds HTML alert e-mails about disk usage and disk cleanup, and sends each one to the
 * configured addresses and to every admin user of the FLUX_LREC module. The two report methods
 * assemble the page from fixed markup, localized texts taken from the message bundle and the
 * device serial. They then pass the subject and body to sendAlertEmail. sendAlertEmail collects
 * the recipients, loads the mail properties and sends one message per address, counting how many
 * went out. A failed admin lookup is ignored and a MessagingException for one address is logged,
 * so the other recipients are still tried.
 */
package com.obroro.recording.api.services.impl;

import com.obroro.apphostauthclient.JAuthenticationService;
import com.obroro.apphostauthclient.JUser;
import com.obroro.apphostlibmail.service.JEmailService;
import com.obroro.recording.api.dtos.JConfigDto;
import com.obroro.recording.api.services.JSerialFluxService;
import com.obroro.recording.api.services.util.JMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import retrofit2.Response;

@Service
public class JEmailAlertService {	
	private static final Logger log = LoggerFactory.getLogger(JEmailAlertService.class);
	
	/**
	 * Provides the admin users of a module; its response is consulted on every sendAlertEmail
	 * call.
	 */
	@Autowired(required = true)
	private JAuthenticationService authenticationService;
	@Autowired
	private JConfigServiceImpl configService;
	@Autowired
	private JSerialFluxService serialFlux;
	/**
	 * Supplies every subject and body text by key, some keys taking the day and formatted
	 * percentages as extra arguments.
	 */
	@Autowired
	private JMessage bundle;
	
	/**
	 * Returns the number of addresses the message was handed to without a MessagingException. It
	 * returns 0 when no address is found or when the mail service reports no configuration.
	 * Configured addresses come first, in stored order, and admin addresses follow.
	 */
	public int sendAlertEmail(String subject, String htmlContent) {		
		int sent = 0;
		List<String> emails = new ArrayList<>();
		
		final JConfigDto config = configService.read();
		// The configured e-mail field is a comma-separated list. Entries are split but not
		// trimmed, and duplicates inside the configuration are kept, so "a@x,b@x" yields a@x and
		// b@x, while "a@x, b@x" yields a@x and " b@x".
		if (config != null && config.getEmail() != null && !config.getEmail().isEmpty()) {
			emails.addAll(Arrays.asList(config.getEmail().split(",")));
		}

		// add the e-mails of the module's admin users
		try {
			// An admin address is added only when it is not already present, so config "a@x,b@x"
			// with admins b@x and c@x gives a@x, b@x, c@x. Any exception here, including one from
			// a null body, is swallowed, and the configured addresses are still mailed.
			Response<List<JUser>> users = authenticationService.getUsersAdminByModules(Arrays.asList("FLUX_LREC"));
			if(users != null && users.isSuccessful()) {
				List<JUser> userList = users.body();
				
				for (JUser user : userList) {
					if(user.getEmail() != null && !user.getEmail().isEmpty() && !emails.contains(user.getEmail())) {
						emails.add(user.getEmail());
					}
				}
			}			
		}catch(Exception e) {}
		
		// send e-mail
		JEmailService.getInstance().loadProperties();
		// The mail properties are loaded just before this check on every call. When no mail
		// configuration is present, no address is tried and the method returns 0.
		if(JEmailService.getInstance().hasConfig()) {
			for (String email : emails) {
				// Each address gets its own send, so a MessagingException for one address is
				// logged and the loop continues. sent counts only the addresses that did not fail.
				try {
					log.info("sending mail to " + email);
					JEmailService.getInstance().sendHtmlMessage(email, subject, htmlContent);
					sent++;
				} catch (MessagingException ex) {
					log.error("Error sending mail to " + email);
					log.error("reason: " + ex.getLocalizedMessage(), ex);
				}
			}
		}
		return sent;
	}
	
	/**
	 * Builds and sends the disk-usage report. percentageUsed is shown as a whole number.
	 * usedSystem and usedRecording appear only for an internal disk. Every exception, including
	 * those from sending, is logged and not rethrown.
	 */
	public void sendReportPercentageUsedToAdmin(int percentageUsed, String day, boolean diskExternal, double usedSystem, double usedRecording) {
		String fmtPercentage = String.valueOf(percentageUsed);
		
		try {
			String htmlContent = 
				    "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>" 
				    +"<html xmlns:th='http://www.thymeleaf.org' xmlns='http://www.w3.org/1999/xhtml'>"
				    +"<head>"
				    +"    <title></title>"
				    +"    <meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
				    +"    <meta name='viewport' content='width=device-width, initial-scale=1.0' />"
				    +"    <link href='http://fonts.googleapis.com/css?family=Roboto' rel='stylesheet' type='text/css' />"
				    +"    <style>"
				    +"        body {"
				    +"            font-family: 'Roboto', sans-serif;"
				    +"        }"
				    +""
				    +"        table {"
				    +"            border-collapse: collapse;"
				    +"        }"
				    +""
				    +"        th {"
				    +"            text-align: center;"
				    +"            height: 40px;"
				    +"            color: #1ab394;"
				    +"            border-bottom: #1ba7c6;"
				    +"            background-color: #e7eaec;"
				    +"        }"
				    +"    </style>"
				    +"</head>"
				    +"<body style='margin: 0; padding: 0;'>"
				    +"    <table align='center' border='0' cellspacing='0' rules='none' cellpadding='0' cellspacing='0' width='600'"
				    +"        style='border-collapse: collapse;'>"
				    +"        <tr>"
				    +"            <td style='padding: 30px 30px 40px 30px;'>";
			// An external disk gets the msgWeekExternal text with the day and the whole
			// percentage. An internal disk gets msgWeekInternal, which also carries the system and
			// recording values formatted to two decimals, e.g. 12.3456 becomes "12.35" (default
			// locale, so the separator may be a comma).
			if(diskExternal) {
				htmlContent += bundle.getString("msgWeekExternal", day, fmtPercentage);
			}else {
				String fmtPercentageUsedSystem = String.format("%.2f", usedSystem);
				String fmtPercentageUsedRecording = String.format("%.2f", usedRecording);
				htmlContent += bundle.getString("msgWeekInternal", day, fmtPercentage, fmtPercentageUsedSystem, fmtPercentageUsedRecording);
			}			
			htmlContent += "            </td>"
					    +"        </tr>"
					    +"        <tr>"
					    +"            <td style='padding: 30px 10px 30px 10px;'>"
					    +"                <div style='padding-top:15px;padding-left:25px;margin-top:15px;background-color: #D6EFF5;height: 50px;border-radius: 5px 5px 5px 5px;'>"
					    +"                    <small style='color: #1BA7C6;text-align: center;font-size: 13px;'><b>"+ bundle.getString("serial") +"</b> - "+serialFlux.getSerial()+"</small>"
					    +"                </div> " 
					    +"            <td>"
					    +"        </tr>"
					    +"        <tr>"
					    +"                <td bgcolor='#243747' color='white'"
					    +"                    style='padding: 30px 30px 30px 30px;border-radius: 5px 5px 5px 5px;'>"
					    +"                    <h1 style='color: #bebebd; font-size: 16px;font-weight: bold;'>FLUX <label style='color: #1ba7c6'>IP</label></h1>"
					    +"                    <small style='color: white'>Example Company </small>"
					    +"                <td>"            
					    +"            <tr>"
					    +"      </table>"
					    +"   </body>"
					    +"</html>";
			
			// The subject comes from the titleUsed key. The count returned by sendAlertEmail is
			// discarded, so callers cannot tell whether anyone received the report.
			this.sendAlertEmail(bundle.getString("titleUsed"), htmlContent);
		}catch(Exception e) {
			log.error("Error sending the disk usage report", e);
		}
	}
	
	/**
	 * Reports a cleanup by showing occupation before and after, the optional minDate row and a
	 * reduction row when occupation fell. Percentages are formatted to two decimals. When both
	 * formatted values are equal, the difference string is replaced by "-1", which marks a change
	 * too small to show. Exceptions are printed and not rethrown.
	 */
	public void sendReportAboutClearToAdmin(double percentageBefore, double percentageAfter, String dayClear, String minDate, boolean external) {
		System.out.println("------------- sendReportAboutClearToAdmin");
		String fmtPercentageBefore = String.format("%.2f", percentageBefore);
		String fmtPercentageAfter = String.format("%.2f", percentageAfter);
		String fmtPercentageDiff = String.format("%.2f", percentageBefore - percentageAfter);
		
		// Compares the formatted strings, not the doubles: before 45.003 and after 45.001 both
		// give "45.00", so the marker is set even though the real difference is 0.002.
		if(fmtPercentageBefore.equals(fmtPercentageAfter)) {
			fmtPercentageDiff = "-1";
		}
		
		try {			
			String htmlContent = 
					"<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>" 
				    +"<html xmlns:th='http://www.thymeleaf.org' xmlns='http://www.w3.org/1999/xhtml'>"
				    +"<head>"
				    +"    <title></title>"
				    +"    <meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
				    +"    <meta name='viewport' content='width=device-width, initial-scale=1.0' />"
				    +"    <link href='http://fonts.googleapis.com/css?family=Roboto' rel='stylesheet' type='text/css' />"
				    +"    <style>"
				    +"        body {"
				    +"            font-family: 'Roboto', sans-serif;"
				    +"        }"
				    +""
				    +"        table {"
				    +"            border-collapse: collapse;"
				    +"        }"
				    +""
				    +"        th {"
				    +"            text-align: center;"
				    +"            height: 40px;"
				    +"            color: #1ab394;"
				    +"            border-bottom: #1ba7c6;"
				    +"            background-color: #e7eaec;"
				    +"        }"
				    +"    </style>"
				    +"</head>"
				    +""
				    +"<body style='margin: 0; padding: 0;'>"
				    +"    <table align='center' border='0' cellspacing='0' rules='none' cellpadding='0' cellspacing='0' width='600'"
				    +"        style='border-collapse: collapse;'>"
				    +"        <tr>"
				    +"            <td style='padding: 30px 30px 40px 30px;'>";
				    // Picks the mgsClearExternal or mgsClearInternal text by the external flag;
				    // both receive only dayClear.
				    if(external) {
				    	htmlContent += bundle.getString("mgsClearExternal", dayClear);
				    }else {
				    	htmlContent += bundle.getString("mgsClearInternal", dayClear);				    	
				    }
				    
				    // With the marker set, ocupationIs shows a single value, since before and
				    // after print the same. Otherwise ocupationWas shows both values.
				    if(!fmtPercentageDiff.equals("-1")) {
				    	htmlContent += bundle.getString("ocupationWas", fmtPercentageBefore, fmtPercentageAfter);
				    }else {
				    	htmlContent += bundle.getString("ocupationIs", fmtPercentageBefore);
				    }				    
				    
				    htmlContent += "            </td>"
				    +"        </tr>"
				    +"        <tr>"
				    +"            <td style='padding: 30px 10px 30px 10px;'>"
				    +"                <table width='700px' style='border-radius: 6px;font-family: 'Courier New' , Courier,"
				    +"                    monospace;font-size: 12px;'>"
				    +"                    <tr>"
				    +"                        <th colspan='2'><b>" + bundle.getString("diagnostic") + "</b></th>"
				    +"                    </tr>"
				    +"                    <tr style='background-color: #fff; padding: 4px 2px 3px 20px;"
				    +"                        padding: 4px 2px 3px 20px;text-align: center; height: 40px;color: #333;'>"
				    +"                        <td width='55%' style='text-align: right;padding-right: 60px;'>" + bundle.getString("ocupationBefore") + "</td>"
				    +"                        <td width='45%' style='text-align: left; padding-left: 60px;'>"+fmtPercentageBefore+"%</td>"
				    +"                    </tr>"
				    +"                    <tr style='background-color: #f3f3f3; padding: 4px 2px 3px 20px;"
				    +"                        padding: 4px 2px 3px 20px;text-align: center; height: 40px;color: #333;'>"
				    +"                        <td style='text-align: right;padding-right: 60px;'>" + bundle.getString("ocupationAfter") + "</td>"
				    +"                        <td style='text-align: left; padding-left: 60px;'><b>"+fmtPercentageAfter+"%</b></td>"
				    +"                    </tr>";
				    // The filesAffected row is added only when minDate is neither null nor empty,
				    // and minDate is inserted as given.
				    if(minDate != null && !minDate.isEmpty()) {
				    	htmlContent += 
				    	 "           <tr style='background-color: #fff; padding: 4px 2px 3px 20px;"
				    	+"                        padding: 4px 2px 3px 20px;text-align: center; height: 40px;color: #333;'>"
				    	+"                    <td style='text-align: right;padding-right: 60px;'>" + bundle.getString("filesAffected") + "</td>"
				    	+"                    <td style='text-align: left; padding-left: 60px;'> " + minDate + "</td>"
				    	+"                </tr>";
				    }				    
				    // The reduction row tests the raw double difference, not the formatted one. In
				    // the 45.003/45.001 case, diff is 0.002 > 0, so the row shows the belowOne
				    // text instead of "-1". If occupation rose or stayed exactly equal, no
				    // reduction row is added.
				    double diff = percentageBefore-percentageAfter;
				    if(diff > 0) {
				    	htmlContent += 
				    	 "           <tr style='background-color: #f3f3f3; padding: 4px 2px 3px 20px;"
				    	+"                        padding: 4px 2px 3px 20px;text-align: center; height: 40px;color: #333;'>"
				    	+"                    <td style='text-align: right;padding-right: 60px;'>" + bundle.getString("reduction") + "</td>"
				    	+"                    <td style='text-align: left; padding-left: 60px;'>"+(fmtPercentageDiff.equals("-1") ? bundle.getString("belowOne") : fmtPercentageDiff)+"%</td>"
				    	+"                </tr>";
				    }
				    htmlContent += 
				    "                </table>"
				    +"                <div style='padding-top:15px;padding-left:25px;margin-top:15px;background-color: #D6EFF5;height: 50px;border-radius: 5px 5px 5px 5px;'>"
				    +"                    <small style='color: #1BA7C6;text-align: center;font-size: 13px;'><b>"+ bundle.getString("serial") +"</b> - "+serialFlux.getSerial()+"</small>"
				    +"                </div> " 
				    +"            <td>"
				    +"        </tr>"
				    +"        <tr>"
				    +"                <td bgcolor='#243747' color='white'"
				    +"                    style='padding: 30px 30px 30px 30px;border-radius: 5px 5px 5px 5px;'>"
				    +"                    <h1 style='color: #bebebd; font-size: 16px;font-weight: bold;'>FLUX <label style='color: #1ba7c6'>IP</label></h1>"
				    +"                    <small style='color: white'>Example Company </small>"
				    +"                <td>"
				    +"            <tr>"
				    +"      </table>"
				    +"   </body>"
				    +"</html>";
			
			// Uses the titlePercent subject, and, as in the usage report, ignores the number of
			// messages sent.
			this.sendAlertEmail(bundle.getString("titlePercent"), htmlContent);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
