/*
 * Starts s3proxy once on an in-memory blob store behind HTTPS and points the AWS SDK's us-east-1
 * region at it. It then registers two connections and seeds one bucket. The first generation's S3
 * reader, writer, connection test action and remote file view all run against it. The proxy, the
 * client and the bucket contents are shared by every test. The writer adds objects only under
 * out/, which the listing test does not read, and the refused upload writes nothing.
 */
package com.solrevex.cloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.amazon.s3.AmazonS3Connection;
import com.solrevex.operator.amazon.s3.AmazonS3FileSystemView;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.actions.ActionResult;

/** The S3 operators of the first generation against s3proxy (in process, HTTPS on 127.0.0.1). */
class AmazonS3Test {

	private static S3Proxy proxy;
	private static AmazonS3 client;

	@BeforeAll
	static void start() throws Exception {
		// The transient provider keeps blobs in memory, so each run starts with an empty store.
		BlobStoreContext store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
		// Port 0 lets the system pick a free port, which getSecurePort reads back when the regions
		// file is written. The key store comes from CloudTestSupport.
		proxy = S3Proxy.builder().blobStore(store.getBlobStore())
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "AKID", "s3cret")
				.secureEndpoint(URI.create("https://127.0.0.1:0"))
				.keyStore(CloudTestSupport.KEY_STORE.getPath(), "standin").build();
		proxy.start();
		// Waits until the proxy reports STARTED, since the port read below and every request
		// depend on it running.
		while (!"STARTED".equals(proxy.getState())) {
			Thread.sleep(10);
		}
		// the SDK takes the endpoint of each region from this file (it has no endpoint setting of its own)
		Path regions = Files.createTempFile("regions", ".xml");
		Files.writeString(regions, "<XmlFile><Regions><Region><Name>us-east-1</Name><Endpoint><ServiceName>s3</ServiceName>"
				+ "<Http>false</Http><Https>true</Https><Hostname>127.0.0.1:" + proxy.getSecurePort()
				+ "</Hostname></Endpoint></Region></Regions></XmlFile>");
		// This is set before any connection is created, so the client built below resolves
		// us-east-1 to the proxy.
		System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.toString());

		CloudTestSupport.connection("cloud-amazon-s3", "s3", Map.of("access_key_id", "AKID", "secret_key", "s3cret", "region", "us-east-1", "delimiter", "/"));
		// This connection matches s3 except for the secret key, which lets the test action be
		// shown to fail.
		CloudTestSupport.connection("cloud-amazon-s3", "wrong", Map.of("access_key_id", "AKID", "secret_key", "guess", "region", "us-east-1", "delimiter", "/"));
		// The seeding client comes from the plug-in's own connection, so setup already exercises
		// its endpoint and credentials.
		client = connection("s3").createConnection();
		client.createBucket("reports");
		// The three keys give a folder with a subfolder, a file in that folder and a file at the
		// bucket root. summary.csv is 8 bytes long.
		put("2024/summary.csv", "a,b\n1,2\n");
		put("2024/q1/jan.csv", "x\n");
		put("readme.txt", "hello");
	}

	@AfterAll
	static void stop() throws Exception {
		proxy.stop();
	}

	private static AmazonS3Connection connection(String name) throws Exception {
		return ConfigurationManager.getInstance().lookup("cloud-amazon-s3", name, null);
	}

	private static void put(String key, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ObjectMetadata metadata = new ObjectMetadata();
		// Setting the length up front lets the SDK stream the bytes without buffering them to
		// learn the size.
		metadata.setContentLength(bytes.length);
		client.putObject("reports", key, new ByteArrayInputStream(bytes), metadata);
	}

	@Test
	void readerDeliversTheObjectAsAFile() throws Exception {
		Operator reader = CloudTestSupport.operator("amazon_s3_reader");
		reader.setParameter("connection", "s3");
		// The first path segment is the bucket, and the rest is the key.
		reader.setParameter("file", "/reports/2024/summary.csv");
		reader.doWork();
		BufferedFileObject file = reader.getOutputPorts().getPortByName("file").getDataOrNull();
		assertEquals("a,b\n1,2\n", new String(file.getBuffer(), StandardCharsets.UTF_8));
	}

	@Test
	void readerNamesAMissingObjectAndItsBucket() throws Exception {
		Operator reader = CloudTestSupport.operator("amazon_s3_reader");
		reader.setParameter("connection", "s3");
		reader.setParameter("file", "/reports/2023/none.csv");
		UserError error = assertThrows(UserError.class, reader::doWork);
		assertEquals("amazon.request_reject.not_found", error.getErrorKey());
		// The error arguments are the key first, then the bucket.
		assertArrayEquals(new Object[] { "2023/none.csv", "reports" }, error.getArguments());
	}

	@Test
	void writerUploadsTheFileWithTheProcessEncodingAndPassesItOn() throws Exception {
		Operator writer = CloudTestSupport.operator("amazon_s3_writer");
		writer.setParameter("connection", "s3");
		writer.setParameter("file", "/reports/out/result.txt");
		writer.setParameter("content_type", "text/plain");
		// Non-ASCII text shows that the bytes arrive unchanged. Only the presence of a content
		// encoding is asserted, not its value.
		BufferedFileObject file = new BufferedFileObject("résumé".getBytes(StandardCharsets.UTF_8));
		writer.getInputPorts().getPortByName("file").receive(file);
		writer.doWork();

		S3Object stored = client.getObject("reports", "out/result.txt");
		assertEquals("résumé", new String(stored.getObjectContent().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("text/plain", stored.getObjectMetadata().getContentType());
		assertNotNull(stored.getObjectMetadata().getContentEncoding());
		// The writer passes the very same object on to its output port.
		assertTrue(file == writer.getOutputPorts().getPortByName("file").getDataOrNull());
	}

	@Test
	void writerRefusesAnEmptyPathSegmentBeforeUploading() throws Exception {
		Operator writer = CloudTestSupport.operator("amazon_s3_writer");
		writer.setParameter("connection", "s3");
		// The empty segment between the two slashes must be refused.
		writer.setParameter("file", "/reports/a//b.txt");
		writer.getInputPorts().getPortByName("file").receive(new BufferedFileObject(new byte[] { 1 }));
		UserError error = assertThrows(UserError.class, writer::doWork);
		assertEquals("amazon.path_delimiter", error.getErrorKey());
		// Nothing exists under a/, which shows the check happens before any upload.
		assertTrue(client.listObjects("reports", "a/").getObjectSummaries().isEmpty());
	}

	@Test
	void testActionAcceptsTheRightKeyAndRefusesAWrongOne() throws Exception {
		assertEquals(ActionResult.Result.SUCCESS, connection("s3").getTestAction().doWork().getResult());
		assertEquals(ActionResult.Result.FAILURE, connection("wrong").getTestAction().doWork().getResult());
		assertNotNull(connection("s3").getActions());
	}

	@Test
	void remoteViewListsBucketsThenFoldersAndFiles() throws Exception {
		Operator reader = CloudTestSupport.operator("amazon_s3_reader");
		reader.setParameter("connection", "s3");
		// The view comes from the file parameter and uses the connection set just before.
		AmazonS3FileSystemView view = (AmazonS3FileSystemView) ((ParameterTypeRemoteFile) reader.getParameterType("file"))
				.getFileSystemView();
		view.checkFileSystemAvailability();
		RemoteFile root = view.getRootDirectory();
		// The root is a virtual folder whose children are the buckets.
		assertEquals("/Amazon S3", root.getPath());
		assertEquals(List.of("/Amazon S3/reports"), paths(view.getRemoteFiles(root)));

		RemoteFile[] year = view.getRemoteFiles(new RemoteFile("/Amazon S3/reports/2024"));
		// With the delimiter /, the prefix 2024/q1/ appears as a folder listed before the file.
		// jan.csv below it is not listed at this level.
		assertEquals(List.of("/Amazon S3/reports/2024/q1", "/Amazon S3/reports/2024/summary.csv"), paths(year));
		assertTrue(year[0].isDirectory());
		// 8 is the byte length of the text put under 2024/summary.csv during setup.
		assertEquals(8, year[1].length());
		// The parent of year[0] is the 2024 folder, and that folder's parent is the bucket.
		assertEquals("/Amazon S3/reports", view.getParentDirectory(year[0].getParentFile()).getPath());
	}

	private static List<String> paths(RemoteFile[] files) {
		return java.util.Arrays.stream(files).map(RemoteFile::getPath).collect(Collectors.toList());
	}
}
