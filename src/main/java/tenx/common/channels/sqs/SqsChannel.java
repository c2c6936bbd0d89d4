package tenx.common.channels.sqs;

import com.amazonaws.services.sqs.model.Message;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tenx.common.BaseRuntimeState;
import tenx.common.channels.ActionState;
import tenx.common.channels.BaseChannel;
import tenx.common.channels.ChannelActionProcessor;
import tenx.common.channels.IAction;
import tenx.common.channels.IChannel;
import tenx.common.channels.json.ChannelJson;
import tenx.common.expressions.Expression;
import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.SqsDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.string.StringRealizer;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;

/**
 * Channel that polls an SQS queue, turns each message into one or more action states by evaluating
 * the configured instructions, and deletes a message only after its last action runs.
 */
public class SqsChannel extends BaseChannel {

    /**
     * Passed to getMessages along with the visibility timeout; taken as the poll wait in seconds.
     */
    private static final int SQS_MESSAGE_POLL_TIMEOUT_IN_SEC = 10;

    /*
     * Holds the supported sqs message types
     */
    private static final class SQS_MESSAGE_TYPE {
        private static final String S3 = "s3";
    }

    private static List<String> SupportedMessageType = Arrays.asList(SQS_MESSAGE_TYPE.S3);
    private Tracer _t;
    private String _queueName;
    private String _accessKey;
    private String _region;
    private String _secretkey;
    private int _msgVisibilityTimeout;
    private String _messageType;
    private SqsDataPipe _sqsdp;
    private Queue<BaseSqsMessage> _messageBuffer = null;
    private Queue<ActionState> _currentMessageActionStates = null;
    private BaseSqsMessage _currentMessage;
    private List<JsonNode> _instructions = null;
    private Expression _exp;

    public SqsChannel(ChannelJson channelJson, HashMap<String, Class<? extends IAction>> actionsMap, String appName) throws Exception {
        super(channelJson, actionsMap, appName);
        /*
         * Initialize this channel
         */
        initialize();
    }

    private void initialize() throws Exception {
        String my_name = "initialize";

        _messageBuffer = new LinkedList<>();
        _currentMessageActionStates = new LinkedList<>();

        _instructions = _channelJson.getInstructions();

        Snippets.ThrowIfNull(_instructions, "Could not find Instructions!");

        _t = new Tracer(_appName, "SqsChannel", _taskId);

        /*
         * Parse connection Info
         */
        parseConnectionInfo();

        _t.info(my_name, "Initialization is done!");
    }

    /*
     * Commit Message Manually
     */
    private void commit() throws Exception {
        _sqsdp.deleteMessage(_currentMessage.getReceiptHandler());
    }

    /*
     * Create a set of layered contexts per actions for the first message in the queue
     */
    private void getNextMessageActionContexts() throws Exception {
        /*
         * If the message buffer is empty exit from here
         */
        if (_messageBuffer.isEmpty()) {
            return;
        }

        _currentMessage = _messageBuffer.peek();

        for (JsonNode ins : _instructions) {
            JsonNode con = ins.path("condition");
            Snippets.ThrowIfNotTextualValueNode(con, "REQUIRED ELEMENT condition was not found OR a textual value!");
            String condition = con.asText();

            JsonNode actionInfo = ins.path("action");
            Snippets.ThrowIfMissingNode(actionInfo, "REQUIRED ELEMENT action was missing!");

            // Whether to stop evaluating further instructions once this one matches
            boolean stopAfterThis = ins.path("stopAfterThis").asBoolean();

            /*
             * Realize condition
             */
            StringRealizer sr = new StringRealizer(_appName);
            sr.newString().setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP).setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
                    .setUnrealizedString(condition).realize();
            condition = sr.getRealizedString();

            HashMap<String, BaseRuntimeState> states = new HashMap<>();
            states.put("sqs-state", _currentMessage.getState().lock());

            _exp = new Expression(states, XpnCommonMaps.COMMON_DEFAULT_XFN_MAP, XpnCommonMaps.COMMON_DEFAULT_XOP_MAP, _appName);

            // The realized condition must evaluate to a Boolean, or the cast throws.
            boolean conditionSatisfied = (Boolean) _exp.evaluate(condition).getValue();
            if (!conditionSatisfied) {
                continue;
            }

            String actionType = actionInfo.get("type").asText();

            if (_messageType.equalsIgnoreCase(SQS_MESSAGE_TYPE.S3)) {

                S3EventMessage msg = (S3EventMessage) _currentMessage;

                /*
                 * Create a layered state where the context of an action becomes a context as well.
                 */
                List<String> triggerFiles = new ArrayList<String>(Arrays.asList(msg.getFileName()));
                ActionState as = new ActionState(_channelJson, _appName);
                as.putState("actionType", actionType).putState("actionInfo", actionInfo).putState("triggerFilePaths", triggerFiles)
                        .putState("bucketName", msg.getBucketName()).putState("accessKey", _accessKey).putState("secretKey", _secretkey)
                        .putState("region", _region).putState("triggerMessageType", _messageType);

                _currentMessageActionStates.add(as);

            } else {
                ActionState as = new ActionState(_channelJson, _appName);
                as.putState("actionType", actionType).putState("actionInfo", actionInfo).putState("triggerMessage", _currentMessage);

                _currentMessageActionStates.add(as);
            }
            if (stopAfterThis) {
                break;
            }
        }

