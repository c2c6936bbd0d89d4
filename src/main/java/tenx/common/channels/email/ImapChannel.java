package tenx.common.channels.email;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;

import tenx.common.BaseRuntimeState;
import tenx.common.channels.ActionState;
import tenx.common.channels.BaseChannel;
import tenx.common.channels.ChannelActionProcessor;
import tenx.common.channels.IAction;
import tenx.common.channels.IChannel;
import tenx.common.channels.json.ChannelJson;
import tenx.common.expressions.Expression;
import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.ImapDataTap;
import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.string.StringRealizer;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.email.EmailState;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.OffsetGate;

/**
 * Reads new IMAP messages after the last committed UID, turns each into action states by matching
 * the instructions, and commits the UID once all of its actions have run.
 */
public class ImapChannel extends BaseChannel{
	/*
	 * imap data tap
	 */
	private ImapDataTap _mailBox;
	//list of messages
	private Message[] _messages;
	
	//user name of the mail server
	private String _userName;
	//password 
	private String _password;
	//host
	private String _host;
	//default port
	private int _port = 0;
	//folder name
	private String _folderName = "INBOX";
	
	//Offset gate
	private OffsetGate _offsetGate;
	//condition expression
	private Expression _exp;
	//Email messages buffer
	private Queue<EmailMessage> _messageBuffer = null;
	
	//Buffer to hold the action states that can be generated from the current message
	private Queue<ActionState> _currentMessageActionStates = null;
	
	//current email message
	private EmailMessage _currentMessage = null;
	
	private List<JsonNode> _instructions = null;
	
	private static final String NPREP_CHANNEL_IMAP_OFFSET_ROOT = "/tenx/channels/offset-manager/imap";
	
	//zk offset root
	private String _zkOffsetRoot;
	
	/**
	 * This initializer runs before the constructor body, so the tracer gets whatever _appName and
	 * _taskId hold at that point.
	 */
	private Tracer _t = new  Tracer(_appName, "IMAPChannel", _taskId);
	
	/**
	 * Contructs an Imap channel instance
	 * @param channelJson
	 * @param actionsMap
	 * @param appName
	 */
	public ImapChannel(ChannelJson channelJson, HashMap<String, Class<? extends IAction>> actionsMap, String appName)
			throws Exception {
		super(channelJson, actionsMap,  appName);
		initialize();
	}
	
	private void initialize() throws Exception {
		String my_name = "initialize";
		//making the mailbox tap 
		_mailBox = new ImapDataTap(_appName);
		//initialize the buffers
		_messageBuffer = new LinkedList<>();
		_currentMessageActionStates = new LinkedList<>();
		
		_instructions = _channelJson.getInstructions();
		// Instructions are required; each one is read in getNextMessageActionContexts as
		// condition, action and stopAfterThis.
		Snippets.ThrowIfNull(_instructions, "Could not find Instructions!");
		
		//populate all the connection properties 
		parseConnectionInfo();
		
		//create the offset root
		_zkOffsetRoot = NPREP_CHANNEL_IMAP_OFFSET_ROOT + "/" + _channelJson.getJobId();
		
		//make the offset gate object
		_offsetGate = new OffsetGate(_zkOffsetRoot, _appName);
		_t.info(my_name, "Created the OffsetGate for the zk Node: " + _zkOffsetRoot);
		
		
		_t.info(my_name, "Initialization is DONE!");
	}
	
	@Override
	public IChannel connect() throws Exception {
		String my_name = "connect";
		//create a new connection
		_mailBox.newConnection().setUserName(_userName)
		.setPassword(_password)
		.setHost(_host)
		.setPort(_port)
		.setFolder(_folderName);
		
		// Up to four attempts in total; waits grow 3s, 6s, 9s between them, and the fourth failure
		// is rethrown.
		int noOfTries = 0;
		// Loops only while disconnected, so calling connect on a live channel makes no new
		// attempt.
		while (!_connected) {
			noOfTries++;
			try{
				_mailBox.connect();
				_connected = true;
			}catch(MessagingException e) {
				if(noOfTries > 3){
					throw e;
				}
				_t.debug(my_name, "Retrying... re-try # : " + noOfTries);
				Thread.sleep(noOfTries * 3 * 1000);
			}
		}
			
		return this;
	}
	
