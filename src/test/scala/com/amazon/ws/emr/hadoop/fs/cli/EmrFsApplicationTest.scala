/*
 * End-to-end tests of the EMRFS command line. Each test passes an argument list through
 * ProgramOptionsParser into EmrFsApplication, captures what it prints, and checks side effects
 * with its own S3, DynamoDB and SQS clients aimed at the endpoints set in emrfs-site.xml. Table,
 * bucket and queue names share a random suffix. JUnit makes a new instance for each test method,
 * so each test gets a fresh suffix. Tests that create a metadata table end by running
 * delete-metadata on it.
 */
package com.amazon.ws.emr.hadoop.fs.cli

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.file.Files
import java.util.UUID

import com.amazon.ws.emr.hadoop.fs.EmrFsStore.MetadataFile
import com.amazon.ws.emr.hadoop.fs.EmrFsStore.MetadataFile.State
import com.amazon.ws.emr.hadoop.fs.cli.options.ProgramOptionsParser
import com.amazon.ws.emr.hadoop.fs.consistency.ItemKeys
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.NativeDynamoDBEntityStore
import com.amazon.ws.emr.hadoop.fs.guice.S3CallOverriders
import com.amazon.ws.emr.hadoop.fs.util.AWSEndpointUtils
import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import org.apache.hadoop.conf.Configuration
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._

/**
 * Each command run as Program runs it: parsed, then handed to EmrFsApplication with its own clients,
 * which the settings in emrfs-site.xml point at the stand-ins.
 */
class EmrFsApplicationTest {
  /**
   * Credentials and endpoints for every client in this class come from emrfs-site.xml on the test
   * classpath.
   */
  private val conf = new Configuration
  conf.addResource("emrfs-site.xml")
  private val credentials = new AWSStaticCredentialsProvider(
    new BasicAWSCredentials(conf.get("fs.s3.awsAccessKeyId"), conf.get("fs.s3.awsSecretAccessKey")))
  private val s3 = {
    val builder = AmazonS3ClientBuilder.standard().withCredentials(credentials)
    // Each overrider built from the configuration adjusts the builder before build(), so these
    // direct S3 calls reach the endpoint the application itself uses.
    S3CallOverriders.getS3CallOverriders(conf, null).foreach(_.accept(builder))
    builder.build()
  }
  /**
   * The endpoint comes from the configuration, and us-east-1 is the signing region passed with it.
   */
  private val dynamoDB = AmazonDynamoDBClientBuilder.standard().withCredentials(credentials)
    .withEndpointConfiguration(new com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration(
      AWSEndpointUtils.getEndpoint("dynamodb", conf), "us-east-1")).build()
  /**
   * Eight characters of a UUID, so a table is named like "cli-1a2b3c4d".
   */
  private val suffix = UUID.randomUUID().toString.take(8)
  private val table = "cli-" + suffix

  /**
   * Scala's Console.out is separate from System.out, so both are redirected: Java code and Scala
   * println land in the same buffer. The finally block restores System.out even when run() throws.
   * The exception then propagates to assertUnrecoverable, and any output is discarded.
   */
  private def emrfs(args: String*): String = {
    val out = new ByteArrayOutputStream()
    val systemOut = System.out
    System.setOut(new PrintStream(out, true))
    try {
      Console.withOut(out) {
        new EmrFsApplication(ProgramOptionsParser.parse(args.toArray)).run()
      }
    } finally {
      System.setOut(systemOut)
    }
    out.toString("UTF-8")
  }

  /**
   * Builds and initializes a new store with ETag verification on each time it is called. It reads
   * the same table the commands write.
   */
  private def store = {
    val s = new NativeDynamoDBEntityStore(dynamoDB).withTableName(table).withEtagVerification(true)
    s.initialize()
    s
  }

  /**
   * Returns None when retrieve finds no item (null). Otherwise it parses the payload as
   * MetadataFile and returns its state.
   */
  private def state(bucket: String, key: String): Option[State] =
    Option(store.retrieve(ItemKeys.toItemKey(bucket, key))).map(e => MetadataFile.parseFrom(e.getPayload).getState)

