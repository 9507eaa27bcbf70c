package com.amazon.ws.emr.hadoop.fs.cli

import java.util.Collections
import java.util.concurrent._
import java.util.concurrent.atomic.AtomicLong

import com.amazon.ws.emr.hadoop.fs.EmrFsStore.MetadataFile
import com.amazon.ws.emr.hadoop.fs.cli.options.ProgramOptions
import com.amazon.ws.emr.hadoop.fs.concurrent._
import com.amazon.ws.emr.hadoop.fs.consistency.{DeletionTTLUtils, ItemKeys}
import com.amazon.ws.emr.hadoop.fs.dynamodb._
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception.EntityStoreException
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.{NativeDynamoDBEntityStore, NativeDynamoDBEntityStoreManager}
import com.amazon.ws.emr.hadoop.fs.guice.S3CallOverriders
import com.amazon.ws.emr.hadoop.fs.notification.{SQSManager, SQSNotifier}
import com.amazon.ws.emr.hadoop.fs.s3.S3ObjectListing
import com.amazon.ws.emr.hadoop.fs.s3.lite.{AmazonS3Lite, AmazonS3LiteClients}
import com.amazon.ws.emr.hadoop.fs.s3.lite.configuration.S3Configuration
import com.amazonaws.retry.PredefinedRetryPolicies
import com.amazonaws.services.dynamodbv2.model.{TableStatus, DescribeTableRequest, ResourceNotFoundException}
import com.amazonaws.services.s3.model.{ListObjectsV2Request, S3ObjectSummary}
import com.amazonaws.{AmazonServiceException, ClientConfiguration, Protocol}
import com.amazonaws.auth.AWSCredentialsProvider
import com.google.common.base.Optional
import com.google.common.util.concurrent.ThreadFactoryBuilder
import org.apache.commons.lang3.exception.ExceptionUtils
import org.joda.time.DateTime
import com.amazon.ws.emr.hadoop.fs.util._
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.sqs.AmazonSQS
import com.amazonaws.services.sqs.AmazonSQSClient
import com.amazonaws.services.sqs.model.QueueDoesNotExistException
import com.typesafe.scalalogging.slf4j.LazyLogging
import org.apache.commons.lang3.tuple.Pair
import org.apache.hadoop.conf
import org.apache.hadoop.fs.Path

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.util.Try

object EmrFsApplication {
  /**
   * Batch size for the delete producers and for folder creation in syncFolders.
   */
  val ProducersBatchSize = 25

  /**
   * Consumer thread count for both sync phases.
   */
  val NumSyncConsumerWorkers = 8

  val NumSyncFoldersConsumerWorkers = 5
  val NumDeleteConsumerWorkers = 5
  val NumDiffConsumerWorkers = 5
}

/**
 * Application logic for the "emrfs" commandline tool
 */
