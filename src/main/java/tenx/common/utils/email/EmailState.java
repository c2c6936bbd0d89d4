/*
 * Keeps one email's values as named BaseRuntimeState entries, each setter writing one name through
 * setValue.
 */
package tenx.common.utils.email;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import tenx.common.BaseRuntimeState;

/**
 * The values of one email that a condition reads as "email-state.<name>".
 */
public class EmailState extends BaseRuntimeState {

	public EmailState() {
		// Every name is given a value up front, null for these and a count of 0 and false below,
		// so each one has a default before any setter runs.
		for (String name : new String[] { "subject", "fromAddress", "emailBody", "folderName", "attachmentNames",
				"sentDateTime", "receivedDateTime", "attachments" })
			setValue(name, null);
		setValue("attachmentCount", 0);
		setValue("hasAttachment", false);
	}

	public void setSubject(String subject) {
		setValue("subject", subject);
	}

	public void setFromAddress(String fromAddress) {
		setValue("fromAddress", fromAddress);
	}

	public void setEmailBody(String body) {
		setValue("emailBody", body);
	}

	public void setFolderName(String folderName) {
		setValue("folderName", folderName);
	}

	/**
	 * Setting the count leaves hasAttachment unchanged; callers set both so the two agree.
	 */
	public void setAttachmnetCount(int count) {
		setValue("attachmentCount", count);
	}

	public void setHasAttachment(boolean hasAttachment) {
		setValue("hasAttachment", hasAttachment);
	}

	public void setAttachmentNames(List<String> names) {
		setValue("attachmentNames", names);
	}

	/**
	 * The map is stored by reference, so reading an attachment's stream later consumes the same
	 * stream the caller put in.
	 */
	public void setAttachments(Map<String, InputStream> attachments) {
		setValue("attachments", attachments);
	}

	public void setSentDateTime(DateTime sent) {
		setValue("sentDateTime", sent);
	}

	public void setReceivedDateTime(DateTime received) {
		setValue("receivedDateTime", received);
	}
}
