/*
 * Presents an S3 bucket as a Hadoop-style file system and keeps a second record of every file and
 * directory in an entity store, checking the two against each other on reads and listings. Writes
 * (create, mkdirs, rename) act on S3 first and then record a PUT entry in the store. Deletes first
 * mark the entry DELETED and then remove the S3 objects. getFileStatus is the shared lookup behind
 * create, open, delete, mkdir and rename. listStatus merges an S3 listing with the store's
 * children and reports entries that have no S3 object; directories exist in S3 as "_$folder$"
 * marker objects or as common key prefixes.
 */
package com.amazon.ws.emr.hadoop.fs.consistency;

import com.amazon.ws.emr.hadoop.fs.EmrFSFutureCallback;
import com.amazon.ws.emr.hadoop.fs.EmrFsStore;
import com.amazon.ws.emr.hadoop.fs.consistency.exception.ConsistencyException;
import com.amazon.ws.emr.hadoop.fs.consistency.exception.FileDeletedInMetadataNotFoundException;
import com.amazon.ws.emr.hadoop.fs.cse.CSEMultipartUploadOutputStream;
import com.amazon.ws.emr.hadoop.fs.cse.CSEUtils;
import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStore;
import com.amazon.ws.emr.hadoop.fs.dynamodb.ItemKey;
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception.EntityStoreException;
import com.amazon.ws.emr.hadoop.fs.dynamodb.impl.exception.EntityStoreExceptionCode;
import com.amazon.ws.emr.hadoop.fs.s3.MultipartCopyManager;
import com.amazon.ws.emr.hadoop.fs.s3.S3FSInputStream;
import com.amazon.ws.emr.hadoop.fs.s3.S3FSOutputStream;
import com.amazon.ws.emr.hadoop.fs.s3.S3ObjectListing;
import com.amazon.ws.emr.hadoop.fs.s3.UploadCompletionCallback;
import com.amazon.ws.emr.hadoop.fs.s3n2.S3FileSystem;
import com.amazon.ws.emr.hadoop.fs.util.ConfigurationUtils;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3EncryptionClient;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.EncryptedPutObjectRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.InstructionFileId;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3ObjectId;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BufferedFSInputStream;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.amazon.ws.emr.hadoop.fs.cse.CSEUtils.isInstructionFile;
import static com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils.getItemKey;
import static com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils.getPathForS3Object;
import static com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils.itemKeyToKey;
import static com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils.itemKeyToPathString;
import static com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils.keyToPath;
import static com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils.pathToBucket;
import static com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils.pathToKey;

/**
 * S3 wrapper that ensures S3 view consistent with data in the metadata store.
 */
public class ConsistencyCheckerS3FileSystem implements S3FileSystem {
  private static final Logger LOG = LoggerFactory.getLogger(ConsistencyCheckerS3FileSystem.class);
  /**
   * Suffix that turns a directory key into the key of its zero-byte marker object, e.g. "a/b" gets
   * the marker "a/b_$folder$". Listings report any key ending this way as a folder, never as a
   * file.
   */
  private static final String DIR_SUFFIX = "_$folder$";
  /**
   * When true (the default) and client-side encryption is on, files built from a listing fetch
   * their plaintext length lazily, on the first getLen call.
   */
  private static final String CONF_PLAINTEXT_LENGTH_ENABLED_KEY = "fs.s3.cse.plaintextLength.enabled";
  /**
   * Number of metadata entities that make up one fast-list batch; each full batch starts one
   * parallel S3 listing worker over its own key range.
   */
  private final int FASTLIST_BATCH_SIZE = 5000;

  private AmazonS3 s3;
  private EntityStore<Entity> entityStore;
  private Configuration configuration;
  /**
   * When false, getFileStatus never reads the entity store, so only S3 decides whether a path
   * exists.
   */
  private boolean isCheckConsistencyEnabled;
  /**
   * When true, create wraps the client in a client-side-encryption multipart stream (this requires
   * s3 to be an AmazonS3EncryptionClient), and folder markers are written as encrypted puts.
   */
  private boolean cseEnabled;
  private URI defaultUri;
  /**
   * Every S3 key and every ItemKey built here lives in this single bucket, taken from the host of
   * defaultUri.
   */
  private String bucketName;
  private Path workingDir;
  /**
   * Stays null unless server-side encryption is configured; when set it is passed to uploads,
   * folder markers and copies.
   */
  private String serverSideEncryptionAlgorithm;
  /**
   * A single executor runs output-stream uploads, parallel deletes, rename tasks and fast-list
   * workers.
   */
  private ListeningExecutorService listeningExecutorService;
  private long defaultBlockSize;

  public ConsistencyCheckerS3FileSystem(AmazonS3 s3,
      EntityStore<Entity> entityStore,
      ListeningExecutorService listeningExecutorService,
      Configuration configuration,
      URI defaultUri,
      Path workingDir,
      long defaultBlockSize) {
    this.configuration = configuration;
    this.isCheckConsistencyEnabled = ConfigurationUtils.isConsistencyEnabled(configuration);
    this.cseEnabled = ConfigurationUtils.isClientSideEncryptionEnabled(configuration);
    this.defaultUri = defaultUri;
    this.workingDir = workingDir;
    this.s3 = s3;
    this.entityStore = entityStore;
    this.listeningExecutorService = listeningExecutorService;
    bucketName = defaultUri.getHost();
    // The algorithm is read only when encryption is enabled, so a configured algorithm is ignored
    // while the feature is off.
    if (ConfigurationUtils.isServerSideEncryptionEnabled(configuration)) {
      this.serverSideEncryptionAlgorithm = ConfigurationUtils.getServerSideEncryptionAlgorithm(configuration);
    }
    this.defaultBlockSize = defaultBlockSize;
  }

