/*
 * Logs acknowledgement JSON as business events through the tracer. Each ack goes through newAck,
 * setAckJson and submit; submit parses the action, status and channel instance id from the JSON
 * and logs it as an error when the status is "error" in any case, otherwise as info.
 */
package tenx.common.channels;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.BcData;
import tenx.common.utils.logs.Tracer;

public class NAckCollector
{
	private Tracer _t ;
	private  String _appName ;
	private final String _className = "NAckCollector";
	private String _ackJson ;
	private JsonNode _rootNode ;
	private String _action;
	private String _status ;
	private String _channelInstanceId ;
	private boolean _newAck = false ; 
	private boolean _submitted = false;
	private String _com ;
	
	public NAckCollector (String appName, String component) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(component, "component cannot be null or empty!");
		
		_appName = appName ;
		_com = component ;
		_t = new Tracer(_appName, _className);
	}
	
	public NAckCollector newAck()
	{
		_ackJson = null ;
		_submitted =false ;
		_newAck = true ;
		return this ;
	}
	
	public NAckCollector setAckJson(String ackJson) throws Exception
	{
		if(!_newAck)
			throw new IllegalStateException("Please call newAck() to start over!");
		_ackJson = ackJson ;
		
		return this ;
	}
	
	public void submit() throws Exception
	{
		final String my_name = "submit" ;
		
		try
		{
			// submit throws unless newAck was called first.
			if(!_newAck || _submitted)
				throw new IllegalStateException("Please call newAck() to strat over!");
			
			// An ack JSON that is null or empty is refused before any parsing.
			Snippets.ThrowIfNullOrEmptyString(_ackJson, "ackJson cannot be null or empty! "
					+ "Please set ackjson.");
			parseJson();
			BcData d = new BcData(_ackJson, _appName) ;			
			// Only a status of "error" in any case goes to bcError; "-not-found-" and all other
			// values are logged as info.
			if(_status.toLowerCase().equals("error"))
			{
				_t.bcError(_channelInstanceId, _com, _action, d);
			}
			else
			{
				_t.bcInfo(_channelInstanceId, _com, _action, d);
			}
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e ;
		}	
	}
	
	private void parseJson() throws Exception
	{
		final String my_name = "parseJson" ;
		
		try
		{
			ObjectMapper mapper = new ObjectMapper() ;
			_rootNode = mapper.readTree(_ackJson);
			
			// A missing or non-text action or status becomes "-not-found-", so the log call always
			// has a value.
			JsonNode a = _rootNode.path("action");
			if(a.isTextual() && !a.isNull())
				_action= a.asText();
			else
				_action = "-not-found-"; 
			
			JsonNode s = _rootNode.path("status");
			if(s.isTextual() && !s.isNull())
				_status= s.asText();	
			else
				_status = "-not-found-";
			
			// A missing instance id is passed on as null rather than a placeholder.
			JsonNode cis = _rootNode.path("channel-instance-id");
			if(cis.isTextual() && !cis.isNull())
				_channelInstanceId= cis.asText();
			else
				_channelInstanceId = null ;
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e ;
		}
	}
}