	/**
	 * Poll the IMAP mail box to find any new messages that arrived in the mail box
	 * @throws Exception
	 */
	@Override
	protected void poll() throws Exception {
		String my_name = "poll";
		
		long lastOffset = _offsetGate.read();
		
		_t.debug(my_name, "LAST COMMITTED MESSAGE ID : " + lastOffset);

		//messageID at which we need to start reading 
		long msgIdStart = lastOffset;
		//no end messageID
		long msgIdEnd = -1;
		
		// A read of -1 is lifted to 0, then the increment below gives a start of 1; otherwise
		// reading starts at lastOffset + 1.
		if(msgIdStart == -1){
			msgIdStart += 1L;
		}
		msgIdStart ++;
		//get New messages since last offset
		_messages = _mailBox.getMessages(msgIdStart, msgIdEnd);
		_t.debug(my_name, "NUMBER OF MESSAGES RECEIVED : " + _messages.length);
		
		// A single returned message equal to the last committed UID means nothing is new; the
		// range fetch can hand back the last existing message when no higher UID exists.
		if (_messages.length == 1) {
			long msgUID = _mailBox.getMessageUID(_messages[0]);
			if (msgUID == lastOffset) {
				_t.debug(my_name, "No new messages. Received message UID is equivalent to last committed message UID!");
				return;
			}
		}
		
		//make the email msg parser
		EmailParser msgParser = new EmailParser(_appName);
		
		for (int i = 0; i < _messages.length; i++) {
			
			//buffer at most three messages per poll
			if (i > 2) {
				return;
			}
			
			long msgUID = _mailBox.getMessageUID(_messages[i]);
			
			_t.info(my_name, "Creating EmailMessage for message UID : " + msgUID);
			// The UID is used as the message ID, which commit later parses as a long offset.
			EmailMessage eMsg = msgParser.newMessage().setMessage(String.valueOf(msgUID), _messages[i]).parse().getResult();
			
			_messageBuffer.add(eMsg);
		}
	}
	
	/**
	 * Builds action states for the head of the buffer; messages that match no instruction are
	 * committed, dropped, and the next one is tried recursively.
	 */
	private void getNextMessageActionContexts() throws Exception {
		//is the message buffer empty ?? 
		if (_messageBuffer.isEmpty()) {
			return;
		}
		
		//we have something in the messageBuffer
		//Peek it an an email message
		_currentMessage = _messageBuffer.peek();
		
		/*
		 * <1> Go through the instruction set one by one
		 */
		for (JsonNode ins : _instructions) {
			//now this is one instruction
			JsonNode con = ins.path("condition");
			Snippets.ThrowIfNotTextualValueNode(con, "REQUIRED ELEMENT condition was not found OR a textual value!");
			
			String condition = con.asText();
			
			JsonNode actionInfo = ins.path("action");
			Snippets.ThrowIfMissingNode(actionInfo, "REQUIRED ELEMENT action was missing!");
			// A missing stopAfterThis reads as false, so matching continues to later instructions.
			boolean stopAfterThis = ins.path("stopAfterThis").asBoolean();
			//now we have the actionInfo
			
			/*
			 * <2> realize the condition
			 */
			StringRealizer sr = new StringRealizer(_appName);
			
			sr.newString().setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
				.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
				.setUnrealizedString(condition)
				.realize();
			
			condition = sr.getRealizedString();
			
			/*
			 * 
			 * <3> Set up expression
			 */
			EmailState es = (EmailState)_currentMessage.getState();
			es.lock();
			HashMap<String, BaseRuntimeState> states = new HashMap<>();
			
			states.put("email-state", es);
			
			_exp = new Expression(states, XpnCommonMaps.COMMON_DEFAULT_XFN_MAP, 
					XpnCommonMaps.COMMON_DEFAULT_XOP_MAP, _appName);
			//evaluate the condition for true or false 
			boolean conditionSatisfied = (Boolean) _exp.evaluate(condition).getValue();
			
			//condition did not satisfy -- continue searching
			if (!conditionSatisfied) {
				continue;
			}
			
			/*
			 * we have an action that needs to take place
			 */
			String actionType = actionInfo.get("type").asText();
			ActionState as = new ActionState(_channelJson, _appName);
			as.putState("actionType", actionType)
					.putState("actionInfo", actionInfo)
						.putState("triggerMessage", _currentMessage);
			
			_currentMessageActionStates.add(as);
			
			// Actions already queued for earlier matching instructions are kept; only later
			// instructions are skipped.
			if (stopAfterThis) {
				break;
			}
		}
		
		//No action can be taken from this email 
		if (_currentMessageActionStates.isEmpty()) {
			//this message is over
			_messageBuffer.remove();
			//commit the changes so that we always move ahead in the message
			//buffer even if the weird email which has no actions to be taken was at the top
			commit();
			_currentMessage = null;
			// Recursion depth grows with the number of consecutive messages that have no matching
			// action.
			getNextMessageActionContexts();
		}
	}
	
	@Override
	public boolean next() throws Exception {
		String my_name = "next";
		super.throwIfNotConnected();
		/*
		 * <1> Are there any email messages which resulted in action states which
		 * haven't been sent out
		 * yet ??
		 */
		if(_currentMessageActionStates.isEmpty()){
			//has the _messageBuffer been empty
			if(_messageBuffer.isEmpty() && !_offsetGate.isGated()){
				//lock the offset gate before reading new messages
				_offsetGate.lock();
				_t.info(my_name, "Got lock on : " + _zkOffsetRoot);
				//means we are out of emails to process !
				poll();
				// A poll with nothing new releases the gate, so a later next() polls again.
				if (_messageBuffer.isEmpty())
					_offsetGate.unlock();
			}
			//try pick up any more email messages from the _messageBuffer and create
			//action states accordingly
			getNextMessageActionContexts();
		}
		
		if (!_currentMessageActionStates.isEmpty()){
			_currentActionState = _currentMessageActionStates.peek();
			//currentMessageActionStates is a fifo queue
			_currentMessageActionStates.remove();
			return true;
		}
		
		//no action is available
		return false;
	}
	