  @Test
  def metadataStoreLifecycle(): Unit = {
    assertTrue(emrfs("create-metadata", "-m", table, "-r", "5", "-w", "3").contains("read-capacity: 5"))
    // linesIterator.contains needs a whole line equal to the table name, not a substring.
    assertTrue(emrfs("list-metadata-stores").linesIterator.contains(table))
    emrfs("set-metadata-capacity", "-m", table, "-r", "7", "-w", "4")
    val described = emrfs("describe-metadata", "-m", table)
    assertTrue(described.contains("read-capacity: 7") && described.contains("write-capacity: 4"))
    assertTrue(emrfs("delete-metadata", "-m", table).contains("has been removed"))
    assertFalse(emrfs("list-metadata-stores").linesIterator.contains(table))
  }

  @Test
  def diffImportSyncAndDeleteTrackTheTree(): Unit = {
    val bucket = "cli-tree-" + suffix
    s3.createBucket(bucket)
    Seq("dir/a.txt", "dir/b.txt", "dir/sub/c.txt").foreach(k => s3.putObject(bucket, k, k))
    // The table has to exist before the direct store.create below writes an entry that exists only
    // in metadata.
    emrfs("create-metadata", "-m", table)
    // only in metadata
    store.create(new Entity(ItemKeys.toItemKey(bucket, "dir/gone.txt"),
      MetadataFile.newBuilder().setState(State.PUT).setVersion(1).build().toByteArray))

    // Import records every object under the prefix as DISCOVERED and also writes an entry for
    // "dir/sub" with isDirectory set.
    emrfs("import", "-m", table, s"s3://$bucket/dir")
    assertEquals(Some(State.DISCOVERED), state(bucket, "dir/sub/c.txt"))
    assertTrue(MetadataFile.parseFrom(store.retrieve(ItemKeys.toItemKey(bucket, "dir/sub")).getPayload).getIsDirectory)

    // Overwriting a.txt changes its ETag, so diff reports a MISMATCH. new.txt exists only in S3,
    // gone.txt only in metadata, and b.txt is unchanged, each shown in its own console colour.
    // Passing diff as the assertion message prints the output if a check fails.
    s3.putObject(bucket, "dir/a.txt", "changed")
    s3.putObject(bucket, "dir/new.txt", "new")
    val diff = emrfs("diff", "-m", table, s"s3://$bucket/dir")
    assertTrue(diff, diff.contains(s"MISMATCH ${Console.MAGENTA}$bucket/dir/a.txt"))
    assertTrue(diff, diff.contains(s"${Console.GREEN}$bucket/dir/new.txt"))
    assertTrue(diff, diff.contains(s"${Console.RED}$bucket/dir/gone.txt"))
    assertTrue(diff, diff.contains(s"${Console.BLUE}$bucket/dir/b.txt"))

    // After sync, new.txt is recorded, gone.txt's entry is removed entirely (None, not DELETED),
    // and a.txt's stored ETag equals S3's.
    emrfs("sync", "-m", table, s"s3://$bucket/dir")
    assertEquals(Some(State.DISCOVERED), state(bucket, "dir/new.txt"))
    assertEquals(None, state(bucket, "dir/gone.txt"))
    assertEquals(s3.getObjectMetadata(bucket, "dir/a.txt").getETag,
      store.retrieve(ItemKeys.toItemKey(bucket, "dir/a.txt")).getEtag)

    // at the bucket root, whose own entry import writes
    s3.putObject(bucket, "top.txt", "top")
    emrfs("import", "-m", table, s"s3://$bucket/")
    // top.txt was imported as DISCOVERED and is now gone from S3. Sync keeps its entry but marks
    // it DELETED, unlike gone.txt above, and leaves the "dir/sub" directory entry DISCOVERED.
    s3.deleteObject(bucket, "top.txt")
    assertTrue(emrfs("sync", "-m", table, s"s3://$bucket/").contains("Done syncing"))
    assertEquals(Some(State.DELETED), state(bucket, "top.txt"))
    assertEquals(Some(State.DISCOVERED), state(bucket, "dir/sub"))

    // Deleting a prefix removes its files and the prefix's own directory entry, but leaves entries
    // outside it such as dir/a.txt.
    emrfs("delete", "-m", table, s"s3://$bucket/dir/sub")
    assertEquals(None, state(bucket, "dir/sub/c.txt"))
    assertEquals(None, state(bucket, "dir/sub"))
    assertTrue(state(bucket, "dir/a.txt").isDefined)
    // The 1100 ms pause puts every entry written so far more than one second in the past. The
    // time-based delete with no path then empties the whole table.
    Thread.sleep(1100)
    emrfs("delete", "-m", table, "-t", "1", "-u", "seconds")
    assertTrue(store.dump().isEmpty)
    emrfs("delete-metadata", "-m", table)
  }

