/*
 * Sends one plain-text email with Apache Commons Email through an SMTP server that requires
 * username and password authentication.
 */
package fm.lizhi.push.common.utils;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

public class EmailUtil {

	public static void sendEmail(String emailServerHost,String userName,String password,String[] toEmails,String fromEmail,String subject, String content) throws EmailException
    {
    	SimpleEmail email = new SimpleEmail();
    	email.setHostName(emailServerHost);
    	email.setAuthentication(userName, password);
    	// The charset is set to UTF-8 so non-ASCII subjects and bodies are encoded correctly. An
    	// invalid address or a failed delivery surfaces as EmailException from the setters or from
    	// send.
    	email.setCharset("UTF-8");
		email.addTo(toEmails);
    	email.setFrom(fromEmail);
		email.setSubject(subject);
		email.setMsg(content);
		email.send();
    }
	
	/**
	 * Entry point that sends one sample message with fixed arguments.
	 */
	public static void main(String[] args) throws Exception{
		EmailUtil.sendEmail("smtp.exmail.qq.com", "sender@mail.example", "YOUR_PASSWORD", new String[] {"recipient1@mail.example","recipient2@mail.example"}, "sender@mail.example", "短信发送异常(测试)", "发送失败数量: 200");
		
	}
}
