package com.amazon.ws.emr.hadoop.fs.cli

import java.util.UUID

import com.amazon.ws.emr.hadoop.fs.guice.S3CallOverriders
import com.amazon.ws.emr.hadoop.fs.s3.lite.AmazonS3LiteClients
import com.amazon.ws.emr.hadoop.fs.s3.lite.configuration.S3Configuration
import com.amazon.ws.emr.hadoop.fs.util.{AWSRegionUtils, EmrFsUtils}
import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.retry.PredefinedRetryPolicies
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.amazonaws.{ClientConfiguration, Protocol}
import org.apache.hadoop.conf.Configuration
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._
import scala.collection.mutable

/** Runs against the S3 stand-in named in emrfs-site.xml, with the client built as EmrFsApplication builds it. */
class S3FolderListerTest {

  @Test
  def listsTheObjectsPutIntoS3ByFolder(): Unit = {
    val conf = new Configuration
    conf.addResource("emrfs-site.xml")
    val credentials = new AWSStaticCredentialsProvider(
      new BasicAWSCredentials(conf.get("fs.s3.awsAccessKeyId"), conf.get("fs.s3.awsSecretAccessKey")))
    val clientConfiguration = new ClientConfiguration()
      .withRetryPolicy(PredefinedRetryPolicies.getDefaultRetryPolicy)
      .withUserAgent(EmrFsUtils.getUserAgent(conf))
      .withProtocol(Protocol.HTTPS)
    // Both clients get the same overriders, so the lister reads the bucket the standard client
    // just wrote.
    val s3Lite = AmazonS3LiteClients.defaultFactory().clientBuilder()
      .s3Configuration(S3Configuration.builder()
        .awsCredentialsProvider(credentials)
        .clientConfiguration(clientConfiguration)
        .build())
      .defaultRegion(AWSRegionUtils.getRegion(conf).getName)
      .overriders(S3CallOverriders.getS3CallOverriders(conf, null))
      .build()

    val builder = AmazonS3ClientBuilder.standard().withCredentials(credentials)
    S3CallOverriders.getS3CallOverriders(conf, null).foreach(_.accept(builder))
    val s3 = builder.build()
    val bucket = "lister-" + UUID.randomUUID()
    s3.createBucket(bucket)
    // The keys ending in "_$folder$" or "/", and "other.txt" outside the prefix, appear under no
    // folder in the expected map below.
    for (key <- Seq("logs/a.txt", "logs/b/c.txt", "logs/b/d.txt", "logs/e_$folder$", "logs/f/", "other.txt")) {
      s3.putObject(bucket, key, "")
    }

    // put overwrites, so if the lister reported a folder twice, only its last item set would be
    // kept.
    val folders = mutable.Map[String, Set[String]]()
    new S3FolderLister(s3Lite).list(s"s3://$bucket/logs",
      (folder, items) => folders.put(folder, items.map(_.key)))

    // "logs", the path as given, is reported with no items. "logs/" holds only a.txt, and
    // "logs/b/" holds c.txt and d.txt; no "logs/f/" folder is expected.
    assertEquals(Map(
      "logs" -> Set(),
      "logs/" -> Set("logs/a.txt"),
      "logs/b/" -> Set("logs/b/c.txt", "logs/b/d.txt")), folders.toMap)
  }
}
