/*
 * Builds acknowledgement JSON documents for the actions run on one or more trigger files and hands
 * each finished one to an NAckCollector for logging. Each ack starts with newAction, which writes
 * the trigger parent path, trigger file names, action class and channel instance id; setKV adds
 * any further string fields; markAsComplete appends a timestamp, closes the object and submits it.
 * The collector reads a status field that only setKV can supply, so an action that never sets it
 * is logged with a not-found status.
 */
package tenx.common.channels;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tenx.common.utils.Snippets;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.file.FileUtilities;

/**
 * This will handle all N number of trigger file paths passed from Consumer Channel to
 * each action method associated with that channel.
 */
public class NAck
{
	private String _appName  ;
	private String _triggerFileName;
	private String _triggerParentPath ;
	private String _actionClassName ;
	/**
	 * The generator writes into _outputStream; both are replaced on each newAction.
	 */
	private JsonGenerator _generator ; 
	private ByteArrayOutputStream _outputStream ;
	/**
	 * _newActionCalled gates setKV and markAsComplete; _markAsCompleteCalled gates tryGetAckJson.
	 */
	private boolean _newActionCalled = false ;
	private boolean _markAsCompleteCalled = false ;
	private String _json = "";
	private NAckCollector _ac ;
	private String _component ;
	private String _channelInstnaceId ;
	
	public NAck(String triggerFilePath,String channelInstaceId, String actionClassName, String component,  String appName) throws Exception
	{
		Snippets.ThrowIfNotValidFilePath(triggerFilePath);
		Snippets.ThrowIfNullOrEmptyString(channelInstaceId, "channelInstaceId should not be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(actionClassName, "actionClassName should not be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(component, "component cannot be null or empty!");
		
		_triggerFileName = FileUtilities.getFilename(triggerFilePath) ;
		_triggerParentPath = FileUtilities.getParent(triggerFilePath);
		_actionClassName = actionClassName ;
		_appName = appName ;
		_channelInstnaceId = channelInstaceId ;
		_component = component ;
		
		initialize();
	}
	
	public NAck(List<String> triggerFilePaths, String channelInstaceId, String actionClassName, String component,  String appName) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyCollection(triggerFilePaths, "triggerFilePaths is not a valid list!");
		Snippets.ThrowIfNullOrEmptyString(channelInstaceId, "channelInstaceId should not be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(actionClassName, "actionClassName should not be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(component, "component cannot be null or empty!");
		
		// The full paths as given are joined with commas, e.g. "/in/a.trg,/in/b.trg", while the
		// parent path comes from the first entry only.
		_triggerFileName = StringUtils.join(triggerFilePaths, ',');
		_triggerParentPath = FileUtilities.getParent(triggerFilePaths.get(0));
		_actionClassName = actionClassName ;
		_appName = appName ;
		_channelInstnaceId = channelInstaceId ;
		_component = component ;
		
		// Each path is checked after the fields are set; any invalid one fails the constructor
		// before the collector is created.
		for(String triggerFilePath : triggerFilePaths)
			Snippets.ThrowIfNotValidFilePath(triggerFilePath);
		
		initialize();
	}
	
	private void initialize() throws Exception
	{
		_ac = new NAckCollector(_appName, _component) ;
	}
	
	/**
	 * Discards any open generator and buffered text, so calling it mid-ack drops the unfinished
	 * object.
	 */
	public NAck newAction() throws IOException
	{
		if(_generator !=  null)
		{
			_generator.close();
			_generator =  null ;
		}
			
		if(_outputStream != null)
		{
			_outputStream.reset();
			_outputStream = null ;
		}
		
		JsonFactory factory = new JsonFactory() ;
		_outputStream = new ByteArrayOutputStream();
		_generator = factory.createGenerator(_outputStream);
		_generator.setPrettyPrinter(new DefaultPrettyPrinter());
		_generator.writeStartObject() ;
		_generator.writeStringField("trigger-parent-path",_triggerParentPath);
		_generator.writeStringField("trigger-file-name",_triggerFileName);
		_generator.writeStringField("action", _actionClassName);
		_generator.writeStringField("channel-instance-id", _channelInstnaceId);
		_newActionCalled = true ;
		return this ;
	}
	
	public NAck setKV(String k, String v) throws IOException
	{
		if(!_newActionCalled)
			throw new IllegalStateException("Please call newAction() before you call this method!");
		Snippets.ThrowIfNullOrEmptyString(k, "key cannot be null or empty!");
		Snippets.ThrowIfNull(v, "value cannot be null!");
		
		// Fields appear in call order after the four header fields; a key repeated here is written
		// twice.
		_generator.writeStringField(k, v);
		return this ;
	}
	
	public void markAsComplete() throws Exception
	{
		if(!_newActionCalled)
			throw new IllegalStateException("Please call newAction() before you call this method!");
		
		// The timestamp is the last field, written just before the object is closed.
		String now = DateTimeUtilities.GetNowAsString("yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ");
		_generator.writeStringField("action-timestamp", now);
		
		_generator.writeEndObject() ;
		_generator.close();
		_json = _outputStream.toString();
		_outputStream.reset();
		// Submitted before the flag is set, so if submitting throws, tryGetAckJson still returns
		// null for this ack.
		acknowledge();
		_markAsCompleteCalled = true ;
	}
	
	/**
	 * After one completion this keeps returning the last completed JSON, even while a later action
	 * is in progress.
	 */
	public String tryGetAckJson() 
	{
		if(_markAsCompleteCalled)
			return _json ;
		else
			return null ;
	}
	
	private void acknowledge() throws Exception
	{
		_ac.newAck().setAckJson(_json).submit();
	}
}
