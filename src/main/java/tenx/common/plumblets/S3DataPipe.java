/*
 * Wraps one S3 client for one bucket: newBucket clears the settings, the setters fill them, and
 * connect() builds the client. listFiles, downloadFile and moveFile use that client until close().
 * Because listFiles skips names starting with zk-backlog-, an object moved to such a name in the
 * same folder drops out of later listings.
 */
package tenx.common.plumblets;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

/**
 * One S3 bucket over the AWS SDK: lists the keys under a root path, downloads and moves objects.
 * The optional setting common.channels.aws.endpoint sends the calls to another address (e.g. a
 * local stand-in), with path-style access.
 */
public class S3DataPipe {

	private static final String ENDPOINT = "common.channels.aws.endpoint";
	private static final String ZK_BACKLOG_PREFIX = "zk-backlog-";

	private final String _appName;
	private Tracer _t;
	private String _region;
	private String _bucketName;
	private String _accessKey;
	private String _secretKey;
	private AmazonS3 _s3;

	public S3DataPipe(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName;
		_t = new Tracer(_appName, "S3DataPipe");
	}

	/**
	 * Drops the client along with the settings, so connect() must run again before any other call.
	 */
	public S3DataPipe newBucket() {
		_region = null;
		_bucketName = null;
		_accessKey = null;
		_secretKey = null;
		_s3 = null;
		return this;
	}

	public S3DataPipe setRegion(String region) {
		Snippets.ThrowIfNullOrEmptyString(region, "region cannot be null or empty!");
		_region = region;
		return this;
	}

	public S3DataPipe setBucketName(String bucketName) {
		Snippets.ThrowIfNullOrEmptyString(bucketName, "bucketName cannot be null or empty!");
		_bucketName = bucketName;
		return this;
	}

	public S3DataPipe setAccessKey(String accessKey) {
		Snippets.ThrowIfNullOrEmptyString(accessKey, "accessKey cannot be null or empty!");
		_accessKey = accessKey;
		return this;
	}

	public S3DataPipe setSecretKey(String secretKey) {
		Snippets.ThrowIfNullOrEmptyString(secretKey, "secretKey cannot be null or empty!");
		_secretKey = secretKey;
		return this;
	}

	public S3DataPipe connect() {
		final String my_name = "connect";
		Snippets.ThrowIfNullOrEmptyString(_region, "Please set the region before connect()!");
		Snippets.ThrowIfNullOrEmptyString(_bucketName, "Please set the bucket name before connect()!");
		AmazonS3ClientBuilder b = AmazonS3ClientBuilder.standard().withCredentials(
				new AWSStaticCredentialsProvider(new BasicAWSCredentials(_accessKey, _secretKey)));
		// The builder takes either an endpoint configuration or a region, not both, hence the two
		// branches. Path-style access puts the bucket name in the URL path, so a plain endpoint
		// address works without per-bucket host names.
		if (AppConfig.contains(ENDPOINT)) {
			b.withEndpointConfiguration(new EndpointConfiguration(AppConfig.getString(ENDPOINT), _region))
				.withPathStyleAccessEnabled(true);
		} else {
			b.withRegion(_region);
		}
		_s3 = b.build();
		_t.info(my_name, "Connected to bucket " + _bucketName);
		return this;
	}

	/**
	 * Keys of the objects directly under rootPath ("" for the bucket's top, "in" or "in/" for a
	 * folder), in a list the caller may change. Keys already renamed with the zk-backlog- prefix
	 * and the folder's own marker key are left out, so a later pass does not take them again.
	 */
	public List<String> listFiles(String rootPath) {
		Snippets.ThrowIfNull(rootPath, "rootPath cannot be null!");
		// Examples: "" stays "", "in" becomes "in/", and "in/" is kept.
		String prefix = rootPath.isEmpty() || rootPath.endsWith("/") ? rootPath : rootPath + "/";
		ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(_bucketName)
				.withPrefix(prefix).withDelimiter("/");
		List<String> keys = new ArrayList<>();
		ListObjectsV2Result r;
		do {
			r = _s3.listObjectsV2(req);
			for (S3ObjectSummary o : r.getObjectSummaries()) {
				String name = o.getKey().substring(prefix.length());
				// Under "in/", the key "in/" gives an empty name and "in/zk-backlog-a.csv" a name
				// with the prefix, so both are skipped, while "in/a.csv" is kept.
				if (!name.isEmpty() && !name.startsWith(ZK_BACKLOG_PREFIX))
					keys.add(o.getKey());
			}
			// Each response holds one page; the loop follows continuation tokens until a page is
			// not truncated.
			req.setContinuationToken(r.getNextContinuationToken());
		} while (r.isTruncated());
		return keys;
	}

	public void downloadFile(String key, File file) {
		final String my_name = "downloadFile";
		Snippets.ThrowIfNullOrEmptyString(key, "key cannot be null or empty!");
		Snippets.ThrowIfNull(file, "file cannot be null!");
		_s3.getObject(new GetObjectRequest(_bucketName, key), file);
		_t.info(my_name, "Downloaded " + _bucketName + "/" + key + " to " + file);
	}

	/**
	 * Copies the object to destBucket/destKey, then deletes the source.
	 */
	public void moveFile(String srcKey, String destBucket, String destKey) {
		final String my_name = "moveFile";
		Snippets.ThrowIfNullOrEmptyString(srcKey, "srcKey cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(destBucket, "destBucket cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(destKey, "destKey cannot be null or empty!");
		// Copy first, delete second: if the copy fails the source is untouched, and if the delete
		// fails the object exists in both places rather than in neither.
		_s3.copyObject(_bucketName, srcKey, destBucket, destKey);
		_s3.deleteObject(_bucketName, srcKey);
		_t.info(my_name, "Moved " + _bucketName + "/" + srcKey + " to " + destBucket + "/" + destKey);
	}

	public void close() {
		// _s3 is null after close or newBucket, so a second call does nothing.
		if (_s3 != null)
			_s3.shutdown();
		_s3 = null;
	}
}
