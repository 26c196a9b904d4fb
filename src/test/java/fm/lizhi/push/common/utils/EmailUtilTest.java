package fm.lizhi.push.common.utils;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class EmailUtilTest {

	@Test
	public void sendsAUtf8MailToEveryRecipientWithLogin() throws Exception {
		// EmailUtil leaves the SMTP port at its default, 25
		GreenMail greenMail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// sendEmail passes these credentials; GreenMail stores mail for the registered user's
		// login.
		greenMail.setUser("sender@mail.example", "sender", "secret");
		greenMail.start();
		try {
			EmailUtil.sendEmail("127.0.0.1", "sender", "secret", new String[] {"one@mail.example", "two@mail.example"},
					"sender@mail.example", "推送告警", "发送失败数量: 200");

			MimeMessage[] messages = greenMail.getReceivedMessages();
			// One message is stored per recipient mailbox, and each lists both addresses as TO.
			assertEquals(2, messages.length);
			for (MimeMessage message : messages) {
				assertEquals(new InternetAddress("sender@mail.example"), message.getFrom()[0]);
				assertEquals(2, message.getRecipients(Message.RecipientType.TO).length);
				assertEquals("推送告警", message.getSubject());
				assertEquals("发送失败数量: 200", String.valueOf(message.getContent()).trim());
			}
		} finally {
			greenMail.stop();
		}
	}
}
