/*
 * Holds one S3 event taken from an SQS message. S3EventParser fills the bucket name, object key
 * and size through the protected setters. getState copies those values, with the body, receipt
 * handle and message ID, into an S3MessageState, which SqsChannel locks and uses when it evaluates
 * instruction conditions.
 */
package tenx.common.channels.sqs;

import com.amazonaws.services.sqs.model.Message;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.BaseRuntimeState;
import tenx.common.utils.sqs.S3MessageState;

public class S3EventMessage extends BaseSqsMessage {

    private String _bucketName;
    private String _fileName;
    private int _fileSize;

    public S3EventMessage(String msgID, Message OriginalMessage, String appName) {
        super(msgID, OriginalMessage, appName);
    }

    protected void setBucketName(String bucketName) {
        _bucketName = bucketName;
    }

    public String getBucketName() {
        return _bucketName;
    }

    protected void setFileName(String fileName) {
        _fileName = fileName;
    }

    public String getFileName() {
        return _fileName;
    }

    protected void setFileSize(int fileSize) {
        _fileSize = fileSize;
    }

    public int getFileSize() {
        return _fileSize;
    }

    @Override
    public JsonNode asJsonObject() {
        // A JSON form is not offered for this message type, so every call throws.
        throw new NotImplementedException();
    }

    @Override
    public BaseRuntimeState getState() {

        // A new state object is built on each call, so setter changes made later do not reach a
        // state that was already returned.
        S3MessageState state = new S3MessageState();
        state.setMessage(_messageBody);
        state.setReceiptHandler(_receiptHandler);
        state.setMessageId(getID());
        state.setBucketName(_bucketName);
        state.setFileName(_fileName);
        state.setFileSize(_fileSize);
        return state;
    }
}
