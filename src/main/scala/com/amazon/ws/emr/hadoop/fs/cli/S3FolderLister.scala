package com.amazon.ws.emr.hadoop.fs.cli

import com.amazon.ws.emr.hadoop.fs.s3.S3ObjectListing
import com.amazon.ws.emr.hadoop.fs.s3.lite.AmazonS3Lite
import com.amazonaws.services.s3.model.{ListObjectsV2Request, S3ObjectSummary}
import com.amazon.ws.emr.hadoop.fs.util.S3UriUtils
import org.apache.hadoop.fs.Path

import scala.collection.JavaConversions._
import scala.collection.{immutable, mutable}

class S3FolderLister(s3: AmazonS3Lite) {
  def list(
            s3Path: String,
            consumer: (String, immutable.Set[S3Item]) => Unit): Unit = {

    val path: Path = new Path(s3Path)
    val prefix = S3UriUtils.pathToKey(path)
    val bucketName = S3UriUtils.pathToBucket(path)
    val listObjectsRequest = new ListObjectsV2Request()
      .withBucketName(bucketName)
      .withPrefix(prefix)

    // key set associated with a given folder
    val prefixToKeySet = mutable.Map[String, mutable.Set[S3Item]]()

    // give variables sentinel values
    var lastParentKey = getParentKey(prefix, prefix)
    // Because the base key is seeded here, it always reaches the consumer, with an empty set if no
    // object is tracked.
    prefixToKeySet.put(lastParentKey, mutable.Set[S3Item]())

    for (pair <- new S3ObjectListing(s3, listObjectsRequest)) {
      if (pair.getLeft != null) {
        val objectSummary = pair.getLeft
        if (shouldTrackObject(objectSummary)) {
          val curParentKey = getParentKey(prefix, objectSummary.getKey)
          // The previous folder is flushed when the current folder is neither it nor a descendant
          // of it. Ancestors stay buffered until the end. lastParentKey is always present in the
          // map, so the removal finds it.
          if (!curParentKey.startsWith(lastParentKey)) {
            // parent does not match and is not child, so flush the last parent to the consumer
            consumer(lastParentKey, prefixToKeySet.remove(lastParentKey).get.toSet)
          }
          val keySet = prefixToKeySet.getOrElseUpdate(curParentKey, mutable.Set[S3Item]())
          keySet += new S3Item(objectSummary.getKey, objectSummary.getETag)
          lastParentKey = curParentKey
        }
      } else {
        // The request sets no delimiter, so every entry should be an object summary.
        throw new Exception("Should not be any common prefixes returned")
      }
    }

    // List operation has ended, so flush all the in-memory results to the consumer
    prefixToKeySet.foreach { case (folderName, keySet) =>
      consumer(folderName, keySet.toSet)
    }
  }

  private def shouldTrackObject(objectSummary: S3ObjectSummary): Boolean = {
    // Keys ending in _$folder$ or / are never reported as items.
    !objectSummary.getKey.endsWith("_$folder$") && !objectSummary.getKey().endsWith("/")
  }

  /**
    * @param baseKey base key from the original request
    * @param key key of the object to get the parent key for
    * @return the absolute parent key or the baseKey, whichever is longer
    */
  private def getParentKey(baseKey: String, key: String): String = {
    val idx = key.lastIndexOf('/')

    // an idx of -1 means the key has no slash, so the key itself is used
    val newKey = if (idx < 0) key else key.substring(0, idx + 1)
    // For example, base "logs/app" and key "logs/app1.txt" give "logs/", which is shorter, so
    // "logs/app" is returned.
    if (baseKey.length > newKey.length) baseKey else newKey
  }
}