  /*
  * Helper method: logs debug statement only if debug enabled
  * */
  private static void debug(String statement, Object... args) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(statement, args);
    }
  }

  /**
   * Parses the stored entry for a path. If that entry is DELETED or a directory, the S3 object at
   * the path is treated as an orphan and removed, and a client error during that removal is only
   * logged. A live file entry is only logged.
   */
  private void handleExistingFileOnCreate(Path absolutePath, Entity entity) throws IOException {
    EmrFsStore.MetadataFile existingObject = EmrFsStore.MetadataFile.parseFrom(entity.getPayload());

    if (existingObject.getState() == EmrFsStore.MetadataFile.State.DELETED
        || existingObject.getIsDirectory()) {

      // There exists an orphan file; lets delete file before retrying.
      try {
        s3.deleteObject(bucketName, pathToKey(absolutePath));
      } catch (AmazonClientException ace) {
        // Unable to delete orphan file
        LOG.debug("Unable to delete orphan S3 object '{}'.", absolutePath);
      }

    } else {
      //File exists
      LOG.debug("File '{}' has been created concurrently.", absolutePath);
    }
  }

  @Override
  public FSDataOutputStream create(final Path f, boolean overwrite, final Progressable progress, FileSystem.Statistics statistics) throws IOException {

    // Relative paths are resolved against the working directory, so every key and metadata entry
    // below is built from the absolute path.
    final Path absolutePath = getAbsolutePath(f);
    String absPath = absolutePath.toString();
    // Keys ending in the folder suffix would be read back as directory markers, so a file can
    // never be written under such a name.
    if (absPath.endsWith(DIR_SUFFIX)) {
      throw new IOException(String.format("Unable to create file at path: %s", absPath));
    }

    FileStatusExt fileStatus = null;
    try {
      // Existing directories are always refused. Existing files are refused unless overwrite is
      // set; when overwrite is set, their status is kept so the upload callback can update the
      // existing entry.
      fileStatus = getFileStatus(absolutePath);
      // file exists, ensure we can overwrite it
      if (fileStatus.isDirectory()) {
        throw new IOException(String.format("Path already exists as a directory: %s", absPath));
      } else if (!overwrite) {
        throw new IOException(String.format("Path already exists as a file: %s", absPath));
      }
    } catch (FileDeletedInMetadataNotFoundException e) {
      //TODO: unify FileDeletedInMetadataNotFoundException and FileStatusExt concepts to avoid these ugly conversions
      //file is deleted in metadata, but not in S3
      fileStatus = new FileStatusExt(e.getEntity(), 0, e.getMetadataFile().getIsDirectory(), 0, e.getEntity().getLastModified(), absolutePath);

    } catch (FileNotFoundException e) {
      // file not found, we are free to create it anyway
      debug("Creating file {}", absPath);
    }
    // A final copy is needed because the anonymous callback captures it.
    final FileStatusExt currentFileStatus = fileStatus;

    // set the callback action on upload completion
    UploadCompletionCallback<PutObjectResult, CompleteMultipartUploadResult> completionCallback =
        new UploadCompletionCallback<PutObjectResult, CompleteMultipartUploadResult>() {
          // Runs only after the S3 upload has completed, so metadata is never written for data
          // that did not reach S3. Passing false to mkdirs records any missing parents in metadata
          // without writing new S3 markers.
          @Override
          public void execute(PutObjectResult putObjectResult,
                              CompleteMultipartUploadResult completeMultipartUploadResult) throws IOException {
            //since parent director(ies) could have failed to create upon invoking create(), we need to retry
            mkdirs(absolutePath.getParent(), false);
            // Without a metadata store (S3NativeFileSystem) S3 is all there is to write.
            if (entityStore == null) {
              return;
            }

            EmrFsStore.MetadataFile metadataFile = EmrFsStore.MetadataFile.newBuilder().
                setIsDirectory(false).
                setState(EmrFsStore.MetadataFile.State.PUT).
                setVersion(1).
                build();

            ItemKey itemKey = null;
            try {
              // If an entry already exists (an overwritten file or a DELETED entry), it is updated
              // in place; otherwise a fresh entry is created under the key built from bucket and
              // path.
              if (currentFileStatus != null && currentFileStatus.getMetadataEntryExists()) {
                itemKey = currentFileStatus.getEntity().getItemKey();
                entityStore.update(currentFileStatus.getEntity().withPayload(metadataFile.toByteArray()));
              } else {
                itemKey = getItemKey(bucketName, pathToKey(absolutePath));
                entityStore.create(new Entity(itemKey, metadataFile.toByteArray()));
              }
            } catch (EntityStoreException e) {

              // On a conflict, the current entry is reloaded. If it is DELETED or a directory, the
              // object just uploaded is treated as an orphan: it and its encryption instruction
              // file are removed, and the IOException below is still thrown. A live file entry
              // means another writer won, so the callback returns quietly. Any other store error
              // goes straight to the throw.
              if (e.getEntityStoreExceptionCode() == EntityStoreExceptionCode.ALREADY_EXISTS ||
                  e.getEntityStoreExceptionCode() == EntityStoreExceptionCode.STALE_ENTITY) {

                Entity entity = entityStore.retrieve(itemKey);
                EmrFsStore.MetadataFile existingObject = EmrFsStore.MetadataFile.parseFrom(entity.getPayload());

                if (existingObject.getState() == EmrFsStore.MetadataFile.State.DELETED ||
                    existingObject.getIsDirectory()) {

                  // There exists an orphan file; lets delete file before retrying.
                  try {
                    String key = pathToKey(absolutePath);
                    s3.deleteObject(bucketName, key);
                    // The instruction file that client-side encryption may keep beside the object
                    // is removed too; its key comes from the object id.
                    s3.deleteObject(bucketName, new S3ObjectId(bucketName, key).instructionFileId().getKey());

                  } catch (AmazonClientException ace) {
                    // Unable to delete orphan file
                    LOG.debug("Unable to delete orphan S3 object '{}'.", absolutePath);
                  }
                } else {
                  //File exists
                  LOG.debug("File '{}' has been created concurrently.", absolutePath);
                  return;
                }
              }
              // File may be corrupt now.  Fixing S3 file would require deleting S3 file and creating metadata entry.
              throw new IOException(String.format("Unable to create file due to concurrent write, file corrupted potentially: %s", absPath), e);
            }
          }
        };

    // Both streams upload to the same key and call the same completion callback; only the
    // encryption path differs.
    if (!cseEnabled) {
      return new FSDataOutputStream(new S3FSOutputStream(
          bucketName,
          pathToKey(absolutePath),
          s3,
          serverSideEncryptionAlgorithm,
          listeningExecutorService,
          progress,
          configuration,
          completionCallback)
          , statistics);
    } else {
      return new FSDataOutputStream(
          new CSEMultipartUploadOutputStream((AmazonS3EncryptionClient) s3, bucketName, pathToKey(absolutePath),
              serverSideEncryptionAlgorithm, configuration, progress, listeningExecutorService, completionCallback),
          statistics);
    }
  }

  /**
   * Returns false when the path does not exist and for the root. Deleting a non-empty directory
   * without recursive throws instead of returning false. For a directory, every descendant,
   * including ones already marked deleted, is removed in parallel before the directory itself.
   */
  @Override
  public boolean delete(Path f, boolean recursive, boolean throwOnException) throws IOException  {
    Path path = getAbsolutePath(f);
    FileStatusExt fileStatus;

    try {
      fileStatus = getFileStatus(path, false);
    } catch (FileNotFoundException e) {
      LOG.info(String.format("Unable to find path: '%s'", path), e);
      return false;
    }

    Path parent = path.getParent();
    if (parent != null) {
      // Keep a folder marker for the parent
      createFolderInS3(pathToKey(parent));

      if (fileStatus.isDirectory()) {
        FileStatusExt[] childFiles;
        try {
          // Mismatch checks are off and deleted entries are included, so entries already marked
          // DELETED still have their leftover S3 objects removed.
          childFiles = listStatusRecursive(fileStatus, false, true, throwOnException);
        } catch (FileNotFoundException e) {
          return false;
        }

        if ((childFiles.length > 0) && (!recursive)) {
          throw new IOException(String.format("Unable to delete a non-empty directory with recursive turned off: %s", path));
        }
        //Since sub-files are returned first in the list, reversing the list to delete in right order.
        List<FileStatusExt> children = Lists.reverse(Arrays.asList(childFiles));
        // Tasks are submitted in reversed order, deepest first, but they run at the same time on
        // the executor.
        concurrentDelete(children);
      }
      deleteFileOrDir(fileStatus);
      return true;
    } else {
      LOG.info("Unable to delete root '{}'", path);
      return false;
    }
  }

  /**
   * Submits one deleteFileOrDir task per status to the shared executor, registers every future
   * with the callback and then waits for all of them. A RuntimeException or an interrupt while
   * waiting is rethrown as IOException.
   */
  private void concurrentDelete(List<FileStatusExt> fileStatuses) throws IOException {

    EmrFSFutureCallback<FileStatusExt> emrFSFutureCallback = new EmrFSFutureCallback<>(false);

    for (final FileStatusExt fileStatus : fileStatuses) {
      LOG.debug("Deleting {}", fileStatus.getPath());
      ListenableFuture<FileStatusExt> future = listeningExecutorService.submit(new Callable<FileStatusExt>() {
        @Override
        public FileStatusExt call() throws Exception {
          deleteFileOrDir(fileStatus);
          return fileStatus;
        }
      });

      emrFSFutureCallback.registerFuture(future);
    }

    try {
      emrFSFutureCallback.ensureFuturesComplete();
    } catch (RuntimeException | InterruptedException e) {
      throw new IOException(e);
    }
  }

  /**
   * Marks the metadata entry DELETED before removing the S3 objects, so a reader that still sees
   * the object also sees it as deleted. A status without an entity skips the metadata step. A
   * STALE_ENTITY conflict means another writer changed the entry, so the S3 objects are left as
   * they are.
   */
  private void deleteFileOrDir(FileStatusExt fileStatus) {
    if (fileStatus.getEntity() != null) {

      Entity entity = fileStatus.getEntity();

      EmrFsStore.MetadataFile existing = null;
      try {
        existing = EmrFsStore.MetadataFile.parseFrom(entity.getPayload());
      } catch (InvalidProtocolBufferException e) {
        // A parse failure is wrapped unchecked so that this method, which also runs inside
        // executor tasks, declares no checked exception.
        throw new RuntimeException(e);
      }

      // The metadata entry is kept and only marked as DELETED
      LOG.debug("Changing state to DELETED for object '{}' in metadata.", fileStatus.getPath());
      // Only the directory flag is carried over from the old entry; the state becomes DELETED and
      // the version is reset to 1.
      EmrFsStore.MetadataFile metadataFile = EmrFsStore.MetadataFile.newBuilder().
          setIsDirectory(existing.getIsDirectory()).
          setState(EmrFsStore.MetadataFile.State.DELETED).
          setVersion(1).
          build();

      try {
        entityStore.update(entity.withPayload(metadataFile.toByteArray()));
      } catch (EntityStoreException e) {
        if (e.getEntityStoreExceptionCode() == EntityStoreExceptionCode.STALE_ENTITY) {
          LOG.debug("File or Directory '{}' has been updated concurrently. Skipping.", fileStatus.getPath());
          return;
        }
        throw e;
      }
    }

    String key = pathToKey(fileStatus.getPath());
    // A directory is removed through its marker key, e.g. "a/b" becomes "a/b_$folder$". Objects
    // under the prefix are removed by their own statuses.
    if (fileStatus.isDirectory()) {
      key += DIR_SUFFIX;
    }

    try {
      LOG.debug("Deleting object {}/{} from s3", bucketName, key);
      s3.deleteObject(bucketName, key);

      InstructionFileId inst = new S3ObjectId(bucketName,key).instructionFileId();
      // The client-side-encryption instruction file for the same key is removed as well; a missing
      // one ends in the 404 case below.
      s3.deleteObject(inst.getBucket(),inst.getKey());

    } catch (AmazonServiceException e) {
      LOG.warn(String.format("Unable to delete object %s/%s", bucketName, key), e);
      // A 404 means the object is already gone and the call counts as success; any other service
      // error is rethrown after logging.
      if (e.getStatusCode() != 404) {
        // Missing keys are ignored
        throw e;
      }
    }
  }

  @Override
  public FSDataInputStream open(Path f, int bufferSize, boolean throwOnInconsistency) throws IOException {
    Path absolutePath = getAbsolutePath(f);
    // The status lookup rejects directories and raises consistency or not-found errors before any
    // stream is opened.
    if (getFileStatus(f).isDirectory()) {
      throw new IOException("Unable to open a directory: " + f);
    }

    String key = pathToKey(absolutePath);
    // The stream receives the entity store and the flag, so reads can check the object against its
    // metadata entry as well.
    S3FSInputStream in = new S3FSInputStream(bucketName, key, s3, entityStore, throwOnInconsistency, configuration);

    return new FSDataInputStream(new BufferedFSInputStream(in, bufferSize));
  }

  @Override
  public FileStatusExt getFileStatus(Path f) throws IOException {
    // Public lookups always treat a file/directory disagreement between S3 and metadata as an
    // error.
    return getFileStatus(f, true);
  }

  /**
   * Resolves a path in a fixed order: the root short-circuits; then the store entry (a DELETED
   * entry throws at once); then a HEAD on the exact key; then a HEAD on the folder marker; and
   * last, a one-level listing under "key/". Each later step runs only if the earlier ones found no
   * object.
   */
  private FileStatusExt getFileStatus(Path f, boolean throwOnDirectoryMismatch) throws IOException {
    Path absolutePath = getAbsolutePath(f);
    String prefix = pathToKey(absolutePath);
    Path qualifiedPath = absolutePath.makeQualified(defaultUri, workingDir);

    // An empty key is the bucket root, which is always a folder and is returned without an entity.
    if (prefix.length() == 0) {
      return newFolder(prefix);
    }

    Entity entity = null;
    if (isCheckConsistencyEnabled) {
      ItemKey itemKey = getItemKey(bucketName, prefix);
      entity = entityStore.retrieve(itemKey);
    }

    EmrFsStore.MetadataFile metadataFile = null;
    if (entity != null) {
      metadataFile = EmrFsStore.MetadataFile.parseFrom(entity.getPayload());
    } else {
      debug("No metadata entry found for '{}'.", qualifiedPath);
    }

    if (metadataFile != null) {
      if (metadataFile.getState() == EmrFsStore.MetadataFile.State.DELETED) {
        throw new FileDeletedInMetadataNotFoundException(String.format("File '%s' is marked as deleted in the metadata", prefix), entity, metadataFile);
      }
    }

    // Test if the key exists as is (a '$folder$' file or a regular file)
    debug("Retrieving metadata for key '{}'", prefix);
    ObjectMetadata s3ObjectMetadata = getObjectMetadata(bucketName, prefix);
    if (s3ObjectMetadata != null) {
      debug("Metadata represents 'file' for key {}", prefix);
      // Non-lazy file status: when encryption is in use, the plaintext length is computed now from
      // the metadata already fetched.
      FileStatusExt fileStatusExt = newFile(
          prefix,
          CSEUtils.getPlaintextLength(s3, bucketName, prefix, s3ObjectMetadata, configuration),
          s3ObjectMetadata.getLastModified().getTime(),
          entity /* might be null*/,
          false
      );

      // If the meta data have been stored as a folder, report this as a folder
      if (metadataFile != null && metadataFile.getIsDirectory()) {
        // The metadata object must have been deleted and recreated
        if (throwOnDirectoryMismatch) {
          String message = String.format(
              "Key '%s/%s' is marked as directory in metadata but is file in s3",
              bucketName, prefix);
          throw new FileDirectoryMismatchException(message);
        }
        return newFolder(prefix, entity);
      } else {
        return fileStatusExt;
      }
    } else {
      FileStatusExt fileStatusExt = newFolder(prefix, entity);
      // Metadata records a live file but S3 has neither the object nor anything else, which counts
      // as a consistency error rather than "not found".
      if (metadataFile != null && !metadataFile.getIsDirectory()) {
        // A file in metadata that is missing in S3
        String message = String.format("Key '%s' is present in metadata but not s3", prefix);
        throw new ConsistencyException(message, Collections.singletonList(absolutePath));
      }

      // It could be a pseudo directory, at least one sub object is present under this prefix
      String folderKey = prefix + DIR_SUFFIX;
      debug("No metadata returned for key '{}', attempting to fetch folder file '{}'", prefix, folderKey);
      s3ObjectMetadata = getObjectMetadata(bucketName, folderKey);
      if (s3ObjectMetadata != null) {
        if (throwOnDirectoryMismatch && metadataFile != null && !metadataFile.getIsDirectory()) {
          // The metadata object must have been deleted and recreated
          String message = String.format(
              "Key '%s/%s' is NOT marked as directory in metadata but is directory in s3",
              bucketName, prefix);
          throw new FileDirectoryMismatchException(message);
        }
        return fileStatusExt;
      }

      // A listing of "key/" with "/" as delimiter finds any child object or sub-prefix, e.g. an
      // object "a/b/c" proves that "a/b" is a directory even without "a/b_$folder$".
      ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
          .withBucketName(bucketName)
          .withPrefix(prefix + "/")
          .withDelimiter("/");
      ObjectListing objectListing = s3.listObjects(listObjectsRequest);
      if (objectListing.getCommonPrefixes().size() <= 0 &&
          objectListing.getObjectSummaries().size() <= 0) {
        //This catches a scenario where sub-dir structure like "/dir1/dir2" exists,
        //but there is no "/dir1/dir2_$folder$" object. "listObjects" api returns common prefixes and object summaries,
        //if there is anything under path you requested. If not, you don't know it from the response.

        ///TODO:  If you want to optimize this further, you could make it lazy somehow. Look for "s3.listObjects" line in codebase.
        if (metadataFile != null) {
          String message = String.format("Directory '%s' present in the metadata but not s3", prefix);
          throw new ConsistencyException(message, Collections.singletonList(absolutePath));
        }
        String message = String.format("No such file or directory: '%s'", prefix);
        throw new FileNotFoundException(message);
      }
      return fileStatusExt;
    }
  }

  @Override
  public FileStatusExt[] listStatus(Path f, boolean throwOnInconsistency) throws IOException {
    Path absolutePath = getAbsolutePath(f);
    FileStatusExt fileStatus = getFileStatus(absolutePath);
    // A file path lists as a one-element array holding its own status.
    if (!fileStatus.isDirectory()) {
      return new FileStatusExt[] { fileStatus };
    }

    // Immediate children only: mismatches throw, and entries marked deleted are hidden.
    return listStatus(fileStatus, true, false, throwOnInconsistency);
  }

    /**
     * Returns the list of entities under the prefix in the metadata store
     * bucketName is the name of the bucket to which the key belongs to
     * prefix is the key to check in metadata store
     */
  private Map<ItemKey, MutablePair<Entity, Boolean>> getEntityListForFolder(String bucketName, String prefix) {

    ItemKey itemKey = getItemKey(bucketName, prefix);
    ItemKey queryKey = childrenQueryKey(itemKey);

    // The Boolean in each pair starts false. A listing worker sets it to true the first time it
    // sees the folder, and the leftover scan in listStatus drops entries that carry true.
    Map<ItemKey, MutablePair<Entity, Boolean>> entities = new HashMap<>();
    for (Entity e : entityStore.list(queryKey)) {
      entities.put(e.getItemKey(), MutablePair.of(e, false));
    }
    return entities;
  }

  /**
   * The children of a folder are stored under its hash key + "/" + its range key; those of the
   * bucket root, whose range key is the folder marker, under its hash key alone.
   */
  private static ItemKey childrenQueryKey(ItemKey itemKey) {
    return new ItemKey(DIR_SUFFIX.equals(itemKey.getRangeKey())
        ? itemKey.getHashKey() : itemKey.getHashKey() + "/" + itemKey.getRangeKey());
  }

    /**
     * Walks one S3 listing range under the prefix and turns each key or common prefix into a
     * status. It consumes matching entries from the shared metadata map, so whatever is left after
     * all workers have run is metadata with no S3 object. In fast-list mode several workers share
     * the map and the result set at the same time.
     */
    class ListStatusWorker implements Callable<Void> {
        String startKey;
        String endKey;
        boolean includeDeleted;
        boolean throwOnDirectoryMismatch;
        Map<ItemKey, MutablePair<Entity, Boolean>> entities;
        S3ObjectListing s3ObjectListing;
        SortedSet<FileStatusExt> results;

        ListStatusWorker(String prefix, boolean includeDeleted, boolean throwOnDirectoryMismatch,
                         Map<ItemKey, MutablePair<Entity, Boolean>> entities,
                         SortedSet<FileStatusExt> results) {

          this(prefix, null, null, includeDeleted, throwOnDirectoryMismatch, entities, results);
        }

        ListStatusWorker(String prefix, String startKey, String endKey, boolean includeDeleted, boolean throwOnDirectoryMismatch,
                         Map<ItemKey, MutablePair<Entity, Boolean>> entities,
                         SortedSet<FileStatusExt> results) {

          // Normalises the prefix to list children: "a/b" becomes "a/b/", "/" becomes "" (the
          // whole bucket), and null or empty is left unchanged.
          if (!Strings.isNullOrEmpty(prefix)) {
            if (prefix.equals("/")) {
              prefix = "";
            } else {
              prefix += "/";
            }
          }
          this.startKey = prefix + startKey;
          this.endKey = prefix + endKey;
          this.includeDeleted = includeDeleted;
          this.throwOnDirectoryMismatch = throwOnDirectoryMismatch;
          this.entities = entities;
          this.results = results;

          // The marker and the end key are used exactly as given; a null marker starts at the
          // beginning of the prefix and a null end key reads to the end.
          ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
                  .withBucketName(bucketName)
                  .withPrefix(prefix)
                  .withEncodingType(StandardCharsets.UTF_8.name()) //No other encoding supported by S3
                  .withDelimiter("/")
                  .withMarker(startKey);

          s3ObjectListing = new S3ObjectListing(s3, listObjectsRequest, endKey);
        }

        @Override
        public Void call() throws FileDirectoryMismatchException {

          // Each pair holds either an object summary on the left or, when the left is null, a
          // common prefix on the right.
          for (Pair<S3ObjectSummary, String> p : s3ObjectListing) {
            FileStatusExt newFileStatus;
            if (p.getLeft() != null && !p.getLeft().getKey().endsWith(DIR_SUFFIX)) {  // S3 file or empty dir

              // A key ending in "/" has no path that maps back to it, so it is left out of the
              // listing.
              if (p.getLeft().getKey().endsWith("/")) {
                //S3 object ending with / can cause issues in s3n2, spark, etc. since
                //it breaks the mapping from path to s3 key.
                //Skipping to be consistent with s3
                LOG.info("Skipping s3 object ending with slash: '{}'", p.getLeft().getKey());
                continue;
              }

              if (isInstructionFile(p.getLeft().getKey())) {
                LOG.info("Skipping instruction file: '{}'", p.getLeft().getKey());
                continue;
              }

              // A file key appears at most once in a listing, so its entry is removed as soon as
              // it matches.
              MutablePair<Entity, Boolean> entity = entities.remove(getItemKey(bucketName, p.getLeft().getKey()));
              if(entity != null) {
                newFileStatus = newFile(p.getLeft(), entity.getLeft(), true);
              } else {
                newFileStatus = newFile(p.getLeft(), null, true);
              }

            } else { // Folder
              String s3Prefix;
              if(p.getLeft() == null) {
                // A common prefix such as "a/b/" loses its trailing slash and becomes the folder
                // key "a/b".
                s3Prefix = p.getRight();
                if(s3Prefix.endsWith("/")) {
                  s3Prefix = s3Prefix.substring(0, s3Prefix.length() - 1);
                }
              } else {
                // A marker object such as "a/b_$folder$" loses the suffix and becomes the folder
                // key "a/b".
                s3Prefix = p.getLeft().getKey().substring(0, p.getLeft().getKey().length() - DIR_SUFFIX.length());
              }
              if (s3Prefix.equals("")) { // Skip empty prefix
                continue;
              }
              MutablePair<Entity, Boolean> entity = entities.get(getItemKey(bucketName, s3Prefix));
              // One folder can appear twice, once as its marker object and once as a common
              // prefix. The first sighting flags the entry true and keeps it for the second; the
              // second sighting removes it. Entries still flagged are dropped later by listStatus.
              if (entity != null) {
                if (entity.getValue() == false) {
                  entity.setValue(true);
                } else {
                  entities.remove(entity.getKey().getItemKey());
                }
                newFileStatus = newFolder(s3Prefix, entity.getLeft());

              } else {
                newFileStatus = newFolder(s3Prefix, null);
              }
            }
            // A live S3 object whose entry is DELETED is hidden unless the caller asked for
            // deleted entries, as delete does.
            if (!includeDeleted && newFileStatus.getMetadataEntryExists() &&
                    newFileStatus.getMetadataFile().getState() ==
                            EmrFsStore.MetadataFile.State.DELETED) {
              continue;  // Skip deleted file;
            }
            checkForFolderMismatch(newFileStatus, throwOnDirectoryMismatch);
            results.add(newFileStatus);
          }
          return null;
        }
    }


  // List just the immediate children under a directory
  private FileStatusExt[] listStatus(FileStatusExt fileStatus,
                                     boolean throwOnDirectoryMismatch,
                                     boolean includeDeleted,
                                     boolean throwOnInconsistency) throws IOException {
    String prefix = pathToKey(fileStatus.getPath());
    // Fast listing is on unless the configuration turns it off.
    boolean fastList = configuration.getBoolean("fs.s3.consistent.fastList", true);

    Map<ItemKey, MutablePair<Entity, Boolean>> entities;
    // In single-threaded mode the metadata is read only when consistency checking is on; otherwise
    // the map stays empty and there is nothing to reconcile.
    if (isCheckConsistencyEnabled && !fastList) {
      entities = getEntityListForFolder(bucketName, prefix);
    } else {
      entities = new HashMap<>();
    }

    SortedSet<FileStatusExt> results;

    // Each full batch of 5000 entities starts a worker over the S3 range from the previous
    // boundary key to the key of the batch's last entity. For example, 12000 entities give workers
    // ending at entities 5000 and 10000 and a final open-ended worker; exactly 10000 give two
    // workers, the second of which is open-ended.
    if (fastList) {
      LOG.debug("Fast listing {}", fileStatus.getPath());

      results = new ConcurrentSkipListSet<>();
      List<Future<Void>> futures = Lists.newArrayList();
      ItemKey itemKey = getItemKey(bucketName, prefix);
      ItemKey queryKey = childrenQueryKey(itemKey);

      // Workers remove entries while this loop is still adding them, so a concurrent map is
      // required.
      entities = new ConcurrentHashMap<>();
      String startKey = null;
      boolean oneMoreBatch = true;
      // Without an entity store, no batch ever fills, and a single open-ended worker lists the
      // whole prefix.
      Iterator<Entity> entityIterator = entityStore == null
          ? Collections.<Entity>emptyIterator() : entityStore.list(queryKey).iterator();

      for (int i = 0; entityIterator.hasNext(); i++) {
        Entity e = entityIterator.next();
        entities.put(e.getItemKey(), MutablePair.of(e, false));
        if ((i + 1) % FASTLIST_BATCH_SIZE == 0) {
          String endKey;
          if (!entityIterator.hasNext()) {
            endKey = null;
            oneMoreBatch = false;
          } else {
            endKey = itemKeyToKey(e.getItemKey());
          }
          ListStatusWorker listStatusWorker = new ListStatusWorker(prefix, startKey, endKey, includeDeleted,
                  throwOnDirectoryMismatch, entities, results);
          // The next worker starts where this one stopped, so the ranges meet without a gap.
          startKey = endKey;

          Future<Void> future = listeningExecutorService.submit(listStatusWorker);
          futures.add(future);
        }
      }

      if (oneMoreBatch) {
        ListStatusWorker listStatusWorker = new ListStatusWorker(prefix, startKey, null, includeDeleted,
                throwOnDirectoryMismatch, entities, results);
        Future<Void> future = listeningExecutorService.submit(listStatusWorker);
        futures.add(future);
      }

      // Waits for every worker; an interrupt or a worker failure, including a mismatch exception,
      // is rethrown as IOException.
      for (Future<Void> future : futures) {
        try {
          future.get();
        } catch (InterruptedException | ExecutionException e) {
          throw new IOException(e);
        }
      }
    } else {
      LOG.debug("Single-threaded listing {}", fileStatus.getPath());
      results = Sets.newTreeSet();
      ListStatusWorker listStatusWorker = new ListStatusWorker(prefix, includeDeleted, throwOnDirectoryMismatch, entities, results);
      // Runs in the calling thread over the whole prefix, with no key range.
      listStatusWorker.call();
    }

    // At the bucket root the query above also returns the root's own entry; it is not a child.
    entities.remove(getItemKey(bucketName, prefix));

    // Drops entries that were flagged (their folder was seen in S3) and entries marked DELETED;
    // anything that remains is a live metadata entry with no S3 counterpart.
    Iterator<Map.Entry<ItemKey, MutablePair<Entity, Boolean>>> entityIterator = entities.entrySet().iterator();

    while (entityIterator.hasNext()) {
      Map.Entry<ItemKey, MutablePair<Entity, Boolean>> entity = entityIterator.next();

      if (entity.getValue().getRight() == true) {
        entityIterator.remove();
        continue;
      }

      EmrFsStore.MetadataFile metadataFile = EmrFsStore.MetadataFile.parseFrom(entity.getValue().getLeft().getPayload());
      if (metadataFile.getState() == EmrFsStore.MetadataFile.State.DELETED) {  // Skip deleted file;
        entityIterator.remove();
      }
    }

    // Every leftover entry is logged, at error level when this call will throw and at warning
    // level when it will not. Without throwOnInconsistency, the listing is returned even though
    // metadata disagrees.
    if (!entities.isEmpty()) {
      // Relevant metadata exists but not files
      List<Path> inconsistentPaths = new ArrayList<>();
      for (ItemKey itemKey : entities.keySet()) {
        inconsistentPaths.add(new Path(itemKeyToPathString(itemKey)));

        String errorMessage = String.format(
                "No s3 object for metadata item %s/%s", itemKey.getHashKey(), itemKey.getRangeKey());
        if (throwOnInconsistency) {
          LOG.error(errorMessage);
        } else {
          LOG.warn(errorMessage);
        }
      }

      if (throwOnInconsistency) {
        // The exception message names only the first leftover entry, but the exception itself
        // carries all inconsistent paths.
        Entity e = Iterables.getFirst(entities.values(), null).getLeft();
        ItemKey itemKey = e.getItemKey();

        String errorMessage = String.format(
                "%d items inconsistent (no s3 object for associated metadata item). First object: %s/%s",
                entities.size(), itemKey.getHashKey(), itemKey.getRangeKey());
        throw new ConsistencyException(errorMessage, inconsistentPaths);
      }
    }

    return results.toArray(new FileStatusExt[results.size()]);
  }

  /**
   * Depth-first walk: each directory's immediate children are appended before any of their
   * descendants, so a directory always comes before everything inside it. The recursion is as deep
   * as the tree.
   */
  private void doListStatusRecursive(
          FileStatusExt fileStatus,
          boolean throwOnDirectoryMismatch,
          boolean includeDeleted,
          List<FileStatusExt> children,
          boolean throwOnException) throws IOException {
    //TODO can parallelize easily by creating new thread for each directory before listStatus.
    FileStatusExt[] immediateChildren = listStatus(fileStatus, throwOnDirectoryMismatch, includeDeleted, throwOnException);
    children.addAll(Arrays.asList(immediateChildren));

    for (FileStatusExt child : immediateChildren) {
      if (child.isDirectory()) {
        doListStatusRecursive(child, throwOnDirectoryMismatch, includeDeleted, children, throwOnException);
      }
    }
  }

  // List recursively all children under a directory
  private FileStatusExt[] listStatusRecursive(FileStatusExt fileStatus,
                                              boolean throwOnDirectoryMismatch,
                                              boolean includeDeleted, boolean throwOnException) throws IOException {
    List<FileStatusExt> children = Lists.newArrayList();
    doListStatusRecursive(fileStatus, throwOnDirectoryMismatch, includeDeleted, children, throwOnException);
    return children.toArray(new FileStatusExt[0]);
  }

  /**
   * Compares the kind S3 shows (folder or file) with the directory flag in the entry. A status
   * without an entry is never a mismatch. A mismatch throws when asked to, otherwise it is only
   * logged.
   */
  private void checkForFolderMismatch(FileStatusExt fileStatus, boolean throwOnMismatch) throws FileDirectoryMismatchException {
    if (fileStatus.getMetadataEntryExists() &&
        (fileStatus.isDirectory() != fileStatus.getMetadataFile().getIsDirectory())) {
      // The metadata object must have been deleted and recreated
      String message = String.format("%s is a common prefix in s3 but a file in emr metadata", fileStatus.getPath());
      if (throwOnMismatch) {
        throw new FileDirectoryMismatchException(message);
      }

      LOG.warn(message);
    }
  }


  @Override
  public void mkdirs(Path f) throws IOException {
    // Public callers always get S3 marker objects as well as metadata entries.
    mkdirs(f, true);
  }

  private void mkdirs(Path f, boolean createInS3) throws IOException {
    Path absolutePath = getAbsolutePath(f);
    String absPath = absolutePath.toString();

    // A trailing slash is removed, so "/a/b/" and "/a/b" produce the same keys; "/" alone is kept.
    if (absPath.endsWith("/") && absPath.length() > 1) {
      // Remove trailing '/', but keep "/" itself
      absolutePath = new Path(absPath.substring(0, absPath.length() - 1));
    }
      // Pushes the path and each of its ancestors, then pops them root first, e.g. "/a/b" leads to
      // mkdir("/"), mkdir("/a") and mkdir("/a/b"). A file anywhere on the chain stops the call
      // with an IOException.
      Stack<Path> paths = new Stack<Path>();
      do {
        paths.push(absolutePath);
        absolutePath = absolutePath.getParent();
      } while (absolutePath != null);

      while (!paths.empty())
      {
          Path p = paths.pop();
          mkdir(p, createInS3);
      }
  }

  /**
   * A directory with an entry is left alone. A directory that S3 implies but metadata lacks gets
   * an entry. A DELETED entry is revived in place, and a missing path is created. An existing file
   * makes the call throw.
   */
  private void mkdir(Path path, boolean createInS3) throws IOException {
    String prefix = pathToKey(path);
    FileStatusExt fileStatus = null;
    try {
      fileStatus = getFileStatus(path);
      if (fileStatus.isFile()) {
        String message = String.format(
                "Cannot create directory for key '%s/%s' since it is a file.",
                bucketName, prefix);
        throw new IOException(message);
      } else if(fileStatus.isDirectory()) {
        if(fileStatus.getEntity() == null) {
          createFolder(prefix, createInS3, null);
        }
      }
    } catch(FileDeletedInMetadataNotFoundException e) {
      createFolder(prefix, createInS3, e.getEntity());
    } catch(FileNotFoundException e) {
      createFolder(prefix, createInS3, null);
    }
  }

  /**
   * Writes the zero-length "key_$folder$" marker with the configured ACL and, when set,
   * server-side encryption. With client-side encryption, the put carries a materials description
   * for the marker's path. Afterwards any earlier instruction file for the marker key is handled
   * by CSEUtils.
   */
  private void createFolderInS3(String key) throws IOException {
    String dirPrefix = key + DIR_SUFFIX;
    debug("Making dir '{}/{}' in S3", bucketName, key);
    ObjectMetadata objectMetadata = new ObjectMetadata();
    objectMetadata.setContentType("binary/octet-stream");
    objectMetadata.setContentLength(0L);
    if (!Strings.isNullOrEmpty(serverSideEncryptionAlgorithm)) {
      objectMetadata.setSSEAlgorithm(serverSideEncryptionAlgorithm);
    }

    CannedAccessControlList acl = ConfigurationUtils.getAcl(configuration);
    try (InputStream inputStream = new ByteArrayInputStream(new byte[0])) {
      PutObjectRequest putObjectRequest;
      if (cseEnabled) {
        putObjectRequest = new EncryptedPutObjectRequest(bucketName, dirPrefix, inputStream, objectMetadata)
            .withMaterialsDescription(CSEUtils
                .getMaterialsDescription(configuration, getPathForS3Object(bucketName, dirPrefix)));
      } else {
        putObjectRequest = new PutObjectRequest(bucketName, dirPrefix, inputStream, objectMetadata);

      }
      putObjectRequest.setCannedAcl(acl);
      s3.putObject(putObjectRequest);
      CSEUtils.deletePreviousInstructionFileIfNecessary(configuration, s3, bucketName, dirPrefix);
    }
  }

  /**
   * The S3 marker is optional, but the metadata entry is always written when a store exists.
   * Conflicts are handled the same way as in file creation: a DELETED or file entry leads to
   * removing the marker and its instruction file and then throwing; an existing directory entry
   * means a concurrent mkdir won.
   */
  private void createFolder(String prefix, boolean createInS3, Entity entity) throws IOException {
    String dirPrefix = prefix + DIR_SUFFIX;
    if(createInS3) {
      createFolderInS3(prefix);
    } else {
      debug("Creating dir '{}/{}' only in Metadata", bucketName, prefix);
    }
    if (entityStore == null) {
      return;
    }

    EmrFsStore.MetadataFile metadataFile = EmrFsStore.MetadataFile.newBuilder().
              setIsDirectory(true).
              setState(EmrFsStore.MetadataFile.State.PUT).
              setVersion(1).
              build(); //All other fields are defined as suggested default by proto3

    ItemKey itemKey = null;
    try {
      // A null entity means no entry exists, so one is created; otherwise the DELETED entry that
      // was passed in is updated in place.
      if(entity == null) {
        itemKey = getItemKey(bucketName, prefix);
        entityStore.create(new Entity(itemKey, metadataFile.toByteArray()));
      } else {
        itemKey = entity.getItemKey();
        entityStore.update(entity.withPayload(metadataFile.toByteArray()));
      }
    } catch (EntityStoreException e) {
      if (e.getEntityStoreExceptionCode() == EntityStoreExceptionCode.ALREADY_EXISTS ||
          e.getEntityStoreExceptionCode() == EntityStoreExceptionCode.STALE_ENTITY) {
        Entity currentEntity = entityStore.retrieve(itemKey);
        // We have potentially received stale entity; lets reload it.
        EmrFsStore.MetadataFile currentMetadata = EmrFsStore.MetadataFile.parseFrom(currentEntity.getPayload());
        if (currentMetadata.getState() == EmrFsStore.MetadataFile.State.DELETED || !currentMetadata.getIsDirectory()) {
          // There exists an orphan file; lets delete potential orphan
          try {
            s3.deleteObject(bucketName, dirPrefix);
            s3.deleteObject(bucketName, new S3ObjectId(bucketName, dirPrefix).instructionFileId().getKey());

          } catch (AmazonClientException ace) {
            // Unable to delete orphan
            LOG.debug("Unable to delete orphan S3 object '{}/{}'.", bucketName, dirPrefix);
          }
        } else {
          //directory exists here
          LOG.debug("Directory '{}/{}' has been created concurrently.", bucketName, prefix);
          return;
        }
      }
      throw new IOException(String.format("Unable to create directory '%s/%s' due to concurrent write", bucketName, prefix), e);
    }
  }

  private FileStatusExt newFolder(String folderName) {
    return newFolder(folderName, null);
  }

  /**
   * Folder statuses have length 0, block size 0 and modification time 0; the entity may be null.
   */
  private FileStatusExt newFolder(String folderName, Entity entity) {
    Path qualifiedPath = keyToPath(folderName).makeQualified(defaultUri, workingDir);
    return new FileStatusExt(entity, 0, true, 0, 0, qualifiedPath);
  }

  private FileStatusExt newFile(S3ObjectSummary s3ObjectSummary, Entity entity, boolean lazyLoad) {
    // The length is the stored object size, which under client-side encryption is the ciphertext
    // size until getLen replaces it.
    return newFile(s3ObjectSummary.getKey(), s3ObjectSummary.getSize(),
            s3ObjectSummary.getLastModified().getTime(), entity, lazyLoad);
  }

  private FileStatusExt newFile(String fileName, long sizeBytes, final long lastModified, Entity entity, boolean lazyLoad) {
    Path qualifiedPath = keyToPath(fileName).makeQualified(defaultUri, workingDir);
    // Listings pass lazyLoad true, so no extra request is made per listed file. The plaintext
    // length is fetched the first time getLen is called and then cached.
    if (lazyLoad && cseEnabled && configuration.getBoolean(CONF_PLAINTEXT_LENGTH_ENABLED_KEY, true)) {

      return new FileStatusExt(entity, sizeBytes, false, defaultBlockSize, lastModified, qualifiedPath) {
        // -1 means the length has not been fetched yet.
        private long plaintextLength = -1;
        @Override
        public long getLen() {
          if (plaintextLength == -1) {
            String bucket = pathToBucket(getPath());
            String key = pathToKey(getPath());
            plaintextLength = CSEUtils
                    .getPlaintextLength(s3, bucket, key, null, configuration);
          }
          return plaintextLength;
        }
      };
    }
    return new FileStatusExt(entity, sizeBytes, false, defaultBlockSize, lastModified, qualifiedPath);
  }

  private ObjectMetadata getObjectMetadata(String bucket, String key) {
    GetObjectMetadataRequest getObjectMetadataRequest = new GetObjectMetadataRequest(bucket, key);
    try {
      // Callers treat a null result as "no object at this key" and then move on to folder checks.
      return s3.getObjectMetadata(getObjectMetadataRequest);
    } catch (AmazonServiceException e) {
      // Treat 404 and 403 as a missing object
      if (e.getStatusCode() == 404 || e.getStatusCode() == 403) {
        return null;
      } else {
        throw e;
      }
    }
  }

  private Path getAbsolutePath(Path path) {
    if (path.isAbsolute()) {
      return path;
    } else {
      // A relative path such as "x" with working directory "/user/u" becomes "/user/u/x".
      return new Path(workingDir, path);
    }
  }

  /**
   * If the destination is an existing directory, the source moves inside it as dst/name-of-src,
   * and the call throws if that path already exists. If the destination is missing, its parents
   * are recorded in metadata only and the source takes the destination path itself. Everything is
   * copied first and the source is deleted afterwards, so the rename is not atomic.
   */
  @Override
  public void rename(Path src, Path dst, boolean throwOnException) throws IOException {
    Path absSrcPath = getAbsolutePath(src);
    Path absDstPath = getAbsolutePath(dst);

    if(absSrcPath.equals(absDstPath)) {
      throw new IOException(String.format("Unable to rename: source '%s' is the same as destination", absSrcPath));
    }

    FileStatusExt sourceFileStatus = getFileStatus(absSrcPath);
    // The "/" in the check stops a directory moving into itself, e.g. "/a" to "/a/b", while "/a"
    // to "/ab" is still allowed.
    if(sourceFileStatus.isDirectory()
        && absDstPath.toString().startsWith(absSrcPath.toString() + "/")) {
      throw new IOException(String.format("Unable to rename: source '%s' is a directory and destination '%s' is inside source", absSrcPath, absDstPath));
    }

    try {
      // A plain IOException thrown here is not a FileNotFoundException, so it passes through the
      // outer catch and ends the rename.
      if(!getFileStatus(absDstPath).isDirectory()) {
        //dst exists and is a file: cannot rename
        throw new IOException(String.format("Unable to rename: destination '%s' already exists as a file", absDstPath));
      }

      debug("Using dst '{}' as output directory", absDstPath);

      // The name comes from the original src argument, e.g. src "/a/f" into the directory "/x"
      // gives "/x/f".
      absDstPath = new Path(absDstPath, src.getName());

      try {
        getFileStatus(absDstPath);
        throw new IOException(String.format("Unable to rename: destination '%s' already exists.", absDstPath));

      } catch (FileNotFoundException e) {
        // destination inside the directory does not exist yet
      }
    } catch (FileNotFoundException e) {
      //dst does not exist, good let's create the parent(s) if needed
      mkdirs(absDstPath.getParent(), false);
    }

    if (sourceFileStatus.isDirectory()) {
      // Operating on a directory

      // Create all directories under destination
      // dest folder should not exist from the above processing
      mkdir(absDstPath, true);

      EmrFSFutureCallback<FileStatusExt> emrFSFutureCallback = new EmrFSFutureCallback<>(true);

      // Statuses arrive parent first, so a directory's mkdir task is submitted before the tasks
      // for its contents; no new task is submitted once the callback reports cancellation.
      for (final FileStatusExt status : listStatusRecursive(sourceFileStatus, true, false, throwOnException)) {

        if (emrFSFutureCallback.isCancelled()) {
          break;
        }

        final Path srcPath = status.getPath();
        // The destination path is built by replacing the first occurrence of the source path
        // string, e.g. "/a/b/c" moved from "/a" to "/x/a" becomes "/x/a/b/c". Quoting keeps regex
        // characters in paths literal.
        final Path dstPath = new Path(srcPath.toString().replaceFirst(Pattern.quote(absSrcPath.toString()),
            Matcher.quoteReplacement(absDstPath.toString())));
        ListenableFuture<FileStatusExt> future = listeningExecutorService.submit(new Callable<FileStatusExt>() {
          @Override
          public FileStatusExt call() throws Exception {
            if (status.isDirectory()) {
              mkdir(dstPath, true);
            } else {
              renameFile(srcPath, dstPath);
            }

            return status;
          }
        });
        emrFSFutureCallback.registerFuture(future);
      }

      try {
        emrFSFutureCallback.ensureFuturesComplete();
      } catch (RuntimeException e) {
        // we end up with a partially renamed directory; remove the copies made so far
        try {
          // A failure while cleaning up is only logged; the original failure is still thrown
          // below.
          concurrentDelete(emrFSFutureCallback.getResults());
        } catch (IOException ioe) {
          LOG.warn("Failed to clean up some of the renamed objects");
        }
        throw new IOException(String.format("Unable to rename: failed to copy from '%s' to '%s'", absSrcPath, absDstPath), e);
      } catch (InterruptedException e) {
        throw new IOException(String.format("Thread interrupted: failed to copy from '%s' to '%s'", absSrcPath, absDstPath), e);
      }
    } else {
      // Operating on a single file
      renameFile(absSrcPath, absDstPath);
    }

    debug("Deleting source object {}", src);
    // The source is removed recursively only after every copy has completed; its metadata entries
    // become DELETED there.
    delete(absSrcPath, true, throwOnException);
  }

  /**
   * Copies the object on the S3 side to the new key with the configured ACL and encryption, then
   * creates a PUT file entry for the destination. The source's entry is not touched here; rename
   * deletes it afterwards.
   */
  private void renameFile(Path absSrcPath, Path absDstPath) throws IOException {
    String srcS3Key = pathToKey(absSrcPath);
    String dstS3Key = pathToKey(absDstPath);


    CannedAccessControlList acl = ConfigurationUtils.getAcl(configuration);

    MultipartCopyManager multipartCopyManager = new MultipartCopyManager.Builder()
            .withAmazonS3(s3)
            .withExecutorService(listeningExecutorService)
            .withSrcBucketName(bucketName)
            .withSrcKey(srcS3Key)
            .withDstBucketName(bucketName)
            .withDstKey(dstS3Key)
            .withAcl(acl)
            .withServerSideEncryption(serverSideEncryptionAlgorithm)
            .withConf(configuration)
            .build();
    multipartCopyManager.copy();
    if (entityStore == null) {
      return;
    }

    EmrFsStore.MetadataFile metadataFile = EmrFsStore.MetadataFile.newBuilder().
            setIsDirectory(false).
            setState(EmrFsStore.MetadataFile.State.PUT).
            setVersion(1).
            build();

    ItemKey itemKey = getItemKey(bucketName, dstS3Key);
    try {
      entityStore.create(new Entity(itemKey, metadataFile.toByteArray()));
    } catch (EntityStoreException exception) {
      // A DELETED entry at the destination is overwritten with the PUT payload. If that update
      // hits STALE_ENTITY, another writer has already updated the entry and the method returns. A
      // live entry, or any other error, ends in an IOException.
      if (exception.getEntityStoreExceptionCode() == EntityStoreExceptionCode.ALREADY_EXISTS ||
              exception.getEntityStoreExceptionCode() == EntityStoreExceptionCode.STALE_ENTITY) {

        Entity entity = entityStore.retrieve(itemKey);
        // We have potentially received stale entity; lets reload it.
        EmrFsStore.MetadataFile currentMetadata = EmrFsStore.MetadataFile.parseFrom(entity.getPayload());
        if (currentMetadata.getState() == EmrFsStore.MetadataFile.State.DELETED) {
          // There exists an orphan item in the metadata.
          entity.setPayload(metadataFile.toByteArray());
          try {
            entityStore.update(entity);
            return;
          } catch (EntityStoreException ex) {
            if (ex.getEntityStoreExceptionCode() == EntityStoreExceptionCode.STALE_ENTITY) {
              // Lost race to create entity on metadata (it could be safely overrided).
              return;
            }

            // The newer error replaces the first, so the IOException reports why the update
            // failed.
            exception = ex;
          }
        }
      }

      throw new IOException(exception);
    }
  }

}
