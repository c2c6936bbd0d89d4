/*
 * Turns a raw SQS message that holds an S3 event notification into an S3EventMessage through a
 * fixed call sequence: newEvent, setEvent, parse, then getResult. Flags track progress, and each
 * step throws IllegalStateException if the step before it has not run. Parsing reads the JSON
 * body, requires a Records array and takes the bucket name, object key and size from its first
 * record only. An instance can be reused by calling newEvent again.
 */
package tenx.common.channels.sqs;

import com.amazonaws.services.sqs.model.Message;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;

import tenx.common.utils.Snippets;

public class S3EventParser {

    private String _appName;
    private S3EventMessage _s3Message;
    private Message _event;
    private boolean _parsed;
    private boolean _eventSet;
    /**
     * Never cleared after newEvent, so setEvent can be called again on the same instance without
     * another newEvent.
     */
    private boolean _newEvent;

    public S3EventParser(String appName) {
        Snippets.ThrowIfNullOrEmptyString(appName, "appName can not be null or empty!");
        _appName = appName;
    }

    public S3EventParser newEvent() {
        _event = null;
        _parsed = false;
        _eventSet = false;
        _newEvent = true;
        return this;
    }

    public S3EventParser setEvent(Message event) {
        if (!_newEvent) {
            throw new IllegalStateException("This method can be called only after newEvent()");
        }
        _event = event;
        _eventSet = true;
        _parsed = false;
        return this;
    }

    public S3EventParser parse() throws Exception {

        if (!_eventSet) {
            throw new IllegalStateException("This method can be called only after setEvent()");
        }

        ObjectMapper mapper = new ObjectMapper();
        try {
            // The result object is replaced before parsing starts. If a later step throws, _parsed
            // stays false from setEvent, so getResult still refuses to return this partial
            // message.
            _s3Message = new S3EventMessage(_event.getMessageId(), _event, _appName);

            // Retrieve the message body
            _s3Message.setMessageBody(_event.getBody());

            // Retrieve the message receipt handler
            _s3Message.setReceiptHandler(_event.getReceiptHandle());

            // readTree throws on a body that is not valid JSON, and the exception leaves parse
            // unchanged.
            JsonNode e = mapper.readTree(_event.getBody());

            JsonNode records = e.path("Records");
            Snippets.ThrowIfMissingNode(records, "Required element 'Records' was missing!");

            Iterator<JsonNode> elements = records.elements();

            // Only the first record is read and any others are ignored. An empty Records array
            // skips this block, leaves _parsed false and triggers the exception below.
            if (elements.hasNext()) {

                JsonNode r = elements.next();

                JsonNode s = r.path("s3");
                Snippets.ThrowIfMissingNode(s, "Required element 's3' was missing!");

                JsonNode b = s.path("bucket");
                Snippets.ThrowIfMissingNode(b, "Required element 'bucket' was missing!");

                JsonNode o = s.path("object");
                Snippets.ThrowIfMissingNode(o, "Required element 'object' was missing!");

                // Retrieve the bucket name
                _s3Message.setBucketName(b.path("name").asText());

                // Retrieve the file name
                _s3Message.setFileName(o.path("key").asText());

                // Retrieve the file size
                _s3Message.setFileSize(o.path("size").asInt());

                // Name, key and size are not checked for presence, so an absent field gives
                // Jackson's default text or 0 instead of an error.
                _parsed = true;
            }

            if (!_parsed) {
                throw new Exception("Required element 'Records' was empty!");
            }

            return this;
        } catch (Exception e) {
            throw e;
        }
    }

    public S3EventMessage getResult() {
        if (!_parsed) {
            throw new IllegalStateException("This method can be called only after parse()");
        }
        return _s3Message;
    }
}
