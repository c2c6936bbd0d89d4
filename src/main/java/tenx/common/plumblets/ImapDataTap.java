package tenx.common.plumblets;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * Reads messages by UID from one folder of an IMAP mail box, over javax.mail. The folder is
 * opened READ_ONLY and stays open until close(), because the messages it hands out (and their
 * attachment streams) are read lazily from it.
 */
public class ImapDataTap {
	private final String _appName;
	private final Tracer _t;
	private String _userName;
	private String _password;
	private String _host;
	private int _port;
	private String _folderName;
	private Store _store;
	private Folder _folder;

	public ImapDataTap(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName can not be null or empty!");
		_appName = appName;
		_t = new Tracer(_appName, "ImapDataTap");
	}

	/**
	 * Starts a new connection description; set its parts, then call connect().
	 */
	public ImapDataTap newConnection() {
		// Resets every part, so no value from the previous connection is reused.
		_userName = null;
		_password = null;
		_host = null;
		_port = 0;
		_folderName = null;
		return this;
	}

	public ImapDataTap setUserName(String userName) {
		Snippets.ThrowIfNullOrEmptyString(userName, "userName can not be null or empty!");
		_userName = userName;
		return this;
	}

	public ImapDataTap setPassword(String password) {
		Snippets.ThrowIfNull(password, "password can not be null!");
		_password = password;
		return this;
	}

	public ImapDataTap setHost(String host) {
		Snippets.ThrowIfNullOrEmptyString(host, "host can not be null or empty!");
		_host = host;
		return this;
	}

	public ImapDataTap setPort(int port) {
		_port = port;
		return this;
	}

	public ImapDataTap setFolder(String folderName) {
		Snippets.ThrowIfNullOrEmptyString(folderName, "folderName can not be null or empty!");
		_folderName = folderName;
		return this;
	}

	/**
	 * Opens the IMAP store and the folder READ_ONLY.
	 */
	public void connect() throws MessagingException {
		final String my_name = "connect";
		// A fresh session with empty properties; the connection settings come only from the
		// fields.
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect(_host, _port, _userName, _password);
		// Assigned once connect() succeeds, so close() can shut this store even if opening the
		// folder fails below.
		_store = store;
		_folder = _store.getFolder(_folderName);
		// Opened READ_ONLY, so reading messages changes no flags such as \Seen.
		_folder.open(Folder.READ_ONLY);
		_t.info(my_name, "Opened folder " + _folderName + " on " + _host + ":" + _port);
	}

	/**
	 * Messages with UIDs from startUid to endUid; an endUid of -1 means up to the last UID.
	 */
	public Message[] getMessages(long startUid, long endUid) throws MessagingException {
		// For example, (100, -1) gives every message from UID 100 onward. UIDs that no longer
		// exist are simply absent from the array.
		return ((UIDFolder) _folder).getMessagesByUID(startUid, endUid == -1 ? UIDFolder.LASTUID : endUid);
	}

	public long getMessageUID(Message msg) throws MessagingException {
		return ((UIDFolder) _folder).getUID(msg);
	}

	/**
	 * Closes the folder and the store, whichever are open.
	 */
	public void close() throws MessagingException {
		final String my_name = "close";
		if (_folder != null && _folder.isOpen()) {
			// false: deleted messages are not expunged on close.
			_folder.close(false);
		}
		if (_store != null && _store.isConnected()) {
			_store.close();
		}
		// Cleared even when nothing was open, so close() may be called twice.
		_folder = null;
		_store = null;
		_t.info(my_name, "Closed");
	}
}
