/*
 * Holds the string constants shared across the channel code: JSON key names, status and action
 * values, reserved file names and prefixes, file-matching regular expressions, ring path names and
 * action names. Several groups repeat the same strings under different names, so a key read
 * through one constant matches data written through the other. The private constructor keeps the
 * class from being instantiated.
 */
package tenx.common.channels;

public class ChannelConstants {
	/**
	 * Channel type name, plus the keys for channel identity and naming used in channel JSON.
	 */
	public static final String TYPE_CHANNEL_INPUT = "InputChannel";
	public static final String TYPE_CHANNEL ="channel";  	
	public static final String CHANNEL_ID ="channel-id"; 
	public static final String SPECIFIC_CHANNEL_ID ="specific-channel-id";  
	public static final String CHANNEL_NAME="channelName";
	public static final String SPECIFIC_CHANNEL_NAME ="specific-channel-name";  
	public static final String INSTANCE_ID ="instance-id"; 
	public static final String CHANNEL_MIN_POLL_CYCLE_IN_SECS ="minPollCycleInSecs"; 
	/**
	 * Channel status values; "pause" is the same string as CHANNEL_ACTION_PAUSE, so one literal
	 * serves as both a status and an action.
	 */
	public static final String CHANNEL_STATUS_PAUSE ="pause"; 
	public static final String CHANNEL_STATUS_ACTIVE ="active"; 
	public static final String INCLUDE_MASK = "includeMask";
	public static final String PROJECT="project";
	public static final String CLIENT="client";
	public static final String PERSISTENT="persistent";
	public static final String INSTRUCTIONS="instructions";
	public static final String CONNECTIONINFO="connectionInfo";
	
	//NDRIVE  JSON KEY CONSTANTS
	public static final String NDRIVE_ACKS_FOLDER_NAME ="nprep_acks";
	/**
	 * Key names for action JSON; each string equals its JSON_KEY_* counterpart further down, so
	 * either constant reads the same field.
	 */
	public static final String NDRIVE_JSON_KEY_INCLUDE_FILE_MASK ="includeFileMask";
	public static final String NDRIVE_JSON_KEY_TRIGGER_PARENT_PATH="trigger-parent-path";
	public static final String NDRIVE_JSON_KEY_TRIGGER_FILE_NAME="trigger-file-name";
	public static final String NDRIVE_JSON_KEY_RENAMED_TRIGGER_FILE_NAME="renamed-trigger-file-name";
	public static final String NDRIVE_JSON_KEY_ACTION_TIMESTAMP ="action-timestamp";
	public static final String NDRIVE_JSON_KEY_ACTION ="action";
	public static final String NDRIVE_JSON_KEY_CHANNEL_INSTANCE ="channel-instance-id";
	public static final String NDRIVE_JSON_KEY_SUB_ACTION="sub-action";
        public static final String NDRIVE_JSON_KEY_TEMPLATE_JSON="template-json";
	public static final String NDRIVE_JSON_KEY_QUEUE_JSON="queue-json";
        public static final String NDRIVE_JSON_KEY_WORKFLOW_JSON="workflow-json";
	public static final String NDRIVE_JSON_KEY_ERROR_MESSAGE ="error-message";
	public static final String NDRIVE_JSON_KEY_STATUS ="status";
	public static final String NDRIVE_JSON_KEY_STATUS_MESSAGE ="status-message";
	/**
	 * Values for the status key; they are the same strings as JSON_VALUE_STATUS_SUCCESS and
	 * JSON_VALUE_STATUS_ERROR.
	 */
	public static final String NDRIVE_JSON_VALUE_STATUS_SUCCESS ="SUCCESS";
	public static final String NDRIVE_JSON_VALUE_STATUS_ERROR ="ERROR";
	
