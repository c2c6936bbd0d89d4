/*
 * Chooses and constructs the input channel implementation for a channel JSON, based on the second
 * hyphen-separated part of its lowercased type.
 */
package tenx.common.channels;

import static tenx.common.channels.ChannelConstants.CHANNEL_NAME_IMAP;
import static tenx.common.channels.ChannelConstants.CHANNEL_NAME_S3;
import static tenx.common.channels.ChannelConstants.CHANNEL_NAME_SMB;
import static tenx.common.channels.ChannelConstants.CHANNEL_NAME_SQS;

import java.util.HashMap;

import tenx.common.channels.email.ImapChannel;
import tenx.common.channels.json.ChannelJson;
import tenx.common.channels.s3.S3Channel;
import tenx.common.channels.smb.SmbChannel;
import tenx.common.channels.sqs.SqsChannel;
import tenx.common.utils.Snippets;

public class ChannelFactory {

    private ChannelFactory() {}
    public static IChannel getInputChannel(ChannelJson channelJson,
			HashMap<String, Class<? extends IAction>> actionsMap, String appName)
			throws Exception {

		Snippets.ThrowIfNull(channelJson, "ChannelJson cannot be null!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName can not be null or empty!");
		Snippets.ThrowIfNull(actionsMap, "actionsMap can not be null!");

		// Lowercasing makes the match case-insensitive: "InputChannel-SMB" becomes
		// "inputchannel-smb", splits into ["inputchannel", "smb"], and selects SmbChannel.
		String type = channelJson.getType().toLowerCase();

		String splits[] = type.split("-");
		// Only the second segment counts, so "x-s3-extra" picks S3Channel; a type with no hyphen
		// leaves splits with one element, and this index throws ArrayIndexOutOfBoundsException.
		String channel = splits[1];

		switch (channel) {
		case CHANNEL_NAME_SMB:
			return new SmbChannel(channelJson, actionsMap, appName);
		case CHANNEL_NAME_IMAP:
			return new ImapChannel(channelJson, actionsMap, appName);
		case CHANNEL_NAME_S3:
			return new S3Channel(channelJson, actionsMap, appName);
		case CHANNEL_NAME_SQS:
			return new SqsChannel(channelJson, actionsMap, appName);
		default:
			// Any other second segment, such as "ftp", is rejected here instead of being mapped to
			// a default channel.
			throw new IllegalArgumentException(channel + " is an unrecognized channel name!");
		}
	}
}
