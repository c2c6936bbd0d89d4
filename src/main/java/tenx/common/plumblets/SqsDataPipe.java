/*
 * Wraps one SQS client for one queue: newQueue clears the settings, the setters fill them, and
 * connect() builds the client and resolves the queue name to its URL. getMessages and
 * deleteMessage then use that URL until close(). A received message stays in the queue until
 * deleteMessage is called with the receipt handle from that receive.
 */
package tenx.common.plumblets;

import java.util.List;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

/**
 * One SQS queue over the AWS SDK, found by name: receives messages (long polling) and deletes
 * them by receipt handle. The optional setting common.channels.aws.endpoint sends the calls to
 * another address (e.g. a local stand-in).
 */
public class SqsDataPipe {

	private static final String ENDPOINT = "common.channels.aws.endpoint";

	private final String _appName;
	private Tracer _t;
	private String _region;
	private String _queueName;
	private String _accessKey;
	private String _secretKey;
	private String _queueUrl;
	private AmazonSQS _sqs;

	public SqsDataPipe(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName;
		_t = new Tracer(_appName, "SqsDataPipe");
	}

	public SqsDataPipe newQueue() {
		_region = null;
		_queueName = null;
		_accessKey = null;
		_secretKey = null;
		_queueUrl = null;
		_sqs = null;
		return this;
	}

	public SqsDataPipe setRegion(String region) {
		Snippets.ThrowIfNullOrEmptyString(region, "region cannot be null or empty!");
		_region = region;
		return this;
	}

	public SqsDataPipe setQueueName(String queueName) {
		Snippets.ThrowIfNullOrEmptyString(queueName, "queueName cannot be null or empty!");
		_queueName = queueName;
		return this;
	}

	public SqsDataPipe setAccessKey(String accessKey) {
		Snippets.ThrowIfNullOrEmptyString(accessKey, "accessKey cannot be null or empty!");
		_accessKey = accessKey;
		return this;
	}

	public SqsDataPipe setSecretKey(String secretKey) {
		Snippets.ThrowIfNullOrEmptyString(secretKey, "secretKey cannot be null or empty!");
		_secretKey = secretKey;
		return this;
	}

	public SqsDataPipe connect() {
		final String my_name = "connect";
		Snippets.ThrowIfNullOrEmptyString(_region, "Please set the region before connect()!");
		Snippets.ThrowIfNullOrEmptyString(_queueName, "Please set the queue name before connect()!");
		AmazonSQSClientBuilder b = AmazonSQSClientBuilder.standard().withCredentials(
				new AWSStaticCredentialsProvider(new BasicAWSCredentials(_accessKey, _secretKey)));
		if (AppConfig.contains(ENDPOINT)) {
			// The builder takes either an endpoint configuration or a region, so only one is set.
			// The region still goes into the endpoint configuration for request signing.
			b.withEndpointConfiguration(new EndpointConfiguration(AppConfig.getString(ENDPOINT), _region));
		} else {
			b.withRegion(_region);
		}
		_sqs = b.build();
		// The name is resolved once here, and the call fails if no queue has that name. All later
		// calls go by URL.
		_queueUrl = _sqs.getQueueUrl(_queueName).getQueueUrl();
		_t.info(my_name, "Connected to queue " + _queueUrl);
		return this;
	}

	/**
	 * Up to 10 messages, waiting at most waitSecs for the first; the received ones stay hidden
	 * from other readers for visibilityTimeoutSecs.
	 */
	public List<Message> getMessages(int visibilityTimeoutSecs, int waitSecs) {
		// SQS returns at most 10 messages per receive, possibly fewer or none, and with waitSecs 0
		// it returns at once. A message not deleted before its visibility timeout ends can be
		// received again, by this or another reader.
		return _sqs.receiveMessage(new ReceiveMessageRequest(_queueUrl).withMaxNumberOfMessages(10)
				.withVisibilityTimeout(visibilityTimeoutSecs).withWaitTimeSeconds(waitSecs)).getMessages();
	}

	public void deleteMessage(String receiptHandle) {
		final String my_name = "deleteMessage";
		Snippets.ThrowIfNullOrEmptyString(receiptHandle, "receiptHandle cannot be null or empty!");
		// The handle comes from Message.getReceiptHandle() of a receive on this queue, not from
		// the message id.
		_sqs.deleteMessage(_queueUrl, receiptHandle);
		_t.info(my_name, "Deleted a message from " + _queueName);
	}

	public void close() {
		if (_sqs != null)
			_sqs.shutdown();
		// _sqs is null after close or newQueue, so a second close does nothing.
		_sqs = null;
	}
}