	//NDRIVE  RESERVED FILE NAME PREFIX CONSTANTS
	public static final String NDRIVE_RESERVED_FILE_NAME_PREFIX_SCHEDULE ="schedule-";
	/**
	 * File-name prefixes come in pairs, a request form and a past-tense form, e.g. "schedule-" and
	 * "scheduled-". Because "schedule-" is itself a prefix of "scheduled-", a startsWith check for
	 * the request form also matches the past-tense name.
	 */
	public static final String NDRIVE_RESERVED_FILE_NAME_PREFIX_SCHEDULED ="scheduled-";
	public static final String NDRIVE_RESERVED_FILE_NAME_PREFIX_PAUSE ="pause-";
	public static final String NDRIVE_RESERVED_FILE_NAME_PREFIX_PAUSED ="paused-";
	public static final String NDRIVE_RESERVED_FILE_NAME_PREFIX_RESUME ="resume-";
	public static final String NDRIVE_RESERVED_FILE_NAME_PREFIX_RESUMED ="resumed-";
	/**
	 * Prefix for backlog file names; it has the same value as
	 * CHANNEL_RESERVED_FILE_NAME_PREFIX_ZK_BACKLOG.
	 */
	public static final String NDRIVE_RESERVED_FILE_NAME_PREFIX_ZK_BACKLOG ="zk-backlog-";
	
	//NDRIVE RESERVED FILE NAMES CONSTANTS
	public static final String NDRIVE_RESERVED_FILE_NAME_TEMPLATE_JSON = "template.json";
        /**
         * Reserved full file names, distinct from the prefixes above; "include-file.mask" and
         * "include-mask.json" differ in both words and extension.
         */
        public static final String NDRIVE_RESERVED_FILE_NAME_ADDITIONAL_INFO = "additional.info";
	/**
	 * As a Java literal this is the regex .*\.json, whose escaped dot needs a literal "." before
	 * "json": "template.json" matches in full while "templatejson" does not.
	 */
	public static final String NDRIVE_POSTFIX_REGEX_FOR_JSON_FILES  = ".*\\.json";
	public static final String NDRIVE_RESERVED_FILE_NAME_N_DOT_IGNORE = "n.ignore";
	public static final String NDRIVE_RESERVED_FILE_NAME_INCLUDE_FILE_MASK ="include-file.mask" ;
	public static final String NDRIVE_RESERVED_FILE_NAME_INCLUDE_FILE_MASK_JSON ="include-mask.json" ;
	/**
	 * Matches any name without line breaks, so it accepts every ordinary file name.
	 */
	public static final String NDRIVE_POSTFIX_REGEX_FOR_ZK_BACKLOG = ".*";
	
