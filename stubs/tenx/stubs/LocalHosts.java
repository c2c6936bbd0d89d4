package tenx.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Launcher of the local hosts for runs, all on loopback: ZooKeeper (the real server, 2181),
 * GreenMail's IMAP (3143) and SMTP (3025) servers, and the stand-ins S3Proxy for S3 (8001, in
 * memory, no authorization) and ElasticMQ for SQS (9324), both reached through one address (4566)
 * as the one setting common.channels.aws.endpoint needs. Prints the app.properties lines that
 * point at them, then waits until killed.
 */
public class LocalHosts {

	private interface Io {
		void run() throws Exception;
	}

	public static void main(String[] args) throws Exception {
		// ZooKeeper's admin server is built for another Jetty than the one S3Proxy brings.
		System.setProperty("zookeeper.admin.enableServer", "false");
		TestingServer zk = new TestingServer(new InstanceSpec(null, 2181, -1, -1, true, -1, -1, -1,
				Map.of("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);

		GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(3143, "127.0.0.1", "imap"),
				new ServerSetup(3025, "127.0.0.1", "smtp") });
		mail.start();
		mail.setUser("user@localhost", "user@localhost", "secret");

		S3Proxy s3 = S3Proxy.builder()
				.blobStore(ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore())
				.awsAuthentication(AuthenticationType.NONE, null, null)
				.endpoint(URI.create("http://127.0.0.1:8001")).build();
		s3.start();
		SQSRestServerBuilder.withInterface("127.0.0.1").withPort(9324).start().waitUntilStarted();
		front(4566, 8001, 9324);

		System.out.println("# app.properties for the local hosts (IMAP 127.0.0.1:3143 and SMTP 127.0.0.1:3025,"
				+ " user user@localhost, password secret)");
		System.out.println("common.zookeeper.connect=" + zk.getConnectString());
		System.out.println("common.channels.aws.endpoint=http://127.0.0.1:4566");
		System.out.println("common.channels.aws.region=us-east-1");
		System.out.println("common.crypto.key=000102030405060708090a0b0c0d0e0f");
		Thread.currentThread().join();
	}

	/**
	 * Listens on the loopback port and hands each connection to ElasticMQ when its first request
	 * is an SQS call (a POST of a form or with an X-Amz-Target: AmazonSQS.* header), else to S3Proxy. The
	 * SDK keeps S3 and SQS calls on separate connections.
	 */
	public static ServerSocket front(int port, int s3Port, int sqsPort) throws Exception {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket c = ss.accept();
				daemon(() -> route(c, s3Port, sqsPort));
			}
		});
		return ss;
	}

	private static void route(Socket c, int s3Port, int sqsPort) throws Exception {
		try (c) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				head.write(b);
				if (b == '\n' && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
					break;
			}
			String h = head.toString(StandardCharsets.ISO_8859_1).toLowerCase();
			boolean sqs = h.startsWith("post ") && (h.contains("\ncontent-type: application/x-www-form-urlencoded")
					|| h.contains("\nx-amz-target: amazonsqs."));
			try (Socket t = new Socket(InetAddress.getLoopbackAddress(), sqs ? sqsPort : s3Port)) {
				t.getOutputStream().write(head.toByteArray());
				daemon(() -> {
					in.transferTo(t.getOutputStream());
					t.shutdownOutput();
				});
				t.getInputStream().transferTo(c.getOutputStream());
			}
		}
	}

	private static void daemon(Io io) {
		Thread th = new Thread(() -> {
			try {
				io.run();
			} catch (Exception e) {
				// the connection ended
			}
		});
		th.setDaemon(true);
		th.start();
	}
}
