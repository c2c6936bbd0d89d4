/*
 * Runs one channel job parsed from JSON. It first asks the idempotency check whether this instance
 * may run and records it if so, then repeats passes of connect, next/process until exhausted, and
 * close. A non-persistent job does one pass; a persistent one repeats, spacing pass starts by the
 * minimum poll cycle, until stop() sets the flag.
 */
package tenx.common.channels;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import tenx.common.channels.json.ChannelJson;
import tenx.common.job.IStoppableJob;
import tenx.common.utils.Snippets;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;

public class ChennelExecutor implements IStoppableJob
{
	private static final String className = "ChennelExecutor" ;

	private String _json ;
	protected ChannelJson _job  ;
	protected final String _appName  ;
	private Tracer _t ;
	/**
	 * Read at the top of each pass, so stop() lets the current pass and any sleep finish before
	 * the loop ends.
	 */
	private volatile boolean _stop = false ;
	private DateTime _startTime  = null ;
	private DateTime _endTime  = null ;
	
	private ChannelIdepotentCheck _idpChk ;
	
	public ChennelExecutor(String json, String appName) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty !");
		_json = json ;
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_appName = appName ;

		_job = new ChannelJson(_json, _appName);	
		
		_idpChk  = new ChannelIdepotentCheck(_appName) ;
		_t = new Tracer(_appName, className);
	}
	
	 public IChannel getChannel() throws Exception
	{
			return ChannelFactory.getInputChannel(_job, ChannelActionsMap.CHANNEL_DEFAULT_ACTION_MAP, _appName) ;
	}
	
	 private boolean canExecute() throws Exception
	 {
		 final String my_name = "canExecute" ;
			try
			{
				// Lock, check and mark happen in one locked span, so two executors of the same job
				// cannot both see the old instance and both record themselves.
				_idpChk.lock(_job);
				if(!_idpChk.canExecute(_job))
					return false ;
				_idpChk.markAsProcessed(_job);
				return true ;
			}
			catch(Exception e)
			{
				_t.error(my_name, e);
				throw e ;
			}
			finally
			{
				// Runs on every path, including a false result, so the lock is held only for the
				// check and the mark.
				_idpChk.unlock();
			}
	 }
		
	public  void execute() throws Exception
	{
		final String my_name = "execute" ;
		try
		{		
			if(!canExecute())
				return;
			
			while(!_stop)
			{
				IChannel channel = getChannel() ;
				_startTime = DateTimeUtilities.GetNowAsDateTime() ;
				// The channel is closed on every path, a failing pass included.
				try
				{
					channel.connect() ;
					while(channel.next())
					{
						channel.process();
					}
				}
				finally
				{
					channel.close();
				}
				_endTime = DateTimeUtilities.GetNowAsDateTime() ;
				
				if(!_job.isPersistent())
				{
					_stop = true ;
					break ;
				}
				
				// Example: a pass of 12 s with a 30 s minimum cycle sleeps 18000 ms; a pass of 30
				// s or more starts the next one at once.
				long diff = _endTime.toDate().getTime()- _startTime.toDate().getTime();	
				long timeBetweenPolls =TimeUnit.SECONDS.toMillis(_job.getMinPollCycleInSecs());
				
				if( diff < timeBetweenPolls)
				{
					_t.info(my_name, "Sleeping between iteration... for "+(timeBetweenPolls - diff)+" ms.");
					Thread.sleep(timeBetweenPolls - diff);
					_t.info(my_name, "Woke up from sleep...");
				}
			}
			_t.info(my_name, "Completed runnning channel!");
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e ;
		}
		catch(Error e)
		{
			_t.error(my_name, e.getMessage());
			throw e;
		}
		finally
		{
			// Closes the check's lock gate once the run ends; this executor's check is not usable
			// after that.
			_idpChk.dispose();
		}
	}
	
	@Override
	public synchronized void stop()
	{
		final String my_name = "stop" ;
		
		_stop = true ;
		_t.debug(my_name, "Channel : " + _job.getJobId() + "stopped..");
		_t.debug(my_name, "----- Job Info -----");
		_t.debug(my_name, "Instnace id : " + _job.getInstanceId());
		_t.debug(my_name, "Group id : " + _job.getGroupId());		
	}

	@Override
	public String getId() throws Exception 
	{
		return _job.getJobId();
	
	}

	@Override
	public String getGroupId() throws Exception 
	{
		return _job.getGroupId();
	}

}