	//NDRIVE JSON VALUES
	public static final String JSON_VALUE_TRIGGER_PARENT_PATH ="TRIGGER_PARENT_PATH";
    /**
     * Upper-case token values used in JSON to name parts of the trigger file and its renamed form,
     * such as the parent path, base name and extension.
     */
    public static final String JSON_VALUE_TRIGGER_FILE_NAME ="TRIGGER_FILE_NAME";
    public static final String JSON_VALUE_TRIGGER_FILE_BASE_NAME="TRIGGER_FILE_BASE_NAME";
	public static final String JSON_VALUE_TRIGGER_FILE_EXTENSION="TRIGGER_FILE_EXTENSION";
    public static final String JSON_VALUE_RENAMED_TRIG_FILE_NAME="RENAMED_TRIGGER_FILE_NAME";
    public static final String JSON_VALUE_RENAMED_TRIG_FULL_PATH ="RENAMED_TRIGGER_FULL_PATH";
    /**
     * Tokens delimited by ### on both sides; the delimiters are part of the constant, so text must
     * contain "###SRC_FILE_NAME###" in full to match.
     */
    public static final String JSON_VALUE_SRC_FILE_NAME ="###SRC_FILE_NAME###";
    public static final String JSON_VALUE_SRC_FILE_BASE_NAME ="###SRC_FILE_BASE_NAME###";
    public static final String JSON_VALUE_SRC_FILE_EXTENSION = "###SRC_FILE_EXTENSION###";
	public static final String JSON_VALUE_ADWORDS_REPORT_TYPE = "###ADWORDS_REPORT_TYPE###"; 
	public static final String JSON_VALUE_ADWORDS_CLIENT_CUSTOMER_ID ="###CLIENT_CUSTOMER_ID###";
	
	
	//ZK RING CONSTANTS
	public static final String ZK_CHANNELS_ROOT_PATH="channels";
	/**
	 * Path segment names for the ring's channel nodes: root, backlog, registered channels and
	 * offset manager.
	 */
	public static final String ZK_CHANNELS_BACKLOG_PATH="channels-backlog";
	public static final String ZK_CHANNELS_REGISTERED_PATH="registered-channels";
	public static final String ZK_CHANNELS_OFFSET_MANAGER="offset-manager";
	
	
	//CHANNELS CONSTANTS
	public static final String CHANNEL_NAME_IMAP="imap";
	/**
	 * ChannelFactory matches these against the second hyphen-separated segment of a lowercased
	 * channel type, so they must stay lower case.
	 */
	public static final String CHANNEL_NAME_SMB="smb";
	public static final String CHANNEL_NAME_SQS="sqs";
	public static final String CHANNEL_NAME_S3="s3";
	/**
	 * Same string as CHANNEL_RESERVED_FILE_NAME_INSTRUCTION_JSON.
	 */
	public static final String CHANNEL_INSTRUCTION_JSON="instruction.json";
	
	//CHANNEL CONSTANTS RESEVED FILE NAMES AND PREFIX
	public static final String CHANNEL_RESERVED_FILE_NAME_PREFIX_SCHEDULE ="schedule-";
	/**
	 * Same prefix strings as the NDRIVE_RESERVED_FILE_NAME_PREFIX_* group above.
	 */
	public static final String CHANNEL_RESERVED_FILE_NAME_PREFIX_SCHEDULED ="scheduled-";
	public static final String CHANNEL_RESERVED_FILE_NAME_PREFIX_PAUSE ="pause-";
	public static final String CHANNEL_RESERVED_FILE_NAME_PREFIX_PAUSED ="paused-";
	public static final String CHANNEL_RESERVED_FILE_NAME_PREFIX_RESUME ="resume-";
	public static final String CHANNEL_RESERVED_FILE_NAME_PREFIX_RESUMED ="resumed-";
	public static final String CHANNEL_RESERVED_FILE_NAME_PREFIX_ZK_BACKLOG ="zk-backlog-";
   	/**
   	 * Shares only "zk-" with the backlog prefix: "zk-c-backlog-1" does not start with
   	 * "zk-backlog-", so a check for one prefix does not pick up the other.
   	 */
   	public static final String CHANNEL_RESERVED_FILE_NAME_PREFIX_CHANNEL_LAUNCHED ="zk-c-backlog-";
	public static final String CHANNEL_RESERVED_FILE_NAME_TEMPLATE_JSON = "template.json";
	public static final String CHANNEL_RESERVED_FILE_NAME_ADDITIONAL_INFO = "additional.info";
	public static final String CHANNEL_POSTFIX_REGEX_FOR_JSON_FILES  = ".*\\.json";
	/**
	 * Matches names like "ack-schedule-ab12CD34.txt": "ack-", then letters and a hyphen, then
	 * exactly eight letters or digits, then ".txt". "ack-schedule-ab12.txt" fails because its id
	 * has only four characters. The four groups let each part be read separately.
	 */
	public static final String CHANNEL_REGEX_FOR_ACK_FILES =  "(ack-)([a-zA-Z]+-)([a-zA-Z0-9]{8})(\\.txt)";
	public static final String CHANNEL_RESERVED_FILE_NAME_N_DOT_IGNORE = "n.ignore";
	public static final String CHANNEL_RESERVED_FILE_NAME_INSTRUCTION_JSON ="instruction.json" ;
	public static final String CHANNEL_POSTFIX_REGEX_FOR_ZK_BACKLOG = ".*";
	
	
	
