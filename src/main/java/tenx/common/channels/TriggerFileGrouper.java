/*
 * Picks one trigger file per mask so that a group of related files can be handled together. Each
 * mask is realized into a regex by StringRealizer, fed the groups captured from files already
 * matched, so a mask may resolve only in a later pass once earlier ones have supplied data. Passes
 * repeat until all masks resolve or a pass resolves none. The result lists one path per mask in
 * mask order, or null when any mask stays unresolved.
 */
package tenx.common.channels;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.string.StringRealizer;
import tenx.common.utils.file.FileUtilities;

public class TriggerFileGrouper 
{
	private final String _appName ;
	private List<String> _files;
    private List<String> _mask ;
    private boolean _oldestFirst = true ;
    private StringRealizer _realizeString ;
	/**
	 * Once set, setters throw until newGroup() starts a new group.
	 */
	private boolean _grouped = false;
     
	public TriggerFileGrouper(String appName)
	{
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName ;
		_files = null;
		_mask = null;
		_realizeString = new StringRealizer(_appName);
	}
	
	public TriggerFileGrouper newGroup()
	{
		_files = null;
		_mask = null;
		_grouped = false;
		return this;
	}
	
	public TriggerFileGrouper setFileNames(List<String> fileNames)
	{
		throwIfGrouped();
		Snippets.ThrowIfNullOrEmptyCollection(fileNames, "fileNames cannot be null or empty!");
		
		_files = fileNames ;
		return this;
	}
	
	public TriggerFileGrouper setMask(List<String> maskList)
	{
		throwIfGrouped();
		Snippets.ThrowIfNullOrEmptyCollection(maskList, "regxList cannot be null or empty!");
		_mask = maskList ;
		
		return this;
	}
	
	public TriggerFileGrouper OldestFirst(boolean value)
	{		
		throwIfGrouped();
		_oldestFirst = value; 
		return this;
	}
		 
	public List<String> getTriggerGroup()
	{
		Snippets.ThrowIfNullOrEmptyCollection(_mask, "Please set mask before calling getTriggerGroup()!");
		Snippets.ThrowIfNullOrEmptyCollection(_files, "Please set fileNames before calling getTriggerGroup()!");
		
		HashMap<String,String> addDataForMask = new HashMap<String, String>();
		List<String> actionableFilesTemp = new ArrayList<String>();
		// Keyed by mask index, so the group keeps mask order whatever pass resolves each mask.
		SortedMap<Integer,String> curResolvedStrGrp = new TreeMap<Integer,String>();
		
		// Example: with three masks, where pass one resolves masks 0 and 2 and pass two resolves
		// mask 1, the result has three paths ordered 0, 1, 2; if pass two resolves nothing, null
		// is returned.
		int expectedTrgGrpSize = _mask.size(); 
		SortedMap<Integer,String> currentUnresolvedMasks = convertListToMap(_mask);
		SortedMap<Integer,String> initialUnresolvedMasks = new TreeMap<Integer,String>();
		int currentUnresolvedCount = 0;
		int initialUnresolvedCount = 0;
				
		while(currentUnresolvedMasks.size() > 0)
		{
			initialUnresolvedMasks.clear();
			initialUnresolvedMasks.putAll(currentUnresolvedMasks);
			
			for (Map.Entry<Integer,String> mask : initialUnresolvedMasks.entrySet())
			{
    			try
    			{
    				// addDataForMask carries the capture groups of masks resolved so far into this
    				// realization.
    				String realizedMask = _realizeString
    								.newString()
    								.putAdditionalInfo(addDataForMask)
    								.setUnrealizedString(mask.getValue())
    								.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
    								.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
    								.realize()
    								.getRealizedString();
    				
    				List<String> actionableFiles = FileUtilities.splitFilesListRegex(_files, realizedMask);
    				if(actionableFiles.size() > 0)
    				{
    					actionableFilesTemp.addAll(actionableFiles);
    					Pattern dataPattern = Pattern.compile(realizedMask);
    					
    					Matcher dataMatcher;
    					
    					// Oldest-first takes the first file of the list sorted by last-modified
    					// date and stores its absolute path; otherwise the first match is stored
    					// as listed. Either way the regex runs on the bare file name.
    					if (_oldestFirst)
    					{
    						File[] orderedFiles = FileUtilities.sortFilesByLastModifiedDate(actionableFiles, true);
    						curResolvedStrGrp.put(mask.getKey(), orderedFiles[0].getAbsolutePath());
    						dataMatcher = dataPattern.matcher(orderedFiles[0].getName());
    					}
    					else
    					{
    						curResolvedStrGrp.put(mask.getKey(), actionableFiles.get(0));
    						dataMatcher = dataPattern.matcher(FileUtilities.getFilename(actionableFiles.get(0)));
    					}
    					
    					if (dataMatcher.find()) 
    					{
    						// A mask counts as resolved only if its regex also finds a match in
    						// the chosen name.
    						currentUnresolvedMasks.remove(mask.getKey());
    						
    						// Group 0 is the whole match; each group j is stored under a key built
    						// from "TRG_", the mask index, "_GRP_" and j.
    						for (int j=0; j<=dataMatcher.groupCount(); j++)
    						{
    							addDataForMask.put(StringRealizer.normalizeAffixes("TRG_"+mask.getKey()+"_GRP_"+j,"###"), dataMatcher.group(j));
    						}
    					}
    				}
    				else
    				{
    					/*Didnot get any action file for above regex. so adding the temp list back to files*/
    					_files.addAll(actionableFilesTemp);
    					// Cleared once restored, so a later pass does not add the same files again.
    					actionableFilesTemp.clear();
    					// Ends this pass's loop over masks, so masks after the one with no match
    					// are not tried until the next pass.
    					break;
    				}
    			}
    			catch(Exception e)
    			{
    				// a mask that cannot be realized is skipped
    			}
			}
			
			initialUnresolvedCount = initialUnresolvedMasks.size();
			currentUnresolvedCount = currentUnresolvedMasks.size();
			
			// No mask resolved in this pass, so another pass would see the same state.
			if (currentUnresolvedCount == initialUnresolvedCount)
			{
				break;
			}
		}
	
		_grouped = true;
	
		// Partial resolution yields null, never a shorter list.
		if (curResolvedStrGrp.size() == expectedTrgGrpSize)		
			return new ArrayList<String>(curResolvedStrGrp.values());
		else
			return null;
	}
	
	private SortedMap<Integer,String> convertListToMap(List<String> list)
	{
		SortedMap<Integer,String> sMap = new TreeMap<Integer,String>();
		for (int i=0; i<list.size(); i++ )
		{
			sMap.put(i, list.get(i));
		}
		return sMap;
	}

	private void throwIfGrouped()
	{
		if(_grouped)
			throw new IllegalStateException("Cannot call this method after calling getGroup() once. Use newGroup() to start realizing a new string!");
	} 
}
