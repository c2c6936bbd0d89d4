/*
 * Runs one channel-imap job three times against GreenMail and an in-process ZooKeeper. Three mails
 * are delivered, and the job JSON is built with a password encrypted under the crypto key. A run
 * pointed at a folder that does not exist is expected to fail, before a good run and then a rerun
 * after one more mail. After each good run the test compares the downloaded names and the offset
 * read back through OffsetGate.
 */
package tenx.common.channels.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import tenx.common.channels.ChennelExecutor;
import tenx.common.zookeeper.OffsetGate;

/**
 * The channel-imap job against GreenMail and an in-process ZooKeeper: matching mails' attachments
 * are downloaded (the zip unpacked), every UID of a poll is committed, and a rerun takes only new mail.
 */
@Timeout(60)
public class ImapChannelTest {
	@TempDir
	Path _dir;

	@Test
	public void downloadsMatchingAttachmentsOnceAndCommitsLastUid() throws Exception {
		System.setProperty("zookeeper.admin.enableServer", "false");
		String key = "000102030405060708090a0b0c0d0e0f";
		System.setProperty("common.crypto.key", key);
		// Port 0 with dynamicPort makes GreenMail take a free IMAP port, read later with
		// getImap().getPort().
		GreenMail gm = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
		try (TestingServer zk = new TestingServer()) {
			System.setProperty("common.zookeeper.connect", zk.getConnectString());
			gm.start();
			GreenMailUser user = gm.setUser("user@localhost", "user", "secret");
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(zip)) {
				z.putNextEntry(new ZipEntry("inner.txt"));
				z.write("in zip".getBytes());
			}
			// Both Invoice mails pass the condition; Hello fails on both subject and attachment.
			user.deliver(mail("Invoice 1", "a.zip", zip.toByteArray()));
			user.deliver(mail("Invoice 2", "b.csv", "x,y".getBytes()));
			user.deliver(mail("Hello", null, null));

			// The same AES/ECB/PKCS5 encryption under the property key, Base64-encoded, gives the
			// password.xkcd value.
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"));
			String pw = Base64.getEncoder().encodeToString(c.doFinal("secret".getBytes()));
			// Backticks serve as JSON quotes so the condition can keep 'Invoice' in single quotes;
			// they become double quotes at the end.
			String json = ("{`type`:`channel-imap`,`jobId`:`imapjob`,`groupId`:`g`,`jobVersion`:`1`,"
					+ "`instance-id`:`i1`,`client`:`c`,`project`:`p`,`persistent`:false,`minPollCycleInSecs`:1,"
					+ "`connectionInfo`:{`host`:`127.0.0.1`,`port`:" + gm.getImap().getPort()
					+ ",`user`:`user`,`password.xkcd`:`" + pw + "`,`folderName`:`INBOX`},"
					+ "`instructions`:[{`condition`:`contains(email-state.subject, 'Invoice') && "
					+ "email-state.hasAttachment == true`,`action`:{`type`:`downloadattachment`,"
					+ "`destination`:`" + _dir + "`,`unzip`:true}}]}")
					.replace('`', '"');

			// a run whose action fails commits nothing and leaves the offset gate free for the next
			assertThrows(Exception.class, () -> new ChennelExecutor(json.replace(_dir.toString(), _dir + "/none"), "test").execute());
			new ChennelExecutor(json, "test").execute();
			// a.zip was unpacked into inner.txt, and b.csv was saved as it is.
			assertEquals("[b.csv, inner.txt]", names());
			// Three mails were delivered and the offset is 3, so Hello's UID is committed too,
			// though it matched nothing.
			assertEquals(3, offset());

			// a rerun takes only the mail that arrived since
			for (File f : _dir.toFile().listFiles()) {
				f.delete();
			}
			// The folder was emptied first, so names shows only what this rerun downloads.
			user.deliver(mail("Invoice 4", "d.csv", "z".getBytes()));
			new ChennelExecutor(json, "test").execute();
			assertEquals("[d.csv]", names());
			// Only the new mail was taken, moving the offset from 3 to 4.
			assertEquals(4, offset());
		} finally {
			gm.stop();
		}
	}

	private String names() {
		// File.list gives no set order, so the names are sorted before printing.
		String[] n = _dir.toFile().list();
		Arrays.sort(n);
		return Arrays.toString(n);
	}

	private long offset() throws Exception {
		// The gate path ends with the jobId, so it reads the offset this job committed; the gate
		// is disposed after the read.
		OffsetGate g = new OffsetGate("/tenx/channels/offset-manager/imap/imapjob", "test");
		long o = g.read();
		g.dispose();
		return o;
	}

	private static MimeMessage mail(String subject, String file, byte[] data) throws Exception {
		// A null Session is enough to build a message, and saveChanges sets the headers from the
		// content. The mail is text only when file is null; otherwise it gets a text part plus an
		// attachment named file.
		MimeMessage m = new MimeMessage((Session) null);
		m.setSubject(subject);
		m.setFrom("a@x");
		m.setRecipients(MimeMessage.RecipientType.TO, "user@localhost");
		m.setSentDate(new Date());
		if (file == null) {
			m.setText("no attachment");
		} else {
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText("see attached");
			mp.addBodyPart(text);
			MimeBodyPart att = new MimeBodyPart();
			att.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
			att.setFileName(file);
			mp.addBodyPart(att);
			m.setContent(mp);
		}
		m.saveChanges();
		return m;
	}
}