        // A message that no instruction matches is deleted from the queue right away. The method
        // then recurses to the next buffered message, so a long run of unmatched messages means
        // deep recursion.
        if (_currentMessageActionStates.isEmpty()) {
            /*
             * No ActionStates qualified by the conditions provided in channel definition for the message. Thus it is redundant. Hence removing before moving into next message.
             */
            _messageBuffer.remove();
            commit();
            _currentMessage = null;
            getNextMessageActionContexts();
        }
    }

    /*
     * Polling messages from Amazon SQS.
     */
    @Override
    protected void poll() throws Exception {
        /*
         * Throw Error When its not connected !
         */
        super.throwIfNotConnected();

        // Messages received here stay hidden from other consumers for _msgVisibilityTimeout
        // seconds. If no commit happens in that time, they become visible again.
        List<Message> messages = _sqsdp.getMessages(_msgVisibilityTimeout, SQS_MESSAGE_POLL_TIMEOUT_IN_SEC);
        if (messages != null) {
            for (Message m : messages) {

                /*
                 * Only parsing S3 Events for now
                 */
                if (_messageType.equalsIgnoreCase(SQS_MESSAGE_TYPE.S3)) {
                    S3EventMessage msg = new S3EventParser(_appName).newEvent().setEvent(m).parse().getResult();
                    _messageBuffer.add(msg);
                }
            }
        }
    }

    /*
     * Initialize Channel connections/buffers/models with the data sources and sinks
     */
    @Override
    public IChannel connect() throws Exception {

        _sqsdp = new SqsDataPipe(_appName);
        _sqsdp.newQueue().setRegion(_region).setQueueName(_queueName).setAccessKey(_accessKey).setSecretKey(_secretkey).connect();
        _connected = true;
        return this;
    }

    /*
     * Something is there to process return true else false
     */
    @Override
    public boolean next() throws Exception {

        /*
         * Throw Error When its not connected !
         */
        super.throwIfNotConnected();

        /*
         * If there are no more actions to process under current message, goto next message
         */
        if (_currentMessageActionStates.isEmpty()) {
            /*
             * If there are no more messages to process, poll for new events
             */
            if (_messageBuffer.isEmpty()) {
                poll();
            }
            /*
             * Process the next message
             */
            getNextMessageActionContexts();
        }

        /*
         * Get next action
         */
        if (!_currentMessageActionStates.isEmpty()) {
            // The state is taken off the queue before processing, so a failing action is not
            // retried within this run.
            _currentActionState = _currentMessageActionStates.peek();
            _currentMessageActionStates.remove();
            return true;
        }
        return false;
    }

    /*
     * Process Actions
     */
    @Override
    public IChannel process() throws Exception {
        /*
         * Throw Error When its not connected !
         */
        super.throwIfNotConnected();
        String my_name = "process";

        try {
            _currentActionState.putState("channel-instance-id", _channelJson.getInstanceId());
            IAction action = SqsActionFactory.getAction(_currentActionState, _actionsMap, _appName);

            ChannelActionProcessor actionProcessor = new ChannelActionProcessor(action, _appName);
            actionProcessor.run();

            Exception exp = actionProcessor.tryGetException();

            if (exp != null) {
                throw exp;
            }
            _currentActionState = null;

            // The message is deleted only after its last queued action succeeds. If that action
            // fails, the commit is skipped and the message is dropped from the buffer below.
            if (_currentMessageActionStates.isEmpty()) {

                // commit the processed message
                commit();

                _messageBuffer.remove();
            }

        } catch (Exception e) {
            _t.error(my_name, "Caught an error");
            _t.error(my_name, "Error Message: " + e.getMessage());
            _t.error(my_name, e.toString());
            _t.error(my_name, e);
            // A failed last action drops the message from the buffer uncommitted, so it stays in
            // the queue and comes back after its visibility timeout instead of being rebuilt here.
            if (_currentMessageActionStates.isEmpty()) {
                _messageBuffer.remove();
            }
        }
        return this;
    }

    /*
     * Closes connections, deletes buffers and models
     */
    @Override
    public void close() throws Exception {
        String my_name = "close";

        if (_sqsdp != null) {
            _sqsdp.close();
        }

        _currentMessageActionStates = null;
        _messageBuffer = null;

        _t.info(my_name, "Channel Closed!");

    }

    /*
     * Connection Info Parser
     */
    @Override
    protected void parseConnectionInfo() throws Exception {

        String my_name = "parseConnectionInfo";
        // Parse Connection Information
        JsonNode connectionInfo = _channelJson.getConnectionInfo();
        Snippets.ThrowIfMissingNode(connectionInfo, "Could not fine REQUIRED element 'connectionInfo'");

        // Extract Region
        JsonNode rg = connectionInfo.path("region");
        // An absent or non-text region falls back to the system default.
        if (rg.isMissingNode() || !rg.isTextual()) {

            _t.warn(my_name, "Region is not specified in the channel json !!");
            _t.warn(my_name, "Trying to read system deafult value for region....");

            _region = AppConfig.getString("common.channels.aws.region");
            _t.debug(my_name, "SYSTEM DEFAULT ==> REGION :" + _region);
        } else {
            _region = rg.asText();
        }

        // Extract Access Key
        JsonNode a = connectionInfo.path("accessKey.xkcd");
        Snippets.ThrowIfMissingNode(a, "Required element 'accessKey.xkcd' is missing!");
        Snippets.ThrowIfNotTextualValueNode(a, "accessKey.xkcdis not a textual value!");
        // Both credentials are stored encrypted in the channel JSON and decrypted with the app's
        // crypto properties.
        _accessKey = CryptoUtilities.decrypt(a.asText(), CryptoUtilities.getCryptoProperties());

        // Extract Secret Key
        JsonNode s = connectionInfo.path("secretKey.xkcd");
        Snippets.ThrowIfMissingNode(s, "Required element 'secretKey.xkcd' is missing!");
        Snippets.ThrowIfNotTextualValueNode(s, "secretKey.xkcdis not a textual value!");
        _secretkey = CryptoUtilities.decrypt(s.asText(), CryptoUtilities.getCryptoProperties());

        // Extract Queue Name
        JsonNode q = connectionInfo.path("queueName");
        Snippets.ThrowIfMissingNode(q, "Required element 'queueName' is missing!");
        Snippets.ThrowIfNotTextualValueNode(q, "queueNameis not a textual value!");
        _queueName = q.asText();

        // Extract Visibility Timeout
        JsonNode v = connectionInfo.path("messageVisibilityTimeOutInSec");
        Snippets.ThrowIfMissingNode(v, "Required element 'messageVisibilityTimeOutInSec' is missing!");
        Snippets.ThrowIfNotNumericValueNode(v, "messageVisibilityTimeOutInSecis not a numeric value!");
        _msgVisibilityTimeout = v.asInt();

        // Extract Message Type
        JsonNode mt = connectionInfo.path("messageType");
        Snippets.ThrowIfMissingNode(mt, "Required element 'messageType' is missing!");
        Snippets.ThrowIfNotTextualValueNode(mt, "messageTypeis not a textual value!");
        _messageType = mt.asText();

        // Compared in lower case, so "S3" is accepted. Matching elsewhere uses equalsIgnoreCase on
        // the original text.
        if (!SupportedMessageType.contains(_messageType.toLowerCase())) {
            throw new IllegalArgumentException("Invalid message type!");
        }

    }
}