	//CHANNELS JSON VALUES
	public static final String CHANNEL_SMB_ACKS_FOLDER_NAME ="nprep_acks";
	/**
	 * Generic key names; each equals the matching NDRIVE_JSON_KEY_* string, though this group has
	 * no channel-instance key.
	 */
	public static final String JSON_KEY_INCLUDE_FILE_MASK ="includeFileMask";
	public static final String JSON_KEY_TRIGGER_PARENT_PATH="trigger-parent-path";
	public static final String JSON_KEY_TRIGGER_FILE_NAME="trigger-file-name";
	public static final String JSON_KEY_RENAMED_TRIGGER_FILE_NAME="renamed-trigger-file-name";
	public static final String JSON_KEY_ACTION_TIMESTAMP ="action-timestamp";
	public static final String JSON_KEY_ACTION ="action";
	public static final String JSON_KEY_SUB_ACTION="sub-action";
    public static final String JSON_KEY_TEMPLATE_JSON="template-json";
	public static final String JSON_KEY_QUEUE_JSON="queue-json";
	public static final String JSON_KEY_WORKFLOW_JSON="workflow-json";
	public static final String JSON_KEY_ERROR_MESSAGE ="error-message";
	public static final String JSON_KEY_STATUS ="status";
	public static final String JSON_KEY_STATUS_MESSAGE ="status-message";
	public static final String JSON_VALUE_STATUS_SUCCESS ="SUCCESS";
	public static final String JSON_VALUE_STATUS_ERROR ="ERROR";
	
	//S3 CONSTANTS
	public static final String CHANNEL_S3_SECRETKEY_XKCD ="secretKey.xkcd";
	/**
	 * Key names for s3 connection info; the access key, secret key and region names are the same
	 * strings as the sqs ones below.
	 */
	public static final String CHANNEL_S3_ACCESSKEY_XKCD="accessKey.xkcd";
	public static final String CHANNEL_S3_REGION="region";
	public static final String CHANNEL_S3_BUCKET_NAME ="bucketName";
	/**
	 * Delimiter string for s3 key paths.
	 */
	public static final String CHANNEL_S3_DELIMITER ="/";
	
