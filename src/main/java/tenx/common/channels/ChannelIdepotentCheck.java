/*
 * Decides whether a channel job instance may run, using a lock gate and a persistent node per
 * group and job id whose JSON data holds the instance id and job version last recorded. Each
 * recorded instance also gets a child node under that path, and a child's presence is what counts
 * as running. Calls go in order: lock, canExecute, then markAsProcessed if allowed, then unlock,
 * with dispose at the end to close the gate. canExecute caches the stored instance and version in
 * fields, and markAsProcessed reuses them to stop and remove an older-version instance before
 * recording the new one.
 */
package tenx.common.channels;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.UUID;

import tenx.common.job.ICheckIdempotent;
import tenx.common.json.JobJson;
import tenx.common.ring.common.CmdExecutor;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;

public class ChannelIdepotentCheck implements ICheckIdempotent
{
	private static final String CLASS_NAME = "ChannelIdepotentCheck" ;
	private GeneralLockGate _zk;
	private JobJson _lockedJob  ;
	private UUID _lockKey  ;
	private String _appName  ;
	private Tracer _t;
	
	/**
	 * These three fields cache what canExecute read from the job node; markAsProcessed depends on
	 * them, so canExecute must run first under the same lock, and unlock resets them.
	 */
	private boolean _canRun = false ;
	private double _currVersion = 0;
	private String _currInstance = "" ;
	
	public ChannelIdepotentCheck(String appName) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyString(appName, "AppName cannot be null or empty !");
		
		_appName = appName ;
		_zk =  new GeneralLockGate(_appName);
		_t = new Tracer(_appName , CLASS_NAME);
		
	}
	
	private void throwIfNotLocked(JobJson job)
	{
		// Compares group and job id only, so another instance of the same job passes this check.
		if(_lockedJob == null || !_lockedJob.getGroupId().equals(job.getGroupId()) || !_lockedJob.getJobId().equals(job.getJobId()))
			throw new IllegalStateException("You need to lock before operating on the job !!");
	}
	
	private String getRootPath(JobJson job)
	{
		return "/tenx/channel/"+job.getGroupId()+"/"+job.getJobId() ;
	}
		
	@Override
	public void lock(JobJson job) throws Exception 
	{
		final String my_name = "lock" ;
		try 
		{
			Snippets.ThrowIfNull(job, "job cannot be null! ");		
			// One object holds at most one job lock at a time; lock again only after unlock.
			if(_lockedJob != null)
				throw new IllegalStateException("Another Job is already locked.. unlock it before trying to lock..");
		
			String jobRootNode = getRootPath(job);
			// A missing node is created with empty instance-id and job-version, so the lock has a
			// node to work on and a first read finds no recorded instance.
			if(!_zk.exists(jobRootNode))
			{
				ObjectMapper mapper = new ObjectMapper() ;
				ObjectNode data = mapper.createObjectNode();
				data.put("instance-id", "");
				data.put("job-version", "");   
				_zk.createPersistentNode(jobRootNode, data.toString(),true);
			}
			// _lockedJob is set only after the lock succeeds, so a failed lock leaves the object
			// unlocked.
			_lockKey = _zk.lock(jobRootNode);
			_lockedJob = job ;

		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e ;
		}
		
	}

	@Override
	public void unlock() throws Exception 
	{
		final String my_name = "unlock" ;
		try 
		{
			if(_lockedJob != null)
			{
				_zk.unlock(_lockKey);
				_lockedJob =null ;
				_lockKey =null ;
				_canRun = false ;
				_currInstance = null ;
				_currVersion = 0 ;
			}
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e ;
		}
		
	}

	@Override
	public void markAsProcessed(JobJson job) throws Exception 
	{
		final String my_name = "markAsProcessed" ;
		try 
		{
			throwIfNotLocked(job);
			// Versions are compared as doubles, so "1.10" parses to 1.1 and ranks below "1.9"; a
			// non-numeric version throws NumberFormatException.
			double jbVer = Double.parseDouble(job.getJobVersion());
			String jobRootNode = getRootPath(job);
			
			// Stop and remove the recorded instance only when one is recorded and its version is
			// lower, e.g. stored A at 1.0 and this job at 2.0.
			if(!Snippets.IsStringNullOrEmpty(_currInstance) && _currVersion < jbVer)
			{
				stopOlderVersionJob();
				String iNode = jobRootNode + "/" +_currInstance;
				_zk.remove(iNode);
			}
			
			ObjectMapper mapper = new ObjectMapper() ;
			ObjectNode data = mapper.createObjectNode();
			data.put("instance-id", job.getInstanceId());
			data.put("job-version", job.getJobVersion());   
			_zk.write(jobRootNode, data.toString(),_lockKey); 
			
			String instanceNode = jobRootNode + "/" +job.getInstanceId();	
			// isRunning looks for a child named by this instance id.
			_zk.createEphemeralNode(instanceNode, null);
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e ;
		}		
	}
		
	private void stopOlderVersionJob() throws Exception
	{
		final String my_name = "stopOlderVersionJob" ;
		try 
		{
			CmdExecutor ce = new CmdExecutor(_appName);
			ce.runJobStopCmd(_currInstance);
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e ;
		}
	}

	@Override
	public boolean canExecute(JobJson job) throws Exception 
	{
		
		final String my_name = "canExecute" ;
		try 
		{
			Snippets.ThrowIfNull(job , "job canot be null !");
			throwIfNotLocked(job);
			String jobRootNode = getRootPath(_lockedJob);
			String data =  _zk.read(jobRootNode, _lockKey);
			double jobVr =0 ;
			
			ObjectMapper mapper = new ObjectMapper() ;
			JsonNode dNode = mapper.readTree(data);
			
			jobVr = Double.parseDouble(job.getJobVersion());
			_currInstance = dNode.path("instance-id").asText();
			_currVersion = dNode.path("job-version").asDouble();
			// Example: stored instance A at 1.0 with child A present; job B at 2.0 gets true, job
			// A itself gets false, and job C at 1.0 gets false. With no child A, any job gets
			// true.
			if(!isRunning(_currInstance))
			{
				_canRun = true ;
			}
			else
			{
				if(_currInstance.equals(job.getInstanceId()))
				{
					_canRun=false;
				}
				else if(_currVersion < jobVr)
				{
					_canRun=true ;
				}
				else
				{
					_canRun =false ;
				}
			}
			return _canRun ;
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e ;
		}
	}

	private boolean isRunning(String curInstnace) throws Exception
	{
		final String my_name = "isRunning" ;
		try 
		{
			String parentNode = getRootPath(_lockedJob);
			List<String> nodes = _zk.getChildren(parentNode);
			// The recorded instance counts as running only if a child with its exact id is listed.
			if(!nodes.contains(curInstnace))
			{
				return false ;
			}
			return true;
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e ;
		}
		
	}
	
	@Override
	public void dispose()
	{
		final String my_name = "dispose" ;
		try 
		{
			// Close failures are logged, not thrown, so dispose can run in a finally block.
			_zk.close();
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
		}
		
	}

}
