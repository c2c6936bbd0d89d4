/*
 * Builds the default table from action-name strings in ChannelConstants to the IAction classes
 * that handle them; channels receive such a table as their actions map and look actions up by
 * name.
 */
package tenx.common.channels;

import static tenx.common.channels.ChannelConstants.IMAP_DOWNLOAD_ATTACHMENT;
import static tenx.common.channels.ChannelConstants.S3_DOWNLOAD_FILE;
import static tenx.common.channels.ChannelConstants.SMB_ADD_CHANNEL_JOB;
import static tenx.common.channels.ChannelConstants.SMB_ADD_JOB;
import static tenx.common.channels.ChannelConstants.SMB_PAUSE;
import static tenx.common.channels.ChannelConstants.SMB_RESUME;
import static tenx.common.channels.ChannelConstants.SMB_SCHEDULE;
import static tenx.common.channels.ChannelConstants.SMB_SPLIT_FILE;

import java.util.HashMap;

import tenx.common.channels.email.ImapDownloadAttachment;
import tenx.common.channels.s3.S3ActionDownloadFile;
import tenx.common.channels.smb.SmbActionAddChannelJob;
import tenx.common.channels.smb.SmbActionAddJob;
import tenx.common.channels.smb.SmbActionPause;
import tenx.common.channels.smb.SmbActionResume;
import tenx.common.channels.smb.SmbActionSchedule;
import tenx.common.channels.smb.SmbActionSplitFile;

public class ChannelActionsMap {
	/**
	 * Filled once in the static block when the class is first loaded; a name with no entry yields
	 * null from get.
	 */
	public static final HashMap<String, Class<? extends IAction>> CHANNEL_DEFAULT_ACTION_MAP;
	
	static{
		CHANNEL_DEFAULT_ACTION_MAP = new HashMap<String, Class<? extends IAction>> ();
		// Eight entries: six smb actions, one s3 file download and one imap attachment download.
		// Keys are prefixed values such as "smb-schedule", not the shorter CHANNEL_ACTION_* values
		// like "schedule".
		CHANNEL_DEFAULT_ACTION_MAP.put(SMB_SCHEDULE, SmbActionSchedule.class);
		CHANNEL_DEFAULT_ACTION_MAP.put(SMB_PAUSE, SmbActionPause.class);
		CHANNEL_DEFAULT_ACTION_MAP.put(SMB_RESUME, SmbActionResume.class);
		CHANNEL_DEFAULT_ACTION_MAP.put(SMB_ADD_JOB, SmbActionAddJob.class);
		CHANNEL_DEFAULT_ACTION_MAP.put(SMB_ADD_CHANNEL_JOB, SmbActionAddChannelJob.class);
		CHANNEL_DEFAULT_ACTION_MAP.put(SMB_SPLIT_FILE, SmbActionSplitFile.class);
		CHANNEL_DEFAULT_ACTION_MAP.put(S3_DOWNLOAD_FILE, S3ActionDownloadFile.class);
		CHANNEL_DEFAULT_ACTION_MAP.put(IMAP_DOWNLOAD_ATTACHMENT, ImapDownloadAttachment.class);
	}
}