	//SQS JSON KEYS AND VALUES
	public static final String CHANNEL_SQS_QUEUE_NAME="queueName";
	/**
	 * Key names inside sqs connection info; the two timeout keys carry their unit, seconds, in the
	 * key name.
	 */
	public static final String CHANNEL_SQS_SECRETKEY_XKCD ="secretKey.xkcd";
	public static final String CHANNEL_SQS_ACCESSKEY_XKCD="accessKey.xkcd";
	public static final String CHANNEL_SQS_REGION="region";
	public static final String CHANNEL_SQS_MESSAGE_VISIBLITY_TIMEOUT_IN_SEC = "messageVisibilityTimeOutInSec";
	public static final String CHANNEL_SQS_POLL_WAIT_TIMEOUT_IN_SEC = "pollWaitTimeoutInSec";
	public static final String CHANNEL_SQS_MESSAGE_TYPE="messageType";
	
	
	//CHANNEL ACTION TYPES
	public static final String CHANNEL_ACTION_SCHEDULE ="schedule";
	/**
	 * Short action type values, distinct from the prefixed names such as "smb-schedule" that key
	 * ChannelActionsMap.
	 */
	public static final String CHANNEL_ACTION_PAUSE ="pause";
	public static final String CHANNEL_ACTION_RESUME ="resume";
	public static final String CHANNEL_ACTION_ADD_JOB ="add-job";
	public static final String CHANNEL_ACTION_ADD_CHANNEL_JOB ="add-channel-job";
	public static final String CHANNEL_ACTION_LAUNCH_CHANNEL ="launchchannel";
	public static final String CHANNEL_ACTION_SPLIT_FILE ="splitfile";
	public static final String CHANNEL_ACTION_DOWNLOAD_ATTACHMENT ="downloadattachment";
	public static final String CHANNEL_ACTION_DOWNLOAD_FILE ="downloadfile";
	
	
	//CHANNEL_ACTION STATE COMSTANTS
	public static final String CHANNEL_ACTION_STATE_ACTION_TYPE = "actionType";
	/**
	 * Keys for ActionState entries; a single trigger path and a list of trigger paths each have
	 * their own key, and ActionState's constructor stores the channel JSON under "channelJson".
	 */
	public static final String CHANNEL_ACTION_STATE_TRIGGER_FILE_PATHS = "triggerFilePaths";
	public static final String CHANNEL_ACTION_STATE_TRIGGER_FILE_PATH = "triggerFilePath";
	public static final String CHANNEL_ACTION_STATE_CHANNEL_JSON = "channelJson";
	public static final String CHANNEL_ACTION_STATE_ACTION_INFO = "actionInfo";
	/**
	 * Same strings as the s3 key names bucketName and region, but accessKey and secretKey lack the
	 * .xkcd suffix that the connection-info keys carry.
	 */
	public static final String CHANNEL_ACTION_STATE_BUCKET_NAME = "bucketName";
	public static final String CHANNEL_ACTION_STATE_REGION_NAME = "region";
	public static final String CHANNEL_ACTION_STATE_ACCESS_KEY = "accessKey";
	public static final String CHANNEL_ACTION_STATE_SECRET_KEY = "secretKey";
	public static final String CHANNEL_ACTION_STATE_TRIGGER_MESSAGE = "triggerMessage";
	public static final String CHANNEL_ACTION_STATE_TRIGGER_MESSAGE_TYPE = "triggerMessageType";
	
	//ACTION STATE
		public static final String ACTION = "action";
		/**
		 * Further action setting key names, such as host, user, port and protocol; PASSWORD_XKCD
		 * ends in the same .xkcd suffix as the s3 and sqs key names.
		 */
		public static final String FROM = "from";
		public static final String TO = "to";
		public static final String HOST = "host";
		public static final String USER = "user";
		public static final String PASSWORD_XKCD = "password.xkcd";
		public static final String PORT = "port";
		public static final String PROTOCOL = "protocol";
		public static final String UPLOAD_FILES_FROM = "uploadFilesFrom";
		public static final String DESTINATION = "destination";
		public static final String ATTACHMENTS = "attachments";
		public static final String CONDITION = "condition";
		public static final String DESTINATION_FILE_FORMAT = "destinationFileFormat";
		public static final String FOLDER_NAME = "folderName";
		public static final String UNZIP = "unzip";
	
	
	//ACTION STATE ACTION NAME
	public static final String SMB_SCHEDULE = "smb-schedule";
	/**
	 * Action names that key ChannelActionsMap.CHANNEL_DEFAULT_ACTION_MAP; changing a value changes
	 * the name an action is looked up by.
	 */
	public static final String SMB_RESUME = "smb-resume";
	public static final String SMB_PAUSE = "smb-pause";
	public static final String SMB_ADD_JOB = "smb-add-job";
	public static final String SMB_ADD_CHANNEL_JOB = "smb-add-channel-job";



	public static final String SMB_SPLIT_FILE = "smb-split-file";
	public static final String S3_DOWNLOAD_FILE = "s3-download-file";
	public static final String IMAP_DOWNLOAD_ATTACHMENT = "imap-download-attachment";
	/**
	 * Key names for the ring id and the ring backlog writer type.
	 */
	public static final String RING_ID = "ringId";
	public static final String RING_BACKLOG_WRITER ="ring-backlog-writer";
	
	/**
	 * Private so the class serves only as a holder of constants.
	 */
	private ChannelConstants() {  }
}
