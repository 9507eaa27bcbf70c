package com.amazon.ws.emr.hadoop.fs.cli

import com.amazon.ws.emr.hadoop.fs.EmrFsStore.MetadataFile
import com.amazon.ws.emr.hadoop.fs.EmrFsStore.MetadataFile.State
import com.amazon.ws.emr.hadoop.fs.consistency.ItemKeys
import com.amazon.ws.emr.hadoop.fs.dynamodb.{Entity, EntityStore, ItemKey}

import scala.collection.{mutable, _}
import scala.collection.JavaConversions._

class MetadataSyncer(entityStore: EntityStore[Entity]) {
  /**
    * Syncs the metadata keys in the base path, with the values returned from S3 Lister.
    *
    * @return sync result
    */
  def syncPath(bucketName: String, basePath: String, s3ItemSet: immutable.Set[S3Item]): SyncResult = {
    val queryKey = getQueryKey(bucketName, basePath)
    val keysToEntity = collection.mutable.Map[String, Entity]() ++ entityStore.list(queryKey).map(e => ItemKeys.getS3Key(e.getItemKey) -> e).toMap
    val keyToETag = s3ItemSet.map(s3item => s3item.key -> s3item.etag).toMap

    // build the final set of desired keys
    val keySet = mutable.Set[String]() ++ s3ItemSet.map(_.key)

    // compute delete markers first
    var keysToRemove = keysToEntity.keySet.diff(keySet)

    // keep the base path if it is a directory marker that isn't marked deleted
    if (keysToRemove.contains(basePath)) {
      // basePath is in keysToRemove only if it is a key of keysToEntity, so this get always finds
      // an entry.
      val baseMetadataFile = MetadataFile.parseFrom(keysToEntity.get(basePath).get.getPayload)
      if (baseMetadataFile.getIsDirectory && baseMetadataFile.getState != State.DELETED) {
        keysToRemove -= basePath
      }
    }

    val entitiesToRemove = mapAsJavaMap(keysToEntity.filterKeys(keysToRemove.contains)).values

    // remove first, then add
    entityStore.delete(entitiesToRemove.map(e => e.getItemKey))

    // add all keys in s3 but not in metadata
    val keysToAdd = keySet.diff(keysToEntity.keySet)

    // fix all keys marked for deletion, and keys with mismatching etags. don't update keys that are up to date.
    val entitiesToOverwrite = keysToEntity.filter { case (key, entity) =>
      // keySet holds exactly the keys of s3ItemSet, so this check also ensures keyToETag(key) in
      // shouldOverwriteEntity cannot throw.
      keySet.contains(key) && shouldOverwriteEntity(key, entity, keyToETag)
    }

    // Every created entity shares this payload: a non-directory entry in DISCOVERED state, version
    // 1.
    val payloadBytes = MetadataFile.newBuilder()
      .setIsDirectory(false)
      .setState(State.DISCOVERED)
      .setVersion(1)
      .build()
      .toByteArray


    // Overwritten entries are recreated under the same item key rather than updated.
    val finalKeySet = keysToAdd.union(entitiesToOverwrite.keySet)
    val entitiesToCreate = finalKeySet.map { key =>
      val itemKey = ItemKeys.toItemKey(bucketName, key)
      val eTag = keyToETag.get(key)
      if (eTag.isDefined) {
        new Entity(itemKey, payloadBytes).withEtag(eTag.get)
      } else {
        new Entity(itemKey, payloadBytes)
      }
    }

    entityStore.create(entitiesToCreate)
    // Only removed non-directory entries count toward removedCount.
    val relevantRemoved: List[Entity] = entitiesToRemove.toList.filter(isRelevantRemovalEntity)
    // Ignored means entries left untouched. For example, 10 entries with 2 overwritten and 3
    // removed gives 5.
    new SyncResult(keysToEntity.size - entitiesToOverwrite.size - entitiesToRemove.size,
      keysToAdd.size, entitiesToOverwrite.size, relevantRemoved.size)
  }

  /**
   * DELETED entries are always rewritten. Other entries are rewritten only when they hold an etag
   * that differs from S3, so entries without an etag are kept.
   */
  private def shouldOverwriteEntity(key: String, entity: Entity, keyToEtag: immutable.Map[String, String]): Boolean = {
    val state = MetadataFile.parseFrom(entity.getPayload).getState
    if (state == State.DELETED) {
      return true
    }

    // overwrite if it has etag that doesn't match s3
    entity.getEtag != null && (entity.getEtag != keyToEtag(key))
  }

  private def isRelevantRemovalEntity(entity: Entity) : Boolean = {
    val metadataFile = MetadataFile.parseFrom(entity.getPayload())
    return !metadataFile.getIsDirectory
  }

  /**
   * A prefix ending in '/' queries on the hash and range keys joined by '/'. Other prefixes use
   * the item key unchanged.
   */
  private def getQueryKey(bucketName: String, prefix: String): ItemKey = {
    if (prefix.endsWith("/")) {
      val itemKey = ItemKeys.toItemKey(bucketName, prefix)
      new ItemKey(itemKey.getHashKey + "/" + itemKey.getRangeKey) // join hash key and range key with a slash
    } else {
      ItemKeys.toItemKey(bucketName, prefix)
    }
  }
}

class SyncResult(val ignoredCount: Long, val createdCount: Long, val overwriteCount: Long, val removedCount: Long)
