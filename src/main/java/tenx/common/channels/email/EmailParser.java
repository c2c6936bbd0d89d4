package tenx.common.channels.email;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import tenx.common.utils.Snippets;

/**
 * 
 * This class is responsible for parsing a javax.mail.Message object and parsing it to an EmailMessage object
 * It is always a precondition that the state of the folder of the mail message is maintained throughout the usage of this parser
 *
 */
public class EmailParser {
	//current app name
	private String _appName;
	//current mime message loaded
	private MimeMessage _message = null;
	//the parsed result
	//current result of parsing
	private EmailMessage _result;
	//has parsing been completed
	private boolean _parsed;
	//has the message been set to parse
	private boolean _msgSet;
	//is a new message loaded up to parse
	private boolean _newMsg;
	//email id
	private String _msgID = null;
	//attachments
	HashMap<String, InputStream> _att = null;
	/**
	 * File names in discovery order; parallel to the keys of the map above, except that a
	 * duplicate file name adds a second entry here.
	 */
	List<String> _attNames = null;
	//email content tyoes
	public static final String EMAIL_CONTENT_TYPE_MULTIPART = "multipart";
	//text
	public static final String EMAIL_CONTENT_TYPE_TEXT_PLAIN = "text/plain";
	//html
	public static final String EMAIL_CONTENT_TYPE_TEXT_HTML = "text/html";
	//application
	public static final String EMAIL_CONTENT_TYPE_APPLICATION = "application";
	
	/**
	 * Constructs an EmailParser object
	 */
	public EmailParser(String appName){
		Snippets.ThrowIfNullOrEmptyString(appName, "appName can not be null or empty!");
		_appName = appName;
	}
	
	/**
	 * Start a new message
	 * @return
	 */
	public EmailParser newMessage(){
		// Resets every flag so setMessage and parse must run again before getResult; the
		// attachment collections are new, so results already returned keep their own.
		_message = null;
		_result = null;
		_msgSet = false;
		_parsed = false;
		_msgID = null;
		_newMsg = true;
		
		_att = new HashMap<String, InputStream>();
		_attNames = new ArrayList<>();
		
		return this;
	}
	
	/**
	 * Set the email message
	 * @param msg
	 */
	public EmailParser setMessage(Message msg){
		// setMessage is accepted only once newMessage has been called on this parser.
		if(!_newMsg){
			throw new IllegalStateException("This method can be called only after newMessage()");
		}
		Snippets.ThrowIfNull(msg, "'msg' can not be null!");
		// The cast means only MIME messages are accepted; any other Message type fails with
		// ClassCastException.
		_message = (MimeMessage) msg;
		_msgSet = true;
		
		return this;
	}
	
	/**
	 * set the email message
	 * @param msgUID
	 * @param msg
	 * @return
	 */
	public EmailParser setMessage(String msgUID, Message msg){
		if(!_newMsg){
			throw new IllegalStateException("This method can be called only after newMessage()");
		}
		Snippets.ThrowIfNull(msg, "'msg' can not be null!");
		Snippets.ThrowIfNullOrEmptyString(msgUID,  "'msgID' can not be null or empty!");
		_message = (MimeMessage) msg;
		_msgID = msgUID;
		_msgSet = true;
		
		return this;
	}
	
	/**
	 * Parse the loaded up message
	 * @return
	 */
	public EmailParser parse() throws Exception {
		if(!_msgSet){
			throw new IllegalStateException("This method can be called only after setMessage()");
		}
		
		// An explicit UID takes precedence over the Message-ID header, so the channel's numeric
		// offsets become the message ID.
		if (_msgID != null) {
			_result = new EmailMessage(_msgID, _message, _appName);
		}else {
			// With no header, String.valueOf turns a null Message-ID into the text "null".
			_result = new EmailMessage(String.valueOf(_message.getMessageID()), _message, _appName);
		}
		_result.setSubject(_message.getSubject());
		_result.setFolderName(_message.getFolder().getName());
		
		Address[] f = _message.getFrom();
		// Only the first From address is kept; a null From array gives a null address.
		String fa = (f == null) ? null : ((InternetAddress) f[0]).getAddress();
        _result.setFromAddress(fa);
        //to addresses
        List<String> t = new ArrayList<String>();
        if (_message.getRecipients(Message.RecipientType.TO) != null) {
        	Arrays.stream(_message.getRecipients(Message.RecipientType.TO))
        			.forEach(x -> t.add((((InternetAddress) x).getAddress())));
        }
        _result.setToAddreses(t);
        
        // Starts with no attachments; the flag and count are raised below only if a part was
        // collected.
        _result.setAttachementCount(0);
        _result.setHasAttachement(false);
		
		//Get the content details
		String contentType = _message.getContentType();
		// Matched by substring, so "multipart/alternative" and "multipart/mixed" both take this
		// branch.
		if (contentType.toLowerCase().contains(EMAIL_CONTENT_TYPE_MULTIPART)) {
			Multipart mp = (Multipart) _message.getContent();
			handleMultiPartMessage(mp);
		}else if (contentType.toLowerCase().contains(EMAIL_CONTENT_TYPE_TEXT_PLAIN)) {
			Object content = _message.getContent();
			if(content != null){
				_result.setBody(content.toString());
			}
		}else if (contentType.toLowerCase().contains(EMAIL_CONTENT_TYPE_TEXT_HTML)) {
			Object content = _message.getContent();
			if(content != null){
				_result.setBody(content.toString());
			}
		}
		
		// The collected map and name list are shared with the result, not copied.
		if (_att.size() > 0) {
			_result.setHasAttachement(true);
			_result.setAttachementCount(_att.size());
			_result.setAttachements(_att);
			_result.setAttachementNames(_attNames);
		}
		
		// A source that gives no received date, such as a POP3 folder, leaves it unset.
		if (_message.getReceivedDate() != null)
			_result.setReceivedDateTime(_message.getReceivedDate());
		_result.setSendDateTime(_message.getSentDate());
		
		_parsed = true;
		return this;
	}
	
	/**
	 * Walks parts in order and recurses into nested multiparts; a later text part overwrites the
	 * body, so with both plain and HTML parts the last one wins.
	 */
	private void handleMultiPartMessage(Multipart mp) throws Exception {
		for (int i = 0; i < mp.getCount(); i++) {
			MimeBodyPart part = (MimeBodyPart) mp.getBodyPart(i);
			String partContentType = part.getContentType();
			if (partContentType.toLowerCase().contains(EMAIL_CONTENT_TYPE_TEXT_PLAIN)) {
				Object content = part.getContent();
				if(content != null){
					_result.setBody(content.toString());
				}
			}else if (partContentType.toLowerCase().contains(EMAIL_CONTENT_TYPE_TEXT_HTML)) {
				Object content = part.getContent();
				if(content != null){
					_result.setBody(content.toString());
				}
			}else if (partContentType.toLowerCase().contains(EMAIL_CONTENT_TYPE_APPLICATION)) {
				String fileName = part.getFileName();
				if (fileName != null) {
					_att.put(part.getFileName(), part.getInputStream());
					_attNames.add(part.getFileName());
				}
			} else if (partContentType.toLowerCase().contains(EMAIL_CONTENT_TYPE_MULTIPART)) {
				Multipart mpInner = (Multipart) part.getContent();
				handleMultiPartMessage(mpInner);
			}
		}
	}
	
	/**
	 * Get the resultant tx message object
	 * @return
	 */
	public EmailMessage getResult() throws Exception {
		if(!_parsed){
			throw new IllegalStateException("This method can be called only after parse()");
		}
		return _result;
	}
}
