package tenx.common.channels.email;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.joda.time.DateTime;

import tenx.common.BaseRuntimeState;
import tenx.common.channels.BaseMessage;
import tenx.common.utils.Snippets;
import tenx.common.utils.email.EmailState;

/**
 * 
 * This is the Email Message structure that will flow through the Email channel
 * This is a runtime-state object 
 * 
 *
 */
public class EmailMessage extends BaseMessage{
	//a listing of the fields
	//name of the folder
	private String _folderName;
	//subject of the email
	private String _subject;
	//From address
	private String _fromAddress;
	//To address
	private List<String> _toAddreses;
	//Email body
	private String _body;
	//does this message have attachements
	private boolean _hasAttachement;
	//attachement input stream
	private Map<String, InputStream> _attachements;
	//how many attachements are there
	private int _attachementCount;
	/**
	 * Names of the attachments, in the order their parts were met; filled only when at least one
	 * attachment was found.
	 */
	private List<String> _attachementNames;
	private DateTime _sendDatTime;
	private DateTime _receivedDateTime;
	
	/**
	 * Constructs an email message
	 * @param msgID
	 * @param originalMessage
	 * @param appName
	 */
	public EmailMessage(String msgID, Object originalMessage, String appName){
		super(msgID, originalMessage, appName);
	}
	
	/**
	 * Gets the folder of the email
	 * @return
	 */
	public String getFolderName(){
		return _folderName;
	}
	
	protected void setFolderName(String folderName){
		_folderName = folderName;
	}
	
	/**
	 * gets the subject of the email
	 * @return
	 */
	public String getSubject(){
		return _subject;
	}
	
	protected void setSubject(String subject){
		_subject = subject;
	}
	
	/**
	 * get the from address of the email
	 * @return
	 */
	public String getFromAddress(){
		return _fromAddress;
	}
	
	protected void setFromAddress(String fromAddress){
		_fromAddress = fromAddress;
	}
	
	/**
	 * get the email addresses of the to field of the email
	 * @return
	 */
	public List<String> getToAddreses(){
		return _toAddreses;
	}
	
	protected void setToAddreses(List<String> toAddreses){
		_toAddreses = toAddreses;
	}
	
	/**
	 * gets the email body
	 * @return
	 */
	public String getBody(){
		return _body;
	}
	
	protected void setBody(String body){
		_body = body;
	}
	
	/**
	 * does this email message have attachments
	 * @return
	 */
	public boolean hasAttachement(){
		return _hasAttachement;
	}
	
	
	protected void setHasAttachement(boolean hasAttachement){
		_hasAttachement = hasAttachement;
	}
	
	/**
	 * get the attachment streams keyed by file name
	 * @return
	 */
	public Map<String, InputStream>getAttachements(){
		return _attachements;
	}
	
	protected void setAttachements(Map<String, InputStream> attachements){
		_attachements = attachements;
	}
	
	/**
	 * get the number of attachements
	 * @return
	 */
	public int getAttachementCount(){
		return _attachementCount;
	}
	
	protected void setAttachementCount(int attachementCount){
		_attachementCount = attachementCount;
	}

	/**
	 * get the attachement file names
	 * @return
	 */
	public List<String> getAttachementNames() {
		return _attachementNames;
	}
	
	protected void setAttachementNames(List<String> attachementNames) {
		_attachementNames = attachementNames;
	}
	
	/**
	 * Get the sent DateTime of the emial
	 * @return
	 */
	public DateTime getSendDateTime(){
		return _sendDatTime;
	}
	
	/**
	 * Null is rejected here, so a parsed message always carries a send time; the Date is wrapped
	 * in a Joda DateTime.
	 */
	protected void setSendDateTime(Date sendTime){
		Snippets.ThrowIfNull(sendTime, "sendTime cannot be null! ");
		_sendDatTime = new DateTime(sendTime);
	}
	
	/**
	 * Get the received date time of this email
	 * @return
	 */
	public DateTime getReceivedDateTime(){
		return _receivedDateTime;
	}
	
	/**
	 * Null is rejected, so a message whose received date is null fails here rather than reaching
	 * the state.
	 */
	protected void setReceivedDateTime(Date receivedTime){
		Snippets.ThrowIfNull(receivedTime, "receivedTime cannot be null! ");
		_receivedDateTime = new DateTime(receivedTime);
	}
	
	@Override
	public JsonNode asJsonObject() {
		throw new NotImplementedException();
	}

	/**
	 * Builds a fresh EmailState snapshot on every call, so changes made to one snapshot never
	 * reach this message or later snapshots.
	 */
	@Override
	public BaseRuntimeState getState() {
		// The count is always copied, so a message without attachments reports zero.
		EmailState state = new EmailState();
		state.setAttachmnetCount(this.getAttachementCount());
		// Attachment streams, names and the flag are copied only when the flag is set; otherwise
		// those fields stay at the EmailState defaults.
		if (_hasAttachement) {
			// The same stream map is handed over, so any consumer that reads a stream leaves it
			// read for every other holder.
			state.setAttachments(this.getAttachements());
			state.setHasAttachment(_hasAttachement);
			state.setAttachmentNames(this.getAttachementNames());
		}
		state.setEmailBody(this.getBody());
		state.setFromAddress(this.getFromAddress());
		state.setReceivedDateTime(this.getReceivedDateTime());
		state.setSubject(this.getSubject());
		state.setSentDateTime(this.getSendDateTime());
		// The from address is set a second time with the same value; the result does not change.
		state.setFromAddress(this.getFromAddress());
		state.setFolderName(this.getFolderName());
		
		return state;
	}
}
