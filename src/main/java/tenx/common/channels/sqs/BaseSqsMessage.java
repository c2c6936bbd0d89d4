/*
 * Abstract base for SQS messages that keeps the raw body text and receipt handle alongside the SQS
 * Message given to the BaseMessage constructor, and leaves JSON conversion to subclasses.
 */
package tenx.common.channels.sqs;

import com.amazonaws.services.sqs.model.Message;
import com.fasterxml.jackson.databind.JsonNode;

import tenx.common.channels.BaseMessage;

public abstract class BaseSqsMessage extends BaseMessage {

    protected String _messageBody;
    /**
     * SqsChannel passes this handle to deleteMessage when it commits, so it must be set before the
     * message is processed.
     */
    protected String _receiptHandler;

    public BaseSqsMessage(String msgID, Message originalMessage, String appName) {
        super(msgID, originalMessage, appName);
    }

    protected void setMessageBody(String messageBody) {
        _messageBody = messageBody;
    }

    public String getBody() {
        return _messageBody;
    }

    protected void setReceiptHandler(String receiptHandler) {
        _receiptHandler = receiptHandler;
    }

    public String getReceiptHandler() {
        return _receiptHandler;
    }

    @Override
    public Message getOriginal() {
        // Casts the original object kept by BaseMessage back to the SQS Message type.
        return (Message) super.getOriginal();
    }

    @Override
    public abstract JsonNode asJsonObject();
}