class EmrFsApplication(val programOptions: options.ProgramOptions,
                       _entityStore: Option[NativeDynamoDBEntityStore] = None,
                       _s3: Option[AmazonS3Lite] = None,
                       _dynamoDB: Option[AmazonDynamoDB] = None,
                       _sqs: Option[AmazonSQS] = None)
  extends LazyLogging {
  /**
   * The option takes precedence over the configured table name. A null from the configuration
   * aborts the command.
   */
  lazy val metadataName = programOptions.metadataName.getOrElse {
    val defaultMetadataName: String = ConfigurationUtils.getMetadataTableName(hadoopConfiguration)
    Option(defaultMetadataName).getOrElse(
      throw new UnrecoverableSituationException("No metadata name supplied"))
  }

  lazy val entityStoreManager = new NativeDynamoDBEntityStoreManager(dynamoDB, hadoopConfiguration)
  lazy val entityStore = {
    _entityStore.getOrElse {
      try {
        val store = new NativeDynamoDBEntityStore(
          dynamoDB,
          programOptions.readConsumption.getOrElse(-1),
          programOptions.writeConsumption.getOrElse(-1))
          .withAutoCreateTable(false)
          .withTableName(metadataName)
          .withEtagVerification(ConfigurationUtils.isEtagVerificationEnabled(hadoopConfiguration))

        store.initialize()
        // These only warn. The store is still returned and used.
        if (store.getReadCapacityLimit > store.getReadCapacityUnits) {
          println(s"Read throughput consumption limit (${store.getReadCapacityLimit}) exceeds the provisioned value (${store.getReadCapacityUnits})")
        }
        if (store.getWriteCapacityLimit > store.getWriteCapacityUnits) {
          println(s"Write throughput consumption limit (${store.getWriteCapacityLimit}) exceeds the provisioned value (${store.getWriteCapacityUnits})")
        }
        store
      } catch {
        // A missing table is reported as unrecoverable, so callers of entityStore do not see
        // ResourceNotFoundException from here.
        case _: ResourceNotFoundException =>
          throw new UnrecoverableSituationException(s"Metadata '${metadataName}' does not exist")
      }
    }
  }

  /**
   * Registered as a default resource, so every Configuration created afterwards also loads it.
   * This instance also adds it explicitly.
   */
  private val hadoopConfiguration: conf.Configuration = {
    // load the EMRFS site configuration on top of the Hadoop defaults
    conf.Configuration.addDefaultResource("emrfs-site.xml")
    val c = new conf.Configuration
    c.addResource("emrfs-site.xml")
    c
  }

  /**
   * Options that were not given become absent Optionals.
   */
  private val credentialsProvider: AWSCredentialsProvider = CredentialProviders.forAccessAndSecretKeys(
    Optional.fromNullable(programOptions.awsAccessKey.orNull),
    Optional.fromNullable(programOptions.awsSecretKey.orNull))

  private val awsClientConfiguration = new ClientConfiguration()
    .withRetryPolicy(PredefinedRetryPolicies.getDefaultRetryPolicy)
    .withUserAgent(EmrFsUtils.getUserAgent(hadoopConfiguration))
    .withProtocol(Protocol.HTTPS)

  /**
   * dynamoDB, s3 and sqs are built eagerly at construction and print their endpoints even for
   * commands that never use them. They read hadoopConfiguration, credentialsProvider and
   * awsClientConfiguration, which must stay declared above them or they would be read as null.
   */
  private val dynamoDB: AmazonDynamoDB = {
    _dynamoDB.getOrElse {
      val amazonDynamoDb = new AmazonDynamoDBClient(credentialsProvider, awsClientConfiguration)

      val endPoint = AWSEndpointUtils.getEndpoint("dynamodb", hadoopConfiguration)
      println(s"DynamoDB endPoint = $endPoint")
      amazonDynamoDb.setEndpoint(endPoint)
      amazonDynamoDb
    }
  }

  private val s3: AmazonS3Lite = {
    _s3.getOrElse({
      val region = AWSRegionUtils.getRegion(hadoopConfiguration).getName
      println(s"s3 region = $region")

      val overriders = S3CallOverriders.getS3CallOverriders(hadoopConfiguration, null)
      AmazonS3LiteClients.defaultFactory().clientBuilder()
          .s3Configuration(S3Configuration.builder()
              .awsCredentialsProvider(credentialsProvider)
              .clientConfiguration(awsClientConfiguration)
              .build())
          .defaultRegion(region)
          .overriders(overriders)
          .build();
    })
  }

  private val sqs: AmazonSQS = _sqs.getOrElse {
    val amazonSQS = new AmazonSQSClient(credentialsProvider)

    val endPoint = AWSEndpointUtils.getEndpoint("sqs", hadoopConfiguration)
    println(s"SQS endPoint = $endPoint")

    amazonSQS.setEndpoint(endPoint)
    amazonSQS
  }

  private val bothColor = Console.BLUE
  private val s3Color = Console.GREEN
  private val metadataColor = Console.RED
  private val mismatchColor = Console.MAGENTA

  /**
   * The result is AnyVal because validateTTL returns Boolean and the other commands return Unit.
   */
  def run(): AnyVal = programOptions.command match {
    case LIST_METADATA_STORES => listMetadata()
    case DESCRIBE_METADATA => describeMetadata()
    case SET_METADATA_CAPACITY => setMetadataCapacity()
    case DELETE_METADATA => deleteMetadata()
    case CREATE_METADATA => createMetadata()
    case DIFF => diff()
    case SYNC => sync()
    case MERGE => merge()
    case DELETE => delete()
    case READ_SQS => readSQS()
    case DELETE_SQS => deleteSQS()
    case VALIDATE_TTL => validateTTL()
    case POPULATE_TTL => populateTTL()
    case u: UnknownCommand => throw new Exception(s"don't know how to handle command '${u.name}'")
  }

  private def readSQS(): Unit = {
    // Declared outside the try so the catch clauses can name the queue.
    var queue: String = null

    try {
      queue = programOptions.queueName.getOrElse(SQSNotifier.getDefaultQueueName(EmrFsUtils.getJobFlowId))
      val sqsManager: SQSManager = new SQSManager(sqs, hadoopConfiguration, queue)
      if (programOptions.outputFile.isDefined) {
        val outputFile = scala.reflect.io.Path(programOptions.outputFile.get).toAbsolute.toString
        println(s"Pulling messages from queue: '$queue' into file $outputFile")
        sqsManager.dump(outputFile)
      } else {
        println(s"Pulling messages from queue: '$queue'")
        sqsManager.dump()
      }
    } catch {
      case qdne: QueueDoesNotExistException =>
        throw new UnrecoverableSituationException(s"SQS queue $queue does not exist")
      case _: NoSuchMethodError =>
        throw new UnrecoverableSituationException("Cannot decide the default SQS queue name, please provide one")
      case _: Exception if queue == null =>
        throw new UnrecoverableSituationException("Cannot decide the default SQS queue name, please provide one")
    }
  }

  private def deleteSQS(): Unit = {
    var queue:String = null;
    try {
      queue = programOptions.queueName.getOrElse(SQSNotifier.getDefaultQueueName(EmrFsUtils.getJobFlowId))
      println(s"Deleting SQS queue: '$queue'. SQS may take up to 60 seconds to complete this operation.")
      new SQSManager(sqs, hadoopConfiguration, queue).deleteQueue()
    } catch {
      case qdne: QueueDoesNotExistException =>
        throw new UnrecoverableSituationException(s"SQS queue $queue does not exist")
      case _: NoSuchMethodError =>
        throw new UnrecoverableSituationException("Cannot decide the default SQS queue name, please provide one")
      case _: Exception if queue == null =>
        throw new UnrecoverableSituationException("Cannot decide the default SQS queue name, please provide one")
    }
  }

  private def validateTTL(): Boolean = {
    println("Validating TTL in DDB")
    DeletionTTLUtils.hasInvalidTTLField(entityStore)
  }

  private def populateTTL(): Unit = {
    println("Populating TTL in DDB")
    var ttlExpirationLength = ConfigurationUtils.getDeleteTTLExpirationLength(hadoopConfiguration)
    // Check if a TTL value was passed in and update the value.
    if (programOptions.ttlExpiration.isDefined){
      ttlExpirationLength = programOptions.ttlExpiration.get
    }
    DeletionTTLUtils.populateTTL(entityStore, ttlExpirationLength)
  }

  private def deleteMetadata(): Unit = {
    try entityStoreManager.destroyEntityStore(metadataName) catch {
      case _: ResourceNotFoundException =>
        throw new UnrecoverableSituationException(s"Metadata '${metadataName}' does not exist")
    }
    val waitTimeSeconds: Int = 90
    println(s"Waiting up to ${waitTimeSeconds} seconds for '${metadataName}' to be removed...")
    waitForTableToBeRemoved(metadataName, waitTimeSeconds)
    println(s"Metadata '${metadataName}' has been removed")
  }

  private def waitForTableToBeRemoved(tableName: String, maxTimeToWaitSeconds: Int): Unit = {
    val describeTableRequest = new DescribeTableRequest().withTableName(metadataName)
    var tableStatus : TableStatus = null
    var totalSleepTime = 0
    var tableExists = true
    while (tableExists) {
      // Checked before each one-second sleep. With a limit of 90 this gives up once 91 seconds
      // have been slept.
      if (totalSleepTime > maxTimeToWaitSeconds) {
        throw new UnrecoverableSituationException(s"After ${maxTimeToWaitSeconds} seconds deletion of '${tableName}' has not completed")
      }
      val timeToSleepSeconds = 1
      Thread.sleep(timeToSleepSeconds * 1000)
      totalSleepTime += timeToSleepSeconds
      try {
        dynamoDB.describeTable(describeTableRequest)
      } catch {
        case _: ResourceNotFoundException =>
          tableExists = false
      }
    }
  }

  private def createMetadata(): Unit = {
    val newMetadata = new NativeDynamoDBEntityStore(dynamoDB)
      .withAutoCreateTable(true)
      .withTableName(metadataName)
      .withEtagVerification(ConfigurationUtils.isEtagVerificationEnabled(hadoopConfiguration))

    if (programOptions.readCapacity.isDefined) {
      newMetadata.setReadCapacityUnits(programOptions.readCapacity.get)
    } else {
      val defaultReadCapacity: Long = ConfigurationUtils.getDefaultReadCapacity(hadoopConfiguration)
      // A non-positive default means the configuration supplied no usable capacity.
      if (defaultReadCapacity <= 0) {
        throw new UnrecoverableSituationException("Cannot retrieve default read capacity.")
      }
      newMetadata.setReadCapacityUnits(defaultReadCapacity)
    }
    if (programOptions.writeCapacity.isDefined) {
      newMetadata.setWriteCapacityUnits(programOptions.writeCapacity.get)
    } else {
      val defaultWriteCapacity: Long = ConfigurationUtils.getDefaultWriteCapacity(hadoopConfiguration)
      if (defaultWriteCapacity <= 0) {
        throw new UnrecoverableSituationException("Cannot retrieve default write capacity.")
      }
      newMetadata.setWriteCapacityUnits(defaultWriteCapacity)
    }

    println(s"Creating metadata: ${metadataName}")
    try {
      newMetadata.initialize()
    } catch {
      case e: Exception => throw new UnrecoverableSituationException(
        s"Error creating metadata ${metadataName}: ${e.getMessage}.")
    }
    // The lazy entityStore opens the newly created table here, without auto-create.
    describeMetadata()
  }

  private def listMetadata(): Unit = {
    val entityStores = entityStoreManager.describeEntityStores()
    entityStores.foreach(es => println(es.getTableName))
  }

  private def describeMetadata(): Unit = {
    try {
      println(entityStore.getTableName)
      val tableDesc = entityStore.getTableDescription
      println(s"  read-capacity: ${tableDesc.getProvisionedThroughput.getReadCapacityUnits}")
      println(s"  write-capacity: ${tableDesc.getProvisionedThroughput.getWriteCapacityUnits}")
      println(s"  status: ${tableDesc.getTableStatus}")
      println(s"  approximate-item-count (6 hour delay): ${tableDesc.getItemCount}")
    } catch {
      case _: ResourceNotFoundException =>
        println(s"No metadata found with name ${metadataName}")
    }
  }

  private def setMetadataCapacity(): Unit = {
    // Only the capacities that were supplied change. The other keeps the store's current value.
    if (programOptions.readCapacity.isDefined) {
      entityStore.setReadCapacityUnits(programOptions.readCapacity.get)
    }
    if (programOptions.writeCapacity.isDefined) {
      entityStore.setWriteCapacityUnits(programOptions.writeCapacity.get)
    }
    entityStore.updateProvisionedThroughput()
    describeMetadata()
  }

  /** Indicates if an entity is elgible for deletion, with an optional expiration time */
  private def isOkToDelete(entity: Entity): Boolean = {
    // With no expiration option every entity is eligible. Otherwise only entities last modified
    // strictly before the cutoff are eligible.
    expirationTime match {
      case Some(expireTime) => new DateTime(entity.getLastModified).isBefore(expireTime)
      case None => true
    }
  }

  /**
   * The cutoff time derived from the commandline arguments; only entities last modified before it may be deleted
   */
  val expirationTime: Option[DateTime] = {
    programOptions.expirationTime map { value =>
      // The cutoff is computed once, when this object is constructed. Example: value 2 with a day
      // unit gives 172,800,000 ms, so the cutoff is now minus two days, and an entity modified
      // three days ago may be deleted.
      val diffMillis = programOptions.timeUnit.toMillis(value)
      DateTime.now().minus(diffMillis)
    }
  }

  private def delete(): Unit = {
    @volatile
    var keepRunning = true;
    @volatile
    var deletedCount = 0L

    val singleThreadExecutor = createSingleThreadExecutor
    val progressUpdator = new Runnable {
      override def run(): Unit = {
        // Polls every 500 ms and prints with "\r" so each count overwrites the previous one on the
        // same line.
        var lastValue = 0L
        while (keepRunning) {
          lastValue = deletedCount
          if (lastValue > 0L) {
            print(s"entries deleted: $lastValue\r")
          }

          Thread.sleep(500)
        }

        // The final newline line is printed only if the count moved after the last "\r" print.
        // Otherwise that line already shows the total. A count of zero prints "no entries
        // deleted".
        if (deletedCount != lastValue) {
          println(s"entries (folders and files) deleted: $deletedCount")
        } else if (deletedCount == 0L) {
          println(s"no entries deleted")
        }
      }
    }
    val progressFuture = singleThreadExecutor.submit(progressUpdator)

    val deleteBatchProducers: List[Producer[_]] = {
      if (programOptions.s3Path.isDefined) {
        val hadoopPath = new Path(programOptions.s3Path.get)
        val bucketName = S3UriUtils.pathToBucket(hadoopPath)
        val s3Key = S3UriUtils.pathToKey(hadoopPath)

        // when not given a trailing slash and it is a folder, this ensures that we delete the metadata for the folder and all children
        // e.g. given "bucket/folder" this will find & delete metadata for "bucket/folder" (if a folder) and all contents "bucket/folder/*"
        var deleteItemKey = ItemKeys.toItemKey(bucketName, s3Key)

        // at the bucket root, use an empty range key
        if (s3Key == "") {
          deleteItemKey = new ItemKey(deleteItemKey.getHashKey, "")
        }

        // Query key for the children. Its hash key is deleteItemKey's hash key plus "/" and its
        // range key, or the bare hash key at the bucket root. The range key is null because only
        // the hash-key prefix is matched.
        val dumpItemKey = new ItemKey(deleteItemKey.getHashKey + (if (s3Key == "") "" else "/" + deleteItemKey.getRangeKey), null)

        // dump all entities that begin with the rangeKey
        val childrenProducer = new IteratorProducer(entityStore
          .dump(new ItemKeyCondition(dumpItemKey, Condition.BEGINS_WITH))
          .filter(isOkToDelete)
          // do not return children that come before the "deleteItemKey"'s rangeKey
          .filter(entity =>
            if (entity.getItemKey.getHashKey != deleteItemKey.getHashKey)
              true
            else
              entity.getItemKey.getRangeKey.startsWith(deleteItemKey.getRangeKey))
          .grouped(EmrFsApplication.ProducersBatchSize)
        )

        // At the bucket root the parent key has an empty range key, so only the children are
        // deleted.
        if(s3Key == "") {
          // don't attempt to delete the empty range key, just the children
          List(childrenProducer)
        } else {
          // delete both parent and children
          val parentEntity = new Entity(deleteItemKey)
          List(
            Producer.of[scala.collection.Iterable[Entity]](scala.collection.Iterable(parentEntity)),
            childrenProducer
          )
        }
      } else {
        List(new IteratorProducer(entityStore
          .dump()
          .filter(isOkToDelete)
          .grouped(EmrFsApplication.ProducersBatchSize)))
      }
    }

    val deleteBatchConsumer = new Consumer[scala.collection.Iterable[Entity]] {
      override def beforeConsumption(): Unit = { }

      override def consume(value: scala.collection.Iterable[Entity]): Unit = {
        // Each value is one batch of up to ProducersBatchSize (25) entities from grouped().
        entityStore.delete(value.map(e => e.getItemKey))

        this.synchronized {
          deletedCount += value.size
        }
      }

      override def afterConsumption(): Unit = { }
    }

    val executor = new ProducerConsumerExecutor()
    executor.execute(deleteBatchProducers, List.fill(EmrFsApplication.NumDeleteConsumerWorkers)(deleteBatchConsumer))
    // Cleared only after all producers and consumers have finished. progressFuture.get() then
    // waits, so the final count is printed before delete returns.
    keepRunning = false
    progressFuture.get()
  }

  private def verbose(message: String): Unit = {
    if (programOptions.isVerbose) println(message)
  }

  private def verboseOrNon(normalMessage: String, verboseMessage: String): Unit = {
    if (programOptions.isVerbose) {
      println(verboseMessage)
    } else {
      println(normalMessage)
    }
  }

  private def getEntitiesForKeysUnderPath(s3Path: Path): Iterator[Entity] = {
    val parentKey = S3UriUtils.pathToKey(s3Path)
    val bucketName = S3UriUtils.pathToBucket(s3Path)
    val parentItemKey = ItemKeys.toItemKey(bucketName, parentKey)

    // At the bucket root the children query below also returns the root's own entry.
    val parent = if (parentKey.isEmpty) Iterator.empty else Try(entityStore.list(parentItemKey).iterator().asScala).recover {
      case ex =>
        logger.error(s"Exception while retrieving metadata for ${parentItemKey}: " +
          s"${ExceptionUtils.getStackTrace(ex)}")
        Iterator.empty
    }.get

    // run another query that finds records for objects "under" this path, if any exist
    val children = {
      // remove any trailing slash
      val cleanParentKey = if (parentKey takeRight 1 equals "/") {
        // Removes one trailing "/" only.
        parentKey dropRight 1
      } else {
        parentKey
      }

      // drop empty strings (no leading slash when bucket is filtered)
      val hashKey = "/" + Seq(bucketName, cleanParentKey)
        .filter(_.nonEmpty)
        .mkString("/")

      val condition = new ItemKeyCondition(new ItemKey(hashKey), Condition.BEGINS_WITH)
      Try(entityStore.dump(condition).iterator().asScala).recover {
        case ex =>
          logger.error(s"Exception while retrieving metadata for ${condition}: " +
            s"${ExceptionUtils.getStackTrace(ex)}")
          Iterator.empty
      }.get
    }
    parent ++ children
  }

  private def getFolderSetIterable(): Iterable[(String, Set[S3Item])] { def iterator: FolderSetIterator } = {
    new Iterable[(String,Set[S3Item])] {
      // Every call to iterator starts a new lister thread that lists the whole s3Path again. Call
      // it once per traversal.
      override def iterator: FolderSetIterator = {
        val folderSetIterator = new FolderSetIterator
        val thread = new Thread(folderSetIterator)
        // Daemon, so a lister still blocked on a full queue does not keep the JVM alive.
        thread.setDaemon(true)
        thread.setName("FolderSetIterator")
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler {
          override def uncaughtException(t: Thread, e: Throwable): Unit = {
            logger.error(s"Uncaught ${e.getClass.getSimpleName} in thread ${t.getName}:")
            e.printStackTrace(System.err)
            // Any throwable escaping the lister thread terminates the JVM with status 1.
            System.exit(1)
          }
        })
        thread.start()
        folderSetIterator
      }
    }
  }

  private def sync(): Unit = {
    val hadoopPath = new Path(programOptions.s3Path.get)
    val bucketName = S3UriUtils.pathToBucket(hadoopPath)
    val executor = new ProducerConsumerExecutor
    val metadataSyncer = new MetadataSyncer(entityStore)
    // A concurrent set, because NumSyncConsumerWorkers (8) consumers add to it at the same time.
    val folderSet: java.util.Set[String] = Collections.newSetFromMap[String](new java.util.concurrent.ConcurrentHashMap[String, java.lang.Boolean]())

    val addedCount = new AtomicLong()
    val updatedCount = new AtomicLong()
    val removedCount = new AtomicLong()
    val ignoredCount = new AtomicLong()

    val consumer: Consumer[(String, Set[S3Item])] = new Consumer[(String, Set[S3Item])] {
      override def beforeConsumption(): Unit = { }
      override def afterConsumption() = { }
      override def consume(value: (String, Set[S3Item])) = {
        val (basePath, s3ItemSet) = value
        // Only base paths ending in "/" are recorded. syncFolders later creates folder entries for
        // these.
        if (basePath.endsWith("/")) folderSet.add(basePath)

        try {
          val result = metadataSyncer.syncPath(bucketName, basePath, s3ItemSet)
          val newAddedCount = addedCount.addAndGet(result.createdCount)
          val newUpdatedCount = updatedCount.addAndGet(result.overwriteCount)
          val newRemovedCount = removedCount.addAndGet(result.removedCount)
          val newIgnoredCount = ignoredCount.addAndGet(result.ignoredCount)

          val message = formatSyncMessage(
            "syncing", basePath, newAddedCount, newUpdatedCount, newRemovedCount, newIgnoredCount)

          print(message)
        } catch {
          // A failure on one path is logged and skipped. The counters then do not include that
          // path.
          case e: Throwable => logger.error(s"Problem syncing path ${bucketName}", e)
        }
      }
    }
    val producerList = List(new IteratorProducer(getFolderSetIterable().iterator))

    // sync all the S3 folders and files with the metdata store
    executor.execute(
      producerList,
      List.fill(EmrFsApplication.NumSyncConsumerWorkers)(consumer))

    // get the entities associated with the given s3Path from the metadata store
    val updateMetadataToDeletedConsumer = new Consumer[Entity] {
      override def beforeConsumption(): Unit = { }
      override def consume(entity: Entity): Unit = {
        val metadataFile: MetadataFile = MetadataFile.parseFrom(entity.getPayload)
        // could another race condition exist if the metadata is out of date, and the object is added while
        // the entity store update operation is in flight?
        if (entityNotDeletedInMetadataAndNotPresentInS3(bucketName, entity, metadataFile)) {
          val newMetadataFile = metadataFile.toBuilder.setState(MetadataFile.State.DELETED).build
          entity.setPayload(newMetadataFile.toByteArray)
          entityStore.update(entity)
          removedCount.incrementAndGet()
        }
      }
      override def afterConsumption(): Unit = { }
    }

    // This runs only after the first execute has returned, so the S3 listing phase has finished
    // before entities are checked against S3.
    val entityProducers = List(new IteratorProducer(getEntitiesForKeysUnderPath(hadoopPath)))

    // Check if files and/or folders from the entity store specified by options.s3Path is present in S3.
    // If not, flag the entity as deleted.
    executor.execute(
      entityProducers,
      List.fill(EmrFsApplication.NumSyncConsumerWorkers)(updateMetadataToDeletedConsumer))
    println(formatSyncMessage("Done syncing", programOptions.s3Path.get, addedCount.get,
      updatedCount.get, removedCount.get, ignoredCount.get))

    // Folder entries are written last, from the folders collected during the listing phase.
    syncFolders(executor, bucketName, folderSet.toSet)
  }

  private def rightPadPath(path: String): String = {
    // Output is always 65 characters. A 40-character string is padded with spaces to 65. A
    // 70-character string is cut to 62 characters plus "...".
    val pathLength = 65
    if (path.length < pathLength) {
      path.padTo(pathLength, ' ')
    } else {
      path.substring(0, (pathLength - "...".length)) + "..."
    }
  }

  private def formatSyncMessage(
      prefix: String, path: String,
      addedCount: Long, updatedCount: Long, removedCount: Long, ignoredCount: Long): String = {
    val newPath = rightPadPath(s"${prefix} ${path}")
    new StringBuilder()
      .append(s"${newPath} ${Console.GREEN}${addedCount}${Console.RESET} added | ")
      .append(s"${Console.MAGENTA}${updatedCount}${Console.RESET} updated | ")
      .append(s"${Console.RED}${removedCount}${Console.RESET} removed | ")
      .append(s"${bothColor}${ignoredCount}${Console.RESET} unchanged\r")
      .toString
  }

  private def entityNotDeletedInMetadataAndNotPresentInS3(bucketName: String,
                                                          entity: Entity,
                                                          metadataFile: MetadataFile): Boolean = {
    //if the entity is marked as deleted, or exists as an object in s3, return false
    //otherwise, return true

    if (MetadataFile.State.DELETED.equals(metadataFile.getState)) {
      false
    } else {
      // Only a 404 from getObjectMetadata counts as absent. Any other service error propagates to
      // the caller.
      val key = ItemKeys.getS3KeyFromMetadata(entity.getItemKey, metadataFile.getIsDirectory)
      try {
        //TODO: can this be more efficient and be incorporated to getS3ListingWithAssociatedEntity?
        s3.getObjectMetadata(bucketName, key)
        // even if the metadata is for a directory, the object will exist in s3 as an empty object with the same name
        // only return true if the metadata refers to a directory and it was actually deleted (accounting for an object
        // that exists because it refers to any other directory, S3 "prefix", at any level under the folder to be deleted)
        false
      } catch {
        // may want to be resilient to more types of failures, but keep to simple feature functionality for now
        case e: AmazonServiceException if e.getStatusCode == 404 =>
          // S3 object does NOT exist, but EMRFS-created folders are STILL present if their full prefix is present
          // ..thus we do not delete if any such prefix exists
          if (key != "_$folder$" && key.contains("_$folder$") && doesS3PrefixExist(bucketName, key)) {
            // A folder-marker key such as "a/b_$folder$" is checked as the prefix "a/b/". Any
            // object or common prefix under it keeps the entry. The bare "_$folder$" key never
            // takes this path.
            false
          } else {
            true
          }
      }
    }
  }

  private def doesS3PrefixExist(bucketName: String, key: String): Boolean = {
    // we retrieve the key of the S3 pseudo-directory that the directory would
    // have if it were backed by an S3 object
    val prefix = key.replace("_$folder$", "/")
    val listObjectsRequest = new ListObjectsV2Request()
      .withBucketName(bucketName)
      .withPrefix(prefix)
      .withDelimiter("/")
    val listObjectsResult = new S3ObjectListing(s3, listObjectsRequest)

    // With delimiter "/", one object or one common prefix directly under the prefix is enough to
    // count as existing.
    !listObjectsResult.isEmpty
  }

  private def syncFolder(bucketName: String, prefix: String): Unit = {
    val itemKey = ItemKeys.toItemKey(bucketName, prefix)
    // retrieve may return null for a missing key, so it is wrapped in Option.
    val existingEntity = Option(entityStore.retrieve(itemKey))
    if (existingEntity.isDefined) {
      val metadataFile = MetadataFile.parseFrom(existingEntity.get.getPayload)
      // An existing directory entry is left untouched. An existing file entry at a folder key
      // aborts the command.
      if (!metadataFile.getIsDirectory) {
        // there is already an entry in the metadata store that's not a folder!
        throw new UnrecoverableSituationException(
          s"s3 folder $bucketName/$prefix is not marked as folder in metadata")
      }
    } else {
      addFolderToMetadata(bucketName, prefix)
    }
  }

  private def syncFolders(executor: ProducerConsumerExecutor,
                          bucketName: String,
                          folderSet: Set[String]): Any = {

    @volatile
    var foldersWrittenCount = 0L

    val metadataFile = MetadataFile.newBuilder
      .setIsDirectory(true)
      .setState(MetadataFile.State.DISCOVERED)
      .setVersion(1)
      .build

    // One serialized payload is shared by every folder entity written below.
    val bytes = metadataFile.toByteArray

    val folderConsumer = new Consumer[Set[String]]() {
      override def beforeConsumption(): Unit = { }

      override def consume(folderSet: Set[String]): Unit = {
        val itemKeys = folderSet map (folderPath => ItemKeys.toItemKey(bucketName, folderPath))
        val entities = itemKeys map (i => new Entity(i, bytes))

        try {
          entityStore.create(entities)
          this.synchronized {
            foldersWrittenCount += folderSet.size
          }
        }
        catch {
          // A failed batch is logged and not rethrown, so foldersWrittenCount counts only the
          // batches that were stored.
          case e: Throwable => logger.error("Error while adding folders to metadata", e)
        }
      }

      override def afterConsumption(): Unit = { }
    }

    println(s"creating ${folderSet.size} folder key(s)")
    val folderSetGroups = folderSet.toSet
      .grouped(EmrFsApplication.ProducersBatchSize)

    @volatile
    var keepRunning = true;

    val singleThreadExecutor = createSingleThreadExecutor
    val progressUpdator = new Runnable {
      override def run(): Unit = {
        var lastValue = 0L
        while (keepRunning) {
          lastValue = foldersWrittenCount
          if (lastValue > 0L) {
            print(s"folders written: $lastValue\r")
          }

          Thread.sleep(500)
        }

        // Printed only if the count changed after the last "\r" progress line.
        val value = foldersWrittenCount
        if (value != lastValue) {
          println(s"folders written: $value")
        }
      }
    }
    val progressFuture = singleThreadExecutor.submit(progressUpdator)

    val producerList = List(new IteratorProducer(folderSetGroups))
    executor.execute(producerList,
      List.fill(EmrFsApplication.NumSyncFoldersConsumerWorkers)(folderConsumer))
    keepRunning = false
    progressFuture.get()
  }

  private def merge(): Unit = {
    // eagerly initialize the entity store
    entityStore

    printHeader()

    createParentFolders()

    // Metadata-only entries get a no-op here, so merge leaves them in place. Only mismatched
    // entries are replaced.
    mergedDepthFirstSearch(sync, sync, sync, sync, (entity, metadataFile) => ())
  }

  private def sync(objectSummary: S3ObjectSummary): Unit = {
    // there is an s3 object, but no entry in our metadata store. create the entry
    addFileToMetadata(objectSummary.getBucketName, objectSummary.getKey, objectSummary.getETag)
  }

  private def sync(objectSummary: S3ObjectSummary, entity: Entity, metadataFile: MetadataFile): Unit = {
    // A directory entry for an object key, or a differing etag, is replaced: the entity is deleted
    // (subject to the expiration cutoff) and then re-added as a file.
    if (metadataFile.getIsDirectory || eTagMismatched(objectSummary, entity)) {
      printConsoleLn(s"MISMATCH ${mismatchColor}${objectSummary.getBucketName}/${objectSummary.getKey}")
      delete(entity, metadataFile)
      sync(objectSummary)
    } else {
      // there is an s3 object and a metadata store entry. nothing to do in this case
      printConsoleLn(s"RETAIN ${bothColor}${objectSummary.getBucketName}/${objectSummary.getKey}")
    }
  }

  private def sync(bucketName: String, commonPrefix: String): Unit = {
    // there's an s3"folder", but no entry in our metadata store, create the entry
    addFolderToMetadata(bucketName, commonPrefix)
  }

  private def sync(bucketName: String, commonPrefix: String, entity: Entity, metadataFile: MetadataFile): Unit = {
    if (metadataFile.getIsDirectory) {
      // there is an s3 folder, and an entry in our metadata store. nothing to do in this case
      printConsoleLn(s"RETAIN ${bothColor}$bucketName/$commonPrefix")
    } else {
      printConsoleLn(s"MISMATCH ${mismatchColor}$bucketName/$commonPrefix")
      delete(entity, metadataFile)
      sync(bucketName, commonPrefix)
    }
  }

  private def eTagMismatched(objectSummary: S3ObjectSummary, entity: Entity) = {
    // An entity with no stored etag never counts as mismatched.
    entity.getEtag != null && !(entity.getEtag equals objectSummary.getETag)
  }

  private def delete(entity: Entity, metadataFile: MetadataFile): Unit = {
    // we have a dangling metadata store entry for a nonexistent s3 object. delete the metadata store, but be considerate of the whims of the user
    (isOkToDelete(entity), metadataFile) match {
      case (false, _) => // no-op
      case (true, metadataFile) => {
        val itemKey = entity.getItemKey
        // substring(1) drops the leading "/" of the hash key for display.
        printConsoleLn(s"DELETE ${metadataColor}${itemKey.getHashKey.substring(1)}/${itemKey.getRangeKey}")
        deleteFromMetadata(itemKey)
      }
    }
  }

  private def createParentFolders(): Unit = {
    val path = new Path(programOptions.s3Path.get)
    val prefix: String = S3UriUtils.pathToKey(path)
    val bucketName = S3UriUtils.pathToBucket(path)
    val stack = scala.collection.mutable.ArrayStack[String]()
    // Pushed reversed so that pops run from the outermost segment inward. Example: "a/b/c" gives
    // curPrefix "a/", then "a/b/", then "a/b/c/".
    stack ++= prefix.split("/").reverse
    // Checked before any metadata is written.
    if (!s3.doesBucketExist(bucketName)) {
      throw new UnrecoverableSituationException(s"bucket '$bucketName' does not exist")
    }

    // Create one folder at a time, but stop when the folder does not exist in s3. This section runs for every user command
    // and thus should not perform a full recursive check that the entire prefix chain is present, because this
    // could becomes expensive over time.
    //
    // The purpose of this code is to ensure that the user's command does not act on data that cannot even be
    // seen by them in s3 (unaccessible by aws tools like the console and cli), which is also the premise of the merge command
    //
    // If a bad state has already occurred where parent folders in this prefix are missing, then fix them one at a time
    // so as to maintain the property that the tool can only operate on data that are visible to users in S3.
    syncFolder(bucketName, "")  // this will always be a folder
    var curPrefix = ""
    while (stack.nonEmpty) {
      curPrefix += stack.pop() + "/"
      val listObjectsRequest = new ListObjectsV2Request()
        .withBucketName(bucketName)
        .withPrefix(curPrefix)
        .withDelimiter("/")
      val s3ObjectListing = new S3ObjectListing(s3, listObjectsRequest)

      // if empty, this and subsequent folders not created yet; stop creating folders
      if (!s3ObjectListing.isEmpty) {
        // Only levels that list something in S3 get a folder entry. Each level is listed on its
        // own.
        syncFolder(bucketName, curPrefix)
      }
    }
  }

  private def diff(): Unit = {
    // eagerly initialize the entity store
    entityStore

    printHeader()

    mergedDepthFirstSearch(printS3Only, printS3Only, printBoth, printBoth, printMetadataOnly)
  }

  private def printHeader() = {
    print(s"${bothColor}BOTH")
    print(s"${Console.RESET} | ")
    print(s"${Console.RED}MANIFEST ONLY")
    print(s"${Console.RESET} | ")
    printConsoleLn(s"${s3Color}S3 ONLY")
  }

  private def printConsoleLn(line: String) = {
    println(line + Console.RESET)
  }

  private def printBoth(objectSummary: S3ObjectSummary, entity: Entity, metadataFile: MetadataFile): Unit = {
    if (objectSummary.getKey.endsWith("_$folder$")) {
      // no-op: normal state, but not displayed to user in diff
    } else if (metadataFile.getIsDirectory || eTagMismatched(objectSummary, entity)) {
      printConsoleLn(s"MISMATCH ${mismatchColor}${objectSummary.getBucketName}/${objectSummary.getKey}")
    } else {
      printConsoleLn(s"FILE ${bothColor}${objectSummary.getBucketName}/${objectSummary.getKey}")
    }
  }

  private def printBoth(bucketName: String, commonPrefix: String, entity: Entity, metadataFile: MetadataFile): Unit = {
    if (metadataFile.getIsDirectory) {
      printConsoleLn(s"DIR  ${bothColor}$bucketName/$commonPrefix")
    } else {
      printConsoleLn(s"MISMATCH ${mismatchColor}$bucketName/$commonPrefix")
    }
  }

  private def printMetadataOnly(entity: Entity, metadataFile: MetadataFile): Unit = {
    val itemKey = entity.getItemKey
    val fileType = if (metadataFile.getIsDirectory) "DIR " else "FILE"
    printConsoleLn(s"${fileType} ${metadataColor}${itemKey.getHashKey.substring(1)}/${itemKey.getRangeKey}")
  }

  private def printS3Only(objectSummary: S3ObjectSummary): Unit = {
    // Folder-marker objects are hidden from the diff output.
    if (!objectSummary.getKey.endsWith("_$folder$")) {
      printConsoleLn(s"FILE ${s3Color}${objectSummary.getBucketName}/${objectSummary.getKey}")
    }
  }

  private def printS3Only(bucketName: String, commonPrefix: String): Unit = printConsoleLn(s"DIR  ${s3Color}$bucketName/$commonPrefix")

  private def addFolderToMetadata(bucketName: String, prefix: String): Unit = {
    printConsoleLn(s"ADD ${s3Color}$bucketName/$prefix")

    val itemKey = ItemKeys.toItemKey(bucketName, prefix)
    val metadataFile = MetadataFile.newBuilder
      .setState(MetadataFile.State.DISCOVERED)
      .setIsDirectory(true)
      .setVersion(1)
      .build()

    val entity = new Entity(itemKey, metadataFile.toByteArray)
    try {
      entityStore.create(entity)
    } catch {
      case e: EntityStoreException =>
        logger.error("", e)
        throw new UnrecoverableSituationException(s"Unable to save ${itemKey.getHashKey}/${itemKey.getRangeKey}")
    }
  }

  private def addFileToMetadata(bucketName: String, key: String, eTag: String): Unit = {
    printConsoleLn(s"ADD ${s3Color}$bucketName/$key")

    val itemKey = ItemKeys.toItemKey(bucketName, key)
    val metadataFile = MetadataFile.newBuilder
      .setState(MetadataFile.State.DISCOVERED)
      .setIsDirectory(false)
      .setVersion(1)
      .build()

    val entity = new Entity(itemKey, metadataFile.toByteArray).withEtag(eTag)
    try {
      entityStore.create(entity)
    } catch {
      case e: EntityStoreException =>
        logger.error("", e)
        throw new UnrecoverableSituationException(s"Unable to save ${itemKey.getHashKey}/${itemKey.getRangeKey}")
    }
  }

  private def deleteFromMetadata(itemKey: ItemKey): Unit = {
    try {
      entityStore.delete(itemKey)
    } catch {
      case e: EntityStoreException =>
        logger.error("", e)
        throw new UnrecoverableSituationException(s"Unable to delete ${itemKey.getHashKey}/${itemKey.getRangeKey}")
    }
  }

  private def entityToTuple(entity: Entity) = (entity, MetadataFile.parseFrom(entity.getPayload))

  /**
   * Exactly one side of the listing pair must be non-null. Both null or both set aborts the
   * command.
   */
  private def oneNullPairToEither[A, B](pair: Pair[A, B]): Either[A, B] = {
    (Option(pair.getLeft), Option(pair.getRight)) match {
      case (Some(l), None) => Left(l)
      case (None, Some(r)) => Right(r)
      case _ => logger.warn("Unable to match, invalid scenario")
        throw new UnrecoverableSituationException("Unable to match invalid scenario")
    }
  }

  private def getS3ListingWithAssociatedEntities(bucketName: String,
                                                 prefix: String,
                                                 entitiesMap: scala.collection.mutable.Map[ItemKey, (Entity, MetadataFile)]) = {

    val listObjectsRequest = new ListObjectsV2Request()
      .withBucketName(bucketName)
      .withPrefix(prefix)
      .withDelimiter("/")
    for (pair <- new S3ObjectListing(s3, listObjectsRequest)) yield {
      val eitherObjectSummaryOrPrefix: Either[S3ObjectSummary, String] = oneNullPairToEither[S3ObjectSummary, String](pair)

      val key = eitherObjectSummaryOrPrefix match {
        case Left(objectSummary) => objectSummary.getKey
        // The trailing "/" is dropped so that the common prefix "dir/" matches the entity stored
        // for key "dir".
        case Right(commonPrefix) => commonPrefix.dropRight(1)
      }
      // Removing from the map pairs each entity with at most one S3 entry.
      val itemKey = ItemKeys.toItemKey(bucketName, key)

      (eitherObjectSummaryOrPrefix, entitiesMap.remove(itemKey))
    }
  }

  private def getQueryItemKey(bucketName: String, prefix: String): ItemKey = {
    val initKey = ItemKeys.toItemKey(bucketName, prefix)

    val rangeKeyPostfix = if (initKey.getRangeKey == "_$folder$") "" else  "/" + initKey.getRangeKey
    if (!prefix.endsWith("/") && initKey.getRangeKey != "_$folder$") {
      initKey
    }
    else {
      new ItemKey(initKey.getHashKey + rangeKeyPostfix)
    }
  }

  private def getQueryItemKey(initKey: ItemKey): ItemKey = {
    val rangeKeyPostfix = if (initKey.getRangeKey == "_$folder$") "" else  "/" + initKey.getRangeKey
    if (initKey.getRangeKey == "_$folder$") {
      new ItemKey(initKey.getHashKey + rangeKeyPostfix)
    }
    else {
      initKey
    }
  }

  /**
   * Performs a depth first search across S3 and the Metadata for the given S3 path, calling the callbacks as appropriate as it pairs S3 and
   * metadata items. Callbacks can then perform an action such as print the diff or store the metadata.
   * For example, adds present in S3 but not in metadata could addFileToMetadata or addFolderToMetadata
   *
   * @param s3ObjectCallback               - called when an object is present in s3 but not the metadata store
   * @param commonPrefixCallback           - called when an object is a common prefix in s3 but not the metadata store
   * @param s3ObjectMetadataFileCallback   - called when an object is present in s3 and also (associated with) an entity+metadatafile pair
   * @param commonPrefixMetadataFileCallback - called when an object is a common prefix in s3 and also (associated with) an entity+metadatafile pair
   * @param metadataFileCallback           - called for each entity under the path that is not deleted in metadata and not present in S3, after the DFS completes.
   */
  private def mergedDepthFirstSearch(
                                      s3ObjectCallback: (S3ObjectSummary) => Unit,
                                      commonPrefixCallback: (String, String) => Unit,
                                      s3ObjectMetadataFileCallback: (S3ObjectSummary, Entity, MetadataFile) => Unit,
                                      commonPrefixMetadataFileCallback: (String, String, Entity, MetadataFile) => Unit,
                                      metadataFileCallback: (Entity, MetadataFile) => Unit): Unit = {
    val path = new Path(programOptions.s3Path.get)
    val initialPrefix: String = S3UriUtils.pathToKey(path)
    val bucketName = S3UriUtils.pathToBucket(path)

    // invariant: the stack contains prefixes that are "folders" in S3 and should contain CommonPrefixes.
    //            Prefixes are added as they are encountered when listing objects which are expected to be removed with every pop.
    // push initial prefix onto the stack. The initial prefix is a folder that exists or the empty prefix
    val stack = scala.collection.mutable.Stack[String]().push(initialPrefix)

    while (stack.nonEmpty) {
      val prefix = stack.pop()

      // If the prefix ends in "/" or its range key is the "_$folder$" marker, the query uses a
      // hash key extended by "/" and the range key. Otherwise it uses the plain item key.
      val queryKey: ItemKey = getQueryItemKey(bucketName, prefix)

      val entitiesMap: scala.collection.mutable.Map[ItemKey, (Entity, MetadataFile)] =
        // Entities under the queried key, keyed by ItemKey. S3 entries remove their match from
        // this map as they are paired.
        scala.collection.mutable.Map(entityStore.list(queryKey).map(e => (e.getItemKey, entityToTuple(e))).toSeq: _*)

      for (eitherObjectSummaryOrEntityTuple <- getS3ListingWithAssociatedEntities(bucketName, prefix, entitiesMap)) {
        eitherObjectSummaryOrEntityTuple match {
          case i@(Left(objectSummary), None) => {
            // Folder-marker objects and keys ending in "/" are not files. They are reached through
            // their common prefix instead.
            if (!objectSummary.getKey.endsWith("_$folder$") && !objectSummary.getKey.endsWith("/")) {
              s3ObjectCallback(objectSummary)
            }
          }
          case i@(Left(objectSummary), Some((entity, metadataFile))) => {
            if (!objectSummary.getKey.endsWith("_$folder$") && !objectSummary.getKey.endsWith("/")) {
              s3ObjectMetadataFileCallback(objectSummary, entity, metadataFile)
              // An S3 object whose metadata says directory is also descended into, by pushing its
              // key.
              if (metadataFile.getIsDirectory) {
                stack.push(objectSummary.getKey)
              }
            }
          }
          case i@(Right(commonPrefix), None) => {
            //TODO: should pass entity if a leaf in the entitiesMap has the same name as the prefix so that its etag can be checked
            stack.push(commonPrefix)
            commonPrefixCallback(bucketName, commonPrefix)
          }
          case i@(Right(commonPrefix), Some((entity, metadataFile))) => {
            // Common prefixes are always pushed, whether or not metadata exists for them, so the
            // whole S3 tree under the path is visited.
            stack.push(commonPrefix)
            commonPrefixMetadataFileCallback(bucketName, commonPrefix, entity, metadataFile)
          }
        }
      }
    }

    // report entities under the full path that exist in the metadata store with no corresponding S3 prefix or object
    val producer = new IteratorProducer(getEntitiesForKeysUnderPath(path))
    val printEntitiesNotInS3Consumer = new Consumer[Entity] {
      override def beforeConsumption(): Unit = {}

      override def consume(entity: Entity): Unit = {
        // Folder-marker entities are skipped. Every other entity under the path is rechecked
        // against S3 directly.
        if (entity.getItemKey.getRangeKey != "_$folder$") {
          val metadataFile = MetadataFile.parseFrom(entity.getPayload)
          if (entityNotDeletedInMetadataAndNotPresentInS3(bucketName, entity, metadataFile)) {
            metadataFileCallback(entity, metadataFile)
          }
        }
      }

      override def afterConsumption(): Unit = {}
    }
    val diffProducers = List(producer)
    // Runs NumDiffConsumerWorkers (5) consumers in parallel, so metadataFileCallback is called
    // concurrently and in no fixed order.
    new ProducerConsumerExecutor().execute(diffProducers,
      List.fill(EmrFsApplication.NumDiffConsumerWorkers)(printEntitiesNotInS3Consumer))
  }

  /** wrapped S3FolderLister in Iterator to be used in this class */
  class FolderSetIterator() extends Iterator[(String, Set[S3Item])] with Runnable {
    /**
     * Holds at most 10 listed folders, so the lister thread blocks in put() while the sync
     * consumers fall behind. Each element is Some(folder batch); None marks the end of the
     * listing.
     */
    val queue: ArrayBlockingQueue[Option[(String, Set[S3Item])]] = new ArrayBlockingQueue[Option[(String, Set[S3Item])]](10)
    val s3FolderLister = new S3FolderLister(s3)

    var curValueValid = false
    var curValue: (String, Set[S3Item]) = null

    /**
     * Called by S3FolderLister for each folder. put() blocks while the queue already holds 10
     * entries.
     */
    def receiver(basePath: String, s3ItemSet: Set[S3Item]): Unit = {
      queue.put(Some((basePath, s3ItemSet)))
    }

    override def hasNext: Boolean = {
      // Takes one element and keeps it in curValue until next() returns it, so calling hasNext
      // again does not drop an item. Taking the None marker makes this return false.
      curValueValid || queue.take().fold(false) {
        value =>
          curValue = value
          curValueValid = true
          true
      }
    }

    override def next(): (String, Set[S3Item]) = {
      if (curValueValid) {
        curValueValid = false
        curValue
      }
      else {
        queue.take().getOrElse {
          println("none received, ending prodcuer")
          null
        }
      }
    }

    override def run(): Unit = {
      try {
        s3FolderLister.list(programOptions.s3Path.get, receiver)
      } finally {
        // The end marker is queued even when the lister throws, so a consumer blocked in hasNext
        // wakes up and sees the end.
        queue.put(None)
      }
    }

  }

  /**
   * Create a single threaded executor using a thread factory that creates daemon threads
   * @return the new single threaded executor
   */
  private def createSingleThreadExecutor: ExecutorService = {
    // Daemon threads, so a progress loop never keeps the JVM alive. The identity hash in the name
    // tells apart executors from different instances.
    val threadFactory: ThreadFactory = new ThreadFactoryBuilder()
      .setDaemon(true)
      .setNameFormat("Executor:" + System.identityHashCode(this) + ":thread:%d")
      .build
    Executors.newSingleThreadExecutor(threadFactory)
  }
}