	@Override
	public IChannel process() throws Exception {
		String my_name = "process";
		super.throwIfNotConnected();
		if (_currentActionState == null) {
			throw new IllegalStateException("Cannot process 'null' email action! "
					+ "Please call next() to check if any new message action is availabel before calling "
					+ "process().");
		}
		
		try{
			try{
				//add the channel id to the action state
				_currentActionState.putState("channel-instance-id", _channelJson.getInstanceId());
				//getting the current action 
				IAction action =  IMapActionFactory.getAction(_currentActionState, _actionsMap, _appName);
				ChannelActionProcessor actionProcessor = new ChannelActionProcessor(action, _appName);
				actionProcessor.run();
				//get errors if any
				Exception exp = actionProcessor.tryGetException();
				if(exp != null){
					throw exp;
				}
				_currentActionState = null;
				// The message is committed and removed only after its last queued action succeeds,
				// so a failure leaves the offset uncommitted and the message is read again.
				if (_currentMessageActionStates.isEmpty()) {
					//all actions has been taken place, we can commit the message and 
					//pop it from the message buffer
					_messageBuffer.remove();
					commit();
				} 
			}catch(Exception e){
				// A closed folder drops all buffered work, releases the gate and reconnects; those
				// messages come back on the next poll because their UIDs were not committed.
				if(e instanceof FolderClosedException){
					_currentActionState = null;
					_currentMessageActionStates.clear();
					_messageBuffer.clear();
					if (_offsetGate.isGated())
						_offsetGate.unlock();
					//re-connect
					_mailBox.close();
					_connected = false;
					connect();
				}else{
					_t.error(my_name, "Caught an error");
					_t.error(my_name, "Error Message: " + e.getMessage());
					_t.error(my_name, e.toString());
					_t.error(my_name, e);
					throw e;					
				}
			}
		}catch(Throwable e){
			throw e;
		}
		return this;
	}
	
	/**
	 * Writes the current message's UID as the offset and releases the gate once the buffer is
	 * drained; does nothing unless this instance holds the gate.
	 */
	private void commit() throws Exception {
		String my_name = "commit";
		try {
			//write to the zk
			if (_offsetGate != null && _offsetGate.isGated()) {
				if (_currentMessage != null) {
					long offset = Long.parseLong(_currentMessage.getID());
					_offsetGate.write(offset);
					_t.debug(my_name, "COMMITTED ==> offset # " + offset);
				}
				
				// The gate is released once the poll's buffer is drained, so the next poll can take it.
				if (_messageBuffer.isEmpty())
					_offsetGate.unlock();
			}
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}
	
	@Override
	public void close() throws Exception {
		String my_name = "close";
		//close the mail client
		if(_mailBox != null){
			_mailBox.close();
		}
		//close the zk
		if (_offsetGate != null) {
			// A lock still held at close is released before the gate is disposed.
			if(_offsetGate.isGated()){
				_offsetGate.unlock();
			}
			_offsetGate.dispose();
			_offsetGate = null;
		}
		
		_messageBuffer = null;
		_currentActionState = null;
		_t.info(my_name, "Channel Closed!");
	}
	
	@Override
	protected void parseConnectionInfo() throws Exception {
		//populate all the connection properties 
		JsonNode connectionInfo = _channelJson.getConnectionInfo();
		Snippets.ThrowIfMissingNode(connectionInfo, "Could not find REQUIRED element 'connectionInfo'");
		JsonNode un = connectionInfo.path("user");
		Snippets.ThrowIfMissingNode(un, "Required element 'user' is missing!");
		Snippets.ThrowIfNotTextualValueNode(un, "useris not a textual value!");
		_userName = un.asText();
		//password
		JsonNode pw = connectionInfo.path("password.xkcd");
		Snippets.ThrowIfMissingNode(pw, "Required element 'password.xkcd' is missing!");
		Snippets.ThrowIfNotTextualValueNode(pw, "password.xkcdis not a textual value!");
		// The stored password is decrypted with the shared crypto properties before use.
		_password = CryptoUtilities.decrypt(pw.asText(), CryptoUtilities.getCryptoProperties());
		//host
		JsonNode h = connectionInfo.path("host");
		Snippets.ThrowIfMissingNode(h, "Required element 'host' is missing!");
		Snippets.ThrowIfNotTextualValueNode(h, "hostis not a textual value!");
		_host = h.asText();
		//port
		JsonNode p = connectionInfo.path("port");
		Snippets.ThrowIfMissingNode(p, "Required element 'port' is missing!");
		Snippets.ThrowIfNotNumericValueNode(p, "portis not a textual value!");
		_port = p.asInt();
		//folder name
		JsonNode f = connectionInfo.path("folderName");
		// The folder is optional; a missing or non-text value keeps the default "INBOX".
		if (f.isTextual()) {
			_folderName = f.asText();
		}
	}
}
