/*
 * Keeps one S3 event message's values as named BaseRuntimeState entries, each setter writing one
 * name through setValue.
 */
package tenx.common.utils.sqs;

import tenx.common.BaseRuntimeState;

/**
 * The values of one S3 event message that a condition reads as "sqs-state.<name>".
 */
public class S3MessageState extends BaseRuntimeState {

	/**
	 * Every name gets a value at construction, null for the texts and 0 for the size, so each one
	 * has a default before any setter runs.
	 */
	public S3MessageState() {
		for (String name : new String[] { "message", "receiptHandler", "messageId", "bucketName", "fileName" })
			setValue(name, null);
		setValue("fileSize", 0);
	}

	public void setMessage(String message) {
		setValue("message", message);
	}

	public void setReceiptHandler(String receiptHandler) {
		setValue("receiptHandler", receiptHandler);
	}

	public void setMessageId(String messageId) {
		setValue("messageId", messageId);
	}

	public void setBucketName(String bucketName) {
		setValue("bucketName", bucketName);
	}

	public void setFileName(String fileName) {
		setValue("fileName", fileName);
	}

	public void setFileSize(int fileSize) {
		setValue("fileSize", fileSize);
	}
}