  @Test
  def ttlIsValidatedAndPopulatedOnDeletedEntries(): Unit = {
    emrfs("create-metadata", "-m", table)
    // A DELETED entry written directly with no deletion TTL.
    store.create(new Entity(ItemKeys.toItemKey("b", "deleted.txt"),
      MetadataFile.newBuilder().setState(State.DELETED).setVersion(1).build().toByteArray))
    assertTrue(emrfs("validate-ttl", "-m", table).contains("Deleted entry without TTL"))
    // populate-ttl with a 60 expiration gives the entry a TTL, so a second validate-ttl finds
    // nothing to report.
    emrfs("populate-ttl", "-m", table, "--ttl-expiration", "60")
    assertFalse(emrfs("validate-ttl", "-m", table).contains("without TTL"))
    assertNotNull(store.retrieve(ItemKeys.toItemKey("b", "deleted.txt")).getDeletionTTL)
    emrfs("delete-metadata", "-m", table)
  }

  @Test
  def readSqsToFileThenDeleteQueue(): Unit = {
    val queue = "cli-" + suffix
    // SQS gets its endpoint from the same configuration as DynamoDB.
    val sqs = new com.amazonaws.services.sqs.AmazonSQSClient(credentials)
    sqs.setEndpoint(AWSEndpointUtils.getEndpoint("sqs", conf))
    val url = sqs.createQueue(queue).getQueueUrl
    sqs.sendMessage(url, "first")
    sqs.sendMessage(url, "second")
    val file = File.createTempFile("read-sqs", ".txt")
    file.deleteOnExit()

    emrfs("read-sqs", "-q", queue, "-o", file.getPath)
    // Lines are sorted before comparison, so the order in which the messages are read does not
    // matter.
    assertEquals(Seq("first", "second"), Files.readAllLines(file.toPath).toSeq.sorted)

    emrfs("delete-sqs", "-q", queue)
    // Once the queue is deleted, a second delete-sqs must fail with the exact unrecoverable
    // message.
    assertUnrecoverable(s"SQS queue $queue does not exist", "delete-sqs", "-q", queue)
  }

  @Test
  def missingTableIsUnrecoverable(): Unit = {
    // This test never creates the table, and its suffix is fresh, so the name cannot exist.
    assertUnrecoverable(s"Metadata '$table' does not exist", "describe-metadata", "-m", table)
    assertUnrecoverable(s"Metadata '$table' does not exist", "delete-metadata", "-m", table)
  }

  /**
   * fail() throws AssertionError, which this catch does not match, so a command that succeeds
   * fails the test. Other exception types also propagate, and the message must match exactly.
   */
  private def assertUnrecoverable(message: String, args: String*): Unit = {
    try {
      emrfs(args: _*)
      fail("no failure for " + args.mkString(" "))
    } catch {
      case e: UnrecoverableSituationException => assertEquals(message, e.getMessage)
    }
  }
}
