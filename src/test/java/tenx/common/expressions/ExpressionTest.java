/*
 * Evaluates condition strings with Expression and the common function and operator maps.
 * conditionOnParsedMails reads mails back over IMAP, turns each into a locked email-state with
 * EmailParser, and evaluates a realized condition against it. evaluatorRules checks comparison,
 * precedence, unknown functions and ###...### realization.
 */
package tenx.common.expressions;

import static org.junit.jupiter.api.Assertions.*;
import static tenx.common.expressions.XpnCommonMaps.*;

import java.util.Date;
import java.util.HashMap;

import javax.activation.DataHandler;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import tenx.common.BaseRuntimeState;
import tenx.common.channels.email.EmailParser;
import tenx.common.utils.advanced.string.StringRealizer;
import tenx.common.utils.datetime.DateTimeUtilities;

/**
 * Conditions on mails read back from an IMAP server, the way ImapChannel evaluates them.
 */
class ExpressionTest
{
	/**
	 * The same condition ImapChannelTest gives its job.
	 */
	static final String COND = "contains(email-state.subject, 'Invoice') && email-state.hasAttachment == true";

	@Test
	void conditionOnParsedMails() throws Exception
	{
		GreenMail gm = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
		gm.start();
		try
		{
			GreenMailUser u = gm.setUser("u@localhost", "u", "p");
			u.deliver(mail("Invoice 7", true));
			u.deliver(mail("Invoice 8", false));
			// The mails are fetched through a real IMAP store, so EmailParser sees server
			// messages, not the built MimeMessage objects.
			Store store = gm.getImap().createStore();
			store.connect("127.0.0.1", gm.getImap().getPort(), "u", "p");
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			// Message numbers start at 1: Invoice 7 has an attachment and passes, while Invoice 8
			// has none and fails.
			assertEquals(true, eval(COND, inbox.getMessage(1)));
			assertEquals(false, eval(COND, inbox.getMessage(2)));
			String bad = "contains(email-state.subject, 'Invoice') &&";
			// The error message quotes the expression that failed to parse.
			assertTrue(assertThrows(Exception.class, () -> eval(bad, inbox.getMessage(1))).getMessage().contains(bad));
			store.close();
		}
		finally
		{
			gm.stop();
		}
	}

	@Test
	void evaluatorRules() throws Exception
	{
		Expression e = new Expression(new HashMap<>(), COMMON_DEFAULT_XFN_MAP, COMMON_DEFAULT_XOP_MAP, "test");
		// Numbers compare by value, so 1 == 1.0 holds, and strings compare in order, so 'b' > 'a'.
		assertEquals(true, e.evaluate("2 < 10 && 1 == 1.0 && 'b' > 'a'").getValue());
		// The result true shows that && binds tighter than ||: read left to right it would be
		// (true || false) && false, which is false.
		assertEquals(true, e.evaluate("true || false && false").getValue());
		// !(1 != 2) is false and false && 'a' < 1 is false, giving false with no exception, even
		// though it compares a string with a number.
		assertEquals(false, e.evaluate("!(1 != 2) || false && 'a' < 1").getValue());
		assertTrue(assertThrows(Exception.class, () -> e.evaluate("nosuch(1)")).getMessage().contains("nosuch(1)"));
		// The ###now('yyyy')### section is replaced by the current year.
		assertEquals("in/" + DateTimeUtilities.GetNowAsString("yyyy") + "/x", realize("in/###now('yyyy')###/x"));
	}

	static String realize(String text) throws Exception
	{
		return new StringRealizer("test").newString().setFunctionMap(COMMON_DEFAULT_XFN_MAP)
				.setOperatorMap(COMMON_DEFAULT_XOP_MAP).setUnrealizedString(text).realize().getRealizedString();
	}

	static Object eval(String cond, Message msg) throws Exception
	{
		HashMap<String, BaseRuntimeState> states = new HashMap<>();
		// The state is locked before it goes into the map under email-state, the prefix the
		// condition uses, and the condition is realized before evaluation.
		states.put("email-state", new EmailParser("test").newMessage().setMessage(msg).parse().getResult().getState().lock());
		return new Expression(states, COMMON_DEFAULT_XFN_MAP, COMMON_DEFAULT_XOP_MAP, "test").evaluate(realize(cond)).getValue();
	}

	static MimeMessage mail(String subject, boolean withAttachment) throws Exception
	{
		// Every mail is multipart, so the two differ only by the attachment part.
		MimeMessage m = new MimeMessage((javax.mail.Session) null);
		m.setFrom("a@localhost");
		m.setSubject(subject);
		m.setSentDate(new Date());
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("see attached");
		mp.addBodyPart(text);
		if (withAttachment)
		{
			MimeBodyPart att = new MimeBodyPart();
			att.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { 1 }, "application/pdf")));
			att.setFileName("i.pdf");
			mp.addBodyPart(att);
		}
		m.setContent(mp);
		m.saveChanges();
		return m;
	}
}
