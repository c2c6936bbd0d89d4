/*
 * Runs the channel-s3 and channel-sqs jobs end to end and checks what they leave behind.
 * startHosts starts every host once for the class and routes S3 and SQS through a single front
 * port. It then sets that endpoint, the region, the ZooKeeper address and the crypto key as
 * common.* system properties before any job runs. The same endpoint backs two SDK v1 clients,
 * which the tests use to seed buckets and queues and to read them back. Each test seeds its data,
 * calls run once, then compares the sorted file names in the temp folder and the sorted keys of
 * its bucket.
 */
package tenx.common.channels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.curator.test.TestingServer;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import tenx.stubs.LocalHosts;

/**
 * The channel-s3 and channel-sqs jobs through ChennelExecutor, against S3Proxy (standing in for
 * S3, checking a fixed access/secret pair) and ElasticMQ (standing in for SQS) behind the
 * launcher's one front address, and an in-process ZooKeeper.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class AwsChannelsTest {
	/**
	 * Hex AES key, set as common.crypto.key and used by enc to encrypt the credentials, so the job
	 * and the test work from the same key.
	 */
	private static final String KEY = "000102030405060708090a0b0c0d0e0f";
	/**
	 * The hosts and clients are static and live for the whole class, so buckets and queues outlive
	 * a test; each test therefore uses its own bucket name.
	 */
	private static TestingServer _zk;
	private static S3Proxy _s3p;
	private static SQSRestServer _mq;
	private static AmazonS3 _s3;
	private static AmazonSQS _sqs;

	/**
	 * Fresh for each test; run replaces the DIR placeholder in the instructions with this path.
	 */
	@TempDir
	Path _dir;

	@BeforeAll
	public static void startHosts() throws Exception {
		// Keeps the ZooKeeper admin HTTP server from starting and taking its port.
		System.setProperty("zookeeper.admin.enableServer", "false");
		System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
		_zk = new TestingServer();
		// Objects live in the in-memory transient store, requests must be signed with the ak/sk
		// pair, and port 0 lets the proxy pick a free port that getPort reports.
		_s3p = S3Proxy.builder()
				.blobStore(ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore())
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "ak", "sk")
				.endpoint(URI.create("http://127.0.0.1:0")).build();
		_s3p.start();
		_mq = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start();
		// waitUntilStarted blocks until ElasticMQ is bound, so the port read here is the real one.
		int mqPort = _mq.waitUntilStarted().localAddress().getPort();
		// Both backend ports go to LocalHosts.front, whose own local port becomes the single
		// endpoint for S3 and SQS alike.
		String ep = "http://127.0.0.1:" + LocalHosts.front(0, _s3p.getPort(), mqPort).getLocalPort();
		System.setProperty("common.zookeeper.connect", _zk.getConnectString());
		System.setProperty("common.channels.aws.endpoint", ep);
		System.setProperty("common.channels.aws.region", "us-east-1");
		System.setProperty("common.crypto.key", KEY);
		AWSStaticCredentialsProvider cr = new AWSStaticCredentialsProvider(new BasicAWSCredentials("ak", "sk"));
		EndpointConfiguration ec = new EndpointConfiguration(ep, "us-east-1");
		// Path-style access puts the bucket name in the URL path, since the endpoint is a bare IP
		// address with no per-bucket host names.
		_s3 = AmazonS3ClientBuilder.standard().withCredentials(cr).withEndpointConfiguration(ec)
				.withPathStyleAccessEnabled(true).build();
		_sqs = AmazonSQSClientBuilder.standard().withCredentials(cr).withEndpointConfiguration(ec).build();
	}

	@AfterAll
	public static void stopHosts() throws Exception {
		// Stops the hosts in the reverse order of starting them.
		_mq.stopAndWait();
		_s3p.stop();
		_zk.close();
	}

	@Test
	public void s3JobDownloadsMatchedFilesDirectlyUnderRootRenamesThemAndUnzipsButLeavesAFailedOne() throws Exception {
		_s3.createBucket("bkt");
		// The zip has one entry, inner.txt, so after the unzip action the folder should hold
		// inner.txt and not a.zip.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("inner.txt"));
			z.write("in zip".getBytes());
		}
		ObjectMetadata m = new ObjectMetadata();
		// Giving the length lets the v1 client stream the bytes instead of buffering them to find
		// the size.
		m.setContentLength(zip.size());
		_s3.putObject("bkt", "in/a.zip", new ByteArrayInputStream(zip.toByteArray()), m);
		// Under root "in", b.csv and e.csv match the csv mask and c.txt matches no mask;
		// in/sub/d.csv sits below the root level and top.csv lies outside it.
		for (String k : List.of("in/b.csv", "in/c.txt", "in/e.csv", "in/sub/d.csv", "top.csv"))
			_s3.putObject("bkt", k, "x,y");
		// e.csv is in the destination already: its key is left for a later run
		new File(_dir.toFile(), "e.csv").createNewFile();

		// The first instruction takes a.zip and unpacks it; the second takes any csv as it is.
		run("channel-s3", "s3job", "'bucketName':'bkt','rootPath':'in'",
				"{'includeMask':['a[.]zip'],'action':{'type':'downloadfile','destination':'DIR','unzip':true}},"
						+ "{'includeMask':['.*[.]csv'],'action':{'type':'downloadfile','destination':'DIR','unzip':false}}");

		// b.csv was downloaded, e.csv is the empty file made beforehand, and inner.txt came out of
		// a.zip, which is not kept itself.
		assertEquals("[b.csv, e.csv, inner.txt]", names());
		// Each downloaded key is renamed in place with a zk-backlog- prefix. e.csv keeps its key
		// because its download failed, and the unmatched keys stay as they were.
		assertEquals("[in/c.txt, in/e.csv, in/sub/d.csv, in/zk-backlog-a.zip, in/zk-backlog-b.csv, top.csv]", keys("bkt"));
	}

	@Test
	public void sqsJobDownloadsTheObjectOfATakenEventAndDeletesEveryMessageButAFailedOne() throws Exception {
		_s3.createBucket("events");
		_s3.putObject("events", "up/data.csv", "1,2");
		_s3.putObject("events", "up/skip.txt", "no");
		String url = _sqs.createQueue("q").getQueueUrl();
		// up/gone.csv is not in the bucket: its message stays in the queue, hidden until a later run
		for (String k : List.of("up/skip.txt", "up/data.csv", "up/gone.csv"))
			_sqs.sendMessage(url, "{\"Records\":[{\"s3\":{\"bucket\":{\"name\":\"events\"},"
					+ "\"object\":{\"key\":\"" + k + "\",\"size\":3}}}]}");

		// The condition keeps only .csv names, and run turns the backticks into single quotes. The
		// 30 s visibility timeout keeps a failed message hidden past the end of the test.
		run("channel-sqs", "sqsjob", "'queueName':'q','messageType':'s3','messageVisibilityTimeOutInSec':30",
				"{'condition':'endsWith(sqs-state.fileName, `.csv`)',"
						+ "'action':{'type':'downloadfile','destination':'DIR','unzip':false}}");

		// Only data.csv both passes the condition and exists in the bucket.
		assertEquals("[data.csv]", names());
		// Its key gains the zk-backlog- prefix, while skip.txt, which failed the condition, is
		// left alone.
		assertEquals("[up/skip.txt, up/zk-backlog-data.csv]", keys("events"));
		Map<String, String> a = _sqs.getQueueAttributes(url, List.of("All")).getAttributes();
		// 0 visible and 1 in flight: the skip.txt and data.csv messages were deleted, and only the
		// up/gone.csv one is still hidden.
		assertEquals("0 1", a.get("ApproximateNumberOfMessages") + " " + a.get("ApproximateNumberOfMessagesNotVisible"));
	}

	/**
	 * Builds the job JSON with persistent false, so execute returns after its pass and the
	 * assertions can follow it directly; the keys ending in .xkcd carry the credentials encrypted
	 * by enc.
	 */
	private void run(String type, String jobId, String connection, String instructions) throws Exception {
		// The replacements run in order. DIR goes first, with backslashes turned into slashes so
		// they are not read as JSON escapes. Next ' becomes ", and only then ` becomes ', since
		// doing the backticks first would turn them into double quotes too.
		String json = ("{'type':'" + type + "','jobId':'" + jobId + "','groupId':'g','jobVersion':'1',"
				+ "'instance-id':'" + jobId + "-1','client':'c','project':'p','persistent':false,'minPollCycleInSecs':1,"
				+ "'connectionInfo':{" + connection + ",'accessKey.xkcd':'" + enc("ak") + "','secretKey.xkcd':'"
				+ enc("sk") + "'},'instructions':[" + instructions + "]}")
				.replace("DIR", _dir.toString().replace("\\", "/")).replace('\'', '"').replace('`', '\'');
		new ChennelExecutor(json, "test").execute();
	}

	private static String enc(String s) throws Exception {
		// AES in ECB mode with PKCS5 padding under KEY, then Base64; "ak" pads to one 16-byte
		// block, which encodes to 24 characters.
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY), "AES"));
		return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes()));
	}

	private String names() {
		// A TreeSet sorts the names, so the result does not depend on listing order and prints as
		// "[a, b]".
		TreeSet<String> n = new TreeSet<>();
		for (File f : _dir.toFile().listFiles())
			n.add(f.getName());
		return n.toString();
	}

	private static String keys(String bucket) {
		TreeSet<String> k = new TreeSet<>();
		// A single listObjectsV2 call returns up to 1000 keys, more than these buckets hold.
		for (S3ObjectSummary o : _s3.listObjectsV2(bucket).getObjectSummaries())
			k.add(o.getKey());
		return k.toString();
	}
}
