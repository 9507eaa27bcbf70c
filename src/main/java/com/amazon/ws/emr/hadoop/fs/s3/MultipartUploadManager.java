package com.amazon.ws.emr.hadoop.fs.s3;

import com.amazon.ws.emr.hadoop.fs.cse.CSEUtils;
import com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils;
import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads one S3 object as a multipart upload whose parts run on the executor. When an attempt
 * runs much longer than the average of finished parts, a duplicate attempt is started from a copy
 * of its temp file. The first attempt to succeed wins and the others are cancelled. Call start
 * once, then addPartFromFile for each part, then commit or abort.
 * After either, the manager is idle and can start again.
 */
public class MultipartUploadManager {

    public static final Logger LOG = LoggerFactory.getLogger(MultipartUploadManager.class);

    /**
     * With the default of 0.5, commit starts checking slow parts once half of the parts have
     * finished. Values outside (0,1) fall back to this.
     */
    private static final double DEFAULT_TH_FRACTION_PARTS_COMPLETED = 0.5;
    private static final double DEFAULT_FRACTION_PART_AVG_COMPLETION_TIME = 1.0;
    /**
     * Two is the floor so that a slow part can always get at least one duplicate attempt.
     */
    private static final int MIN_PART_ATTEMPTS = 2;
    private static final int DEFAULT_PART_ATTEMPTS = 5;
    /**
     * Parts smaller than this fraction of partSize, such as a short last part, are left out of the
     * average so their quick uploads do not lower it.
     */
    private static final double TH_FRACTION_MAX_PART_SIZE = 0.7;

    private String bucketName;
    private String key;

    /**
     * Zero means the upload has not started. start sets it to 1 because S3 part numbers begin at
     * 1, and each accepted part moves it forward by one.
     */
    private int partNumber = 0;
    /**
     * The part added as the last one of the upload, or -1.
     */
    private int lastPartNumber = -1;
    private ConcurrentLinkedQueue<Future<UploadPartResult>> parts =
            new ConcurrentLinkedQueue<Future<UploadPartResult>>();

    //denotes when to start a new future based on the iteration
    private double thFractionPartsCompleted;
    private double fractionPartAvgCompletionTime;
    private int partAttempts;

    //set of partNums which are incomplete
    private Set<Integer> incompletePartNums = Collections.synchronizedSet(new HashSet<Integer>());

    //map from part number to the futures for the part
    private ConcurrentHashMap<Integer, List<MultiPartUploadFuture>> partNumFutureMap =
            new ConcurrentHashMap<Integer, List<MultiPartUploadFuture>>();

    //Object handle that will be used to lock the partNumFutureMap
    private Object partNumFutureMapHandle = new Object();

    /**
     * Comes from start or from the builder. Every part, completion and abort request needs it.
     * abort sets it back to null.
     */
    private String uploadId;

    private ProgressListener progressListener;

    private Map<String,String> userMetadata = Maps.newHashMap();

    private Object desiredFilename = null;

    private String serverSideEncryptionAlgorithm;

    private AmazonS3 s3;

    private ListeningExecutorService executorService;

    /**
     * Set only after a successful completion. Upload attempts that finish later read it to decide
     * whether they must abort.
     */
    private boolean closed = false;

    private long totalLength = 0;

    private long partSize;

    private Configuration conf;

    /*
    Constructor is private because users are supposed to use the Builder to obtain instance of this class
     */
    private MultipartUploadManager() {}

    /*
    Initialize MultipartUploadManager from the configuration
     */
    private void initializeFromConf(Configuration conf) {
        // Out-of-range settings are replaced by defaults with a warning rather than rejected. For
        // example, 1.0 falls back to 0.5 because the range is open at both ends.
        thFractionPartsCompleted = conf.getDouble(
                "fs.s3.multipart.th.fraction.parts.completed",
                DEFAULT_TH_FRACTION_PARTS_COMPLETED);
        if (thFractionPartsCompleted <= 0 || thFractionPartsCompleted >= 1) {
            LOG.warn("The value of fs.s3.multipart.th.fraction.parts.completed is not in valid range: (0,1)." +
                    " Will set to default: " + DEFAULT_TH_FRACTION_PARTS_COMPLETED);
            thFractionPartsCompleted = DEFAULT_TH_FRACTION_PARTS_COMPLETED;
        }
        fractionPartAvgCompletionTime = conf.getDouble(
                "fs.s3.multipart.fraction.part.avg.completion.time",
                DEFAULT_FRACTION_PART_AVG_COMPLETION_TIME);
        if (fractionPartAvgCompletionTime <= 0 || fractionPartAvgCompletionTime > 1) {
            LOG.warn("The value of fs.s3.multipart.fraction.part.avg.completion.time is not in valid range: (0,1]." +
                    " Will set to default: " + DEFAULT_FRACTION_PART_AVG_COMPLETION_TIME);
            fractionPartAvgCompletionTime = DEFAULT_FRACTION_PART_AVG_COMPLETION_TIME;
        }
        // A value below the minimum is raised to 2, not reset to the default of 5.
        partAttempts = conf.getInt("fs.s3.multipart.part.attempts", DEFAULT_PART_ATTEMPTS);
        if (partAttempts < MIN_PART_ATTEMPTS) {
            LOG.warn("The value of fs.s3.multipart.part.attempts is less than min value: " +
                    MIN_PART_ATTEMPTS + ". Will default to min value.");
            partAttempts = MIN_PART_ATTEMPTS;
        }
    }

    /*
    Public getter function for threshold fraction
     */
    public double getThFractionPartsCompleted() {
        return thFractionPartsCompleted;
    }

    /*
    Public getter function for fraction of part average completion time
     */
    public double getFractionPartAvgCompletionTime() {
        return fractionPartAvgCompletionTime;
    }

    /*
    Public getter function for part attempts allowed
     */
    public int getPartAttempts() {
        return partAttempts;
    }

    public void start() {
        // start may run only on a fresh instance or after abort has reset partNumber to 0.
        Preconditions.checkState(partNumber == 0);
        partNumber = 1;

        final InitiateMultipartUploadRequest request =
                new InitiateMultipartUploadRequest(bucketName, key);

        ObjectMetadata md = new ObjectMetadata();

        if (!Strings.isNullOrEmpty(serverSideEncryptionAlgorithm)) {
            md.setSSEAlgorithm(serverSideEncryptionAlgorithm);
        }

        md.setUserMetadata(userMetadata);
        md.setContentType("binary/octet-stream");
        if (desiredFilename != null) {
            md.setContentDisposition("filename=\"" + desiredFilename + "\"");
        }

        request.setObjectMetadata(md);

        // The returned upload id must be stored before any part is added, because every callable
        // reads it when it runs.
        InitiateMultipartUploadResult res = s3.initiateMultipartUpload(request);
        uploadId = res.getUploadId();
    }

    /**
     * Cancels every attempt of every part with interruption, then aborts the upload on S3 so that
     * parts already stored are discarded. Client errors are rethrown as IOException.
     */
    public void abort() throws IOException {
        AbortMultipartUploadRequest request = new AbortMultipartUploadRequest(
                bucketName, key, uploadId);
        try {
            //cancels all futures that are running
            for(Map.Entry<Integer,List<MultiPartUploadFuture>> entry : partNumFutureMap.entrySet()) {
                List<MultiPartUploadFuture> multiPartUploadFutures = entry.getValue();
                for (MultiPartUploadFuture multipartUploadFuture : multiPartUploadFutures) {
                    multipartUploadFuture.getFuture().cancel(true);
                }
            }

            //also call abort for good measure
            //there is a small chance that maybe not all parts are cleaned up
            //but that is okay
            s3.abortMultipartUpload(request);

            // Resetting to 0 lets start be called again on this instance.
            partNumber = 0;
            parts.clear();
            uploadId = null;
        } catch (AmazonClientException e) {
            throw new IOException(e);
        }
    }

    /*
    Creates a new multipartuploadfuture for a given partnum
     */
    private MultiPartUploadFuture createMultiPartUploadFuture(long partSize,
                                                              MultipartUploadCallable multipartUploadCallable, int partNum) {
        // The callback is attached right after submit, so it can fire before the caller stores the
        // attempt in partNumFutureMap. onSuccess waits for that entry.
        ListenableFuture<UploadPartResult> future = executorService.submit(multipartUploadCallable);
        FutureCallback<UploadPartResult> futureCallBack = new MultipartUploadFutureCallBack(future, partNum);
        Futures.addCallback(future, futureCallBack, MoreExecutors.directExecutor());
        MultiPartUploadFuture multiPartUploadFuture = new MultiPartUploadFuture(partSize, future, multipartUploadCallable);
        // The start time is taken after submit, so time spent queued on the executor counts toward
        // the attempt's duration.
        multiPartUploadFuture.setStartTime(DateTime.now());
        return multiPartUploadFuture;
    }

    /*
    This function returns true if heuristic passes for the currently running future to spawn a new future
     */
    private boolean shouldSpawnNewFuture(MultiPartUploadFuture remFuture) {
        // Averages the duration of finished full-size parts and returns true when the given
        // attempt has run past (1 + share of parts still incomplete) × average ×
        // fractionPartAvgCompletionTime.
        long totalTime = 0;
        int completedFutures = 0;
        for(Map.Entry<Integer, List<MultiPartUploadFuture>> entry : partNumFutureMap.entrySet()) {
            int partNum = entry.getKey();

            //ignore incomplete part's futures
            if (incompletePartNums.contains(partNum)) {
                continue;
            }

            // After onSuccess the list holds only the winning attempt, so index 0 is the one whose
            // end time was set.
            MultiPartUploadFuture multipartUploadFuture = entry.getValue().get(0);

            //End time may be null for the part which was canceled but it is completed
            //ignore it then
            if (multipartUploadFuture.getEndTime() == null) {
                // onFailure also stores an attempt with no times, so failed parts are skipped here
                // as well.
                continue;
            }

            //Only consider parts whose size is at least 0.7 of the configured part size
            if ((double)multipartUploadFuture.getPartSize() / partSize < TH_FRACTION_MAX_PART_SIZE) {
                continue;
            }

            totalTime += multipartUploadFuture.getEndTime().getMillis() - multipartUploadFuture.getStartTime().getMillis();
            completedFutures++;
        }

        //If there are no completed futures then we should not spawn anything
        if (completedFutures == 0) {
            // Without at least one finished full-size part there is no baseline to compare
            // against.
            return false;
        }

        double avgCompletionTime = (double)totalTime / completedFutures;

        // Measured from the latest attempt, so a newly spawned attempt restarts the clock for its
        // part.
        long timeSinceFutureStarted = DateTime.now().getMillis() - remFuture.getStartTime().getMillis();

        //Multiplying by 1 + f to encourage cancellation of more parts if more remaining
        double fractionPartsIncomplete = (double)incompletePartNums.size() / partNumFutureMap.size();
        // For example, with an average of 20 s, a fraction of 1.0 and 2 of 8 parts incomplete, the
        // threshold is 1.25 × 20 = 25 s. An attempt running 26 s triggers a new one.
        double thresholdTimeForSpawn = (1 + fractionPartsIncomplete) * (avgCompletionTime * fractionPartAvgCompletionTime);

        LOG.debug("Threshold time before spawn: " + thresholdTimeForSpawn);
        LOG.debug("Time since incomplete future started: " + timeSinceFutureStarted);

        if (timeSinceFutureStarted > thresholdTimeForSpawn) {
            LOG.debug("Incomplete future exceeded threshold, will start new one..");
            return true;
        }

        return false;
    }

    /*
    Spawns a new future if the heuristic threshold has exceeded.
    Takes the partNum as input since part numbers are unique
     */
    private void spawnNewFutureIfNeeded(int partNum) throws IOException {
        // Called only from commit while it holds the lock on incompletePartNums. Throws
        // IllegalStateException once a part has used partAttempts attempts, which makes commit
        // abort the whole upload.
        List<MultiPartUploadFuture> multiPartUploadFutures = partNumFutureMap.get(partNum);
        LOG.debug("Number of running attempts for: " + partNum + " are: " + multiPartUploadFutures.size());

        //Get the latest future for the part
        MultiPartUploadFuture multiPartUploadFuture = multiPartUploadFutures.get(multiPartUploadFutures.size() - 1);
        if (shouldSpawnNewFuture(multiPartUploadFuture)) {
            if (multiPartUploadFutures.size() >= partAttempts) {
                LOG.error("Upload attempts for part num: " + partNum + " have already reached max limit of: "
                        + partAttempts + ", will throw exception and fail");
                throw new IllegalStateException("Reached max limit of upload attempts for part");
            }
            LOG.debug("Creating new future for partNum: " + partNum);
            MultipartUploadCallable multipartUploadCallable = multiPartUploadFuture.getMultiPartUploadCallable();
            File origPartFile = multipartUploadCallable.getPartFile();
            // Each attempt needs its own file because the callable deletes its part file when it
            // finishes. The copy goes in the same directory as the original.
            File clonePartFile = File.createTempFile("emrfs-", ".tmp", origPartFile.getParentFile());

            try {
                Files.copy(origPartFile, clonePartFile);
            } catch (IOException ioe) {
                clonePartFile.delete();
                // The callable deletes the original only when its upload has ended, so a missing
                // original means no new attempt is needed.
                if (!origPartFile.exists()) {
                    //seems the other thread finished first and deleted the original temp part file
                    //we can treat this part as completed then
                    LOG.debug("Caught IOException while trying to create clone temp part file for partNum: " + partNum +
                        ". Seems the other thread finished first and deleted the original temp part file", ioe);
                    return;
                }

                LOG.error("Caught IOException while trying to create clone temp part file for partNum: " + partNum + " " + ioe);
                throw ioe;
            }
            // The clone keeps the same part number and start offset, so every attempt uploads the
            // same S3 part.
            MultipartUploadCallable newMultiPartUploadCallable = new MultipartUploadCallable(multipartUploadCallable.getPartNumber(),
                                                                     			  			 clonePartFile, multipartUploadCallable.getStart());
            MultiPartUploadFuture newMultipartUploadFuture =
                    createMultiPartUploadFuture(multiPartUploadFuture.getPartSize(), newMultiPartUploadCallable, partNum);
            multiPartUploadFutures.add(newMultipartUploadFuture);
        }
    }

    /**
     * Polls once a second until every part has left incompletePartNums, whether it succeeded or
     * failed. It then collects one ETag per part and completes the upload. Any exception aborts
     * the upload and is rethrown as IOException. All parts must be added before this is called.
     */
    public CompleteMultipartUploadResult commit() throws IOException {
        try {
            // Taken once, so parts added after commit starts are not counted.
            int totalParts = partNumFutureMap.size();

            while (incompletePartNums.size() != 0) {

                //Event is raised only if some futures have completed
                int completedFutures = totalParts - incompletePartNums.size();
                // Failed parts also leave the incomplete set and count as completed here. For
                // example, with 10 parts and a fraction of 0.5, slow parts are checked once 5 are
                // done.
                if (completedFutures > 0 &&
                        completedFutures >= thFractionPartsCompleted * totalParts) {

                    LOG.debug(completedFutures + " part(s) completed, checking heuristic...");

					//Spawn new futures for all the parts which are incomplete 
                    synchronized (incompletePartNums) {
                        // Iterating a synchronized set requires holding its lock. Callbacks that
                        // remove a part block until this pass ends.
                        for (int partNum : incompletePartNums) {
                            spawnNewFutureIfNeeded(partNum);
                        }
                    }
                }

                // An interrupt during the sleep reaches the catch below and aborts the upload.
                Thread.sleep(1000);
            }

            List<PartETag> etags = new ArrayList<PartETag>();
            for(Map.Entry<Integer,List<MultiPartUploadFuture>> entry : partNumFutureMap.entrySet()) {
                MultiPartUploadFuture multiPartUploadFuture = entry.getValue().get(0);
                // For a failed part, index 0 is the failed attempt, so get throws and the upload
                // is aborted.
                etags.add(multiPartUploadFuture.getFuture().get().getPartETag());
            }

            LOG.debug("Complete multipart upload " + uploadId + " with bucket '"
                    + bucketName + "' key '" + key + "' and etags '" + etags + "'");

            CompleteMultipartUploadResult completeMultipartResult = s3.completeMultipartUpload(
                    new CompleteMultipartUploadRequest(bucketName, key, uploadId, etags));

            LOG.info("completed multipart upload of " + partNumFutureMap.size() + " parts "
                    + totalLength + " bytes");

            CSEUtils.deletePreviousInstructionFileIfNecessary(conf, s3, bucketName, key);

            // From here on, a cancelled attempt that still finishes its upload will call abort, as
            // the comment in call explains.
            closed = true;
            return completeMultipartResult;
        } catch (Exception e) {
            LOG.info("completeMultipartUpload error for key: " + key, e);
            abort();
            throw new IOException("Error closing multipart upload", e);
        }
    }

    /**
     * Adds a part under the current part number and submits its first attempt. The callable
     * deletes the file when done, so the caller must not reuse it. The number goes into the
     * incomplete set before submit so that a callback never runs for a part missing from the set.
     */
    public void addPartFromFile(File contents, long start, long length) throws IOException {
        //Add partNum to incomplete part nums set as we are going to add it to futures
        incompletePartNums.add(partNumber);

        // The part is read from start to the end of the file. length is recorded only for the size
        // filter in shouldSpawnNewFuture.
        MultipartUploadCallable multipartUploadCallable = new MultipartUploadCallable(partNumber, contents, start);
        MultiPartUploadFuture multiPartUploadFuture =
                createMultiPartUploadFuture(length, multipartUploadCallable, partNumber);

        // The part is registered here while its number is still in the incomplete set; a part
        // whose attempt has already failed was registered by onFailure. The number advances either
        // way.
        if (incompletePartNums.contains(partNumber)) {
            //If partNum is still in incomplete set, then that means
            //the future is not already complete. If we add it to the list
            //of futures, then the retry thread will be able to see it
            // commit adds retry attempts to this list while onSuccess may be iterating it.
            List<MultiPartUploadFuture> multiPartUploadFutures = new CopyOnWriteArrayList<MultiPartUploadFuture>();
            multiPartUploadFutures.add(multiPartUploadFuture);
            synchronized (partNumFutureMapHandle) {
                partNumFutureMap.put(partNumber, multiPartUploadFutures);
                // Wakes an onSuccess callback that may already be waiting for this part's entry.
                partNumFutureMapHandle.notify();
            }
        }

        // Counts the whole file length, not length. The total appears only in the completion
        // log.
        totalLength += contents.length();
        partNumber++;
    }

    public void addPartFromFile(final File contents, long start, long length, boolean lastPart) throws IOException {
        if (lastPart) {
            lastPartNumber = partNumber;
        }
        addPartFromFile(contents, start, length);
    }

    public void addPartFromString(String contents, boolean lastPart) throws IOException {
        // getBytes uses the platform default charset; the part size below uses the same encoding,
        // so it matches the stream length. The part goes through a file like every other part,
        // so a slow attempt can be duplicated.
        File partFile = File.createTempFile("emrfs-", ".tmp");
        Files.write(contents.getBytes(), partFile);
        addPartFromFile(partFile, 0, partFile.length(), lastPart);
    }

    public int getPartNumber() {
        return partNumber;
    }

    public ConcurrentLinkedQueue<Future<UploadPartResult>> getParts() {
        return parts;
    }

    /**
     * Counts every unfinished attempt, so a part with two running attempts counts twice.
     */
    public int countPendingUploads () {
        int count = 0;
        for(Map.Entry<Integer,List<MultiPartUploadFuture>> entry : partNumFutureMap.entrySet()) {
            List<MultiPartUploadFuture> multiPartUploadFutures = entry.getValue();
            for (MultiPartUploadFuture multipartUploadFuture : multiPartUploadFutures) {
                Future<UploadPartResult> future = multipartUploadFuture.getFuture();

                if (!future.isDone()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * build copies the settings into a fresh instance, so one builder can produce several
     * managers.
     */
    public static class Builder {
        private MultipartUploadManager multipartUpload = new MultipartUploadManager();

        public Builder withServerSideEncryptionAlgorithm(String serverSideEncryptionAlgorithm) {
            multipartUpload.serverSideEncryptionAlgorithm = serverSideEncryptionAlgorithm;
            return this;
        }

        public Builder withUploadId(String uploadId) {
            multipartUpload.uploadId = uploadId;
            return this;
        }

        public Builder withProgressListener(ProgressListener progressListener) {
            multipartUpload.progressListener = progressListener;
            return this;
        }

        public Builder withS3(AmazonS3 s3) {
            multipartUpload.s3 = s3;
            return this;
        }

        public Builder withBucketName(String bucketName) {
            multipartUpload.bucketName = bucketName;
            return this;
        }

        public Builder withKey(String key) {
            multipartUpload.key = key;
            return this;
        }

        public Builder withExecutorService(ListeningExecutorService executorService) {
            multipartUpload.executorService = executorService;
            return this;
        }

        public Builder withExecutorService(ExecutorService executorService) {
            return withExecutorService(MoreExecutors.listeningDecorator(executorService));
        }

        public Builder withConf(Configuration conf) {
            multipartUpload.conf = conf;
            // Settings are read and checked here. Without this call the fractions and partAttempts
            // stay 0.
            multipartUpload.initializeFromConf(conf);
            return this;
        }

        public Builder withPartSize(long partSize) {
            multipartUpload.partSize = partSize;
            return this;
        }

        public MultipartUploadManager build() {
            MultipartUploadManager newMultipartUpload = new MultipartUploadManager();
            newMultipartUpload.serverSideEncryptionAlgorithm = multipartUpload.serverSideEncryptionAlgorithm;
            newMultipartUpload.uploadId = multipartUpload.uploadId;
            newMultipartUpload.progressListener = multipartUpload.progressListener;
            // The manager uses the client returned by EmrFsUtils.getAmazonS3WithRetryPolicy, not
            // the one given to withS3.
            newMultipartUpload.s3 = EmrFsUtils.getAmazonS3WithRetryPolicy(multipartUpload.s3);
            newMultipartUpload.bucketName = multipartUpload.bucketName;
            newMultipartUpload.key = multipartUpload.key;
            newMultipartUpload.executorService = multipartUpload.executorService;
            newMultipartUpload.thFractionPartsCompleted = multipartUpload.thFractionPartsCompleted;
            newMultipartUpload.fractionPartAvgCompletionTime = multipartUpload.fractionPartAvgCompletionTime;
            newMultipartUpload.partAttempts = multipartUpload.partAttempts;
            newMultipartUpload.partSize = multipartUpload.partSize;
            newMultipartUpload.conf = multipartUpload.conf;
            return newMultipartUpload;
        }
    }

    /**
     * One upload attempt for a part. It keeps the callable so a retry can copy its file. endTime
     * is set only by onSuccess.
     */
    private class MultiPartUploadFuture {
        private long partSize;
        private DateTime startTime;
        private DateTime endTime;
        private Future<UploadPartResult> future;
        private MultipartUploadCallable multipartUploadCallable;

        public long getPartSize() {
            return partSize;
        }

        public DateTime getStartTime() {
            return startTime;
        }

        public void setStartTime(DateTime startTime) {
            this.startTime = startTime;
        }

        public DateTime getEndTime() {
            return endTime;
        }

        public void setEndTime(DateTime endTime) {
            this.endTime = endTime;
        }

        public Future<UploadPartResult> getFuture() {
            return future;
        }

        public MultiPartUploadFuture(long partSize, Future<UploadPartResult> future,
                                     MultipartUploadCallable multiPartUploadCallable) {
            this.partSize = partSize;
            this.future = future;
            this.multipartUploadCallable = multiPartUploadCallable;
        }

        public MultipartUploadCallable getMultiPartUploadCallable() {
            return multipartUploadCallable;
        }
    }

    private class MultipartUploadFutureCallBack implements FutureCallback<UploadPartResult> {

        private ListenableFuture<UploadPartResult> future;
        private int partNum;

        public MultipartUploadFutureCallBack(ListenableFuture<UploadPartResult> future, int partNum) {
            this.future = future;
            this.partNum = partNum;
        }

        /**
         * A cancelled attempt is ignored because a winner exists or abort is running. A real
         * failure counts the part as done and leaves only the failed attempt in the map, so
         * commit's get rethrows the error.
         */
        public void onFailure(Throwable throwable) {
            if (future.isCancelled()) {
                LOG.debug("Multipart Upload for part: " + partNum + " cancelled");
            } else {
                //If this future failed, we should remove the part num
                incompletePartNums.remove(partNum);
                LOG.debug("Removed " + partNum + " from incomplete partNum set because it failed");
                // The attempt is stored with size 0 and no times, so shouldSpawnNewFuture never
                // counts it.
                MultiPartUploadFuture multiPartUploadFuture = new MultiPartUploadFuture(0, future, null);
                List<MultiPartUploadFuture> newMultipartUploadFutures = new ArrayList<MultiPartUploadFuture>();
                newMultipartUploadFutures.add(multiPartUploadFuture);
                //Put this failed future in the partNumFutureMap
                partNumFutureMap.put(partNum, newMultipartUploadFutures);
                LOG.debug("Added just the failed future to the list of futures for partNum: " + partNum);
            }

        }

        @Override
        public void onSuccess(UploadPartResult uploadPartResult) {
            // Taken before waiting for the lock, so the wait does not inflate the measured
            // duration.
            DateTime endTime = DateTime.now();

            synchronized (partNumFutureMapHandle) {
                try {
                    // The wait holds only while the entry is missing. An interrupt is rethrown as
                    // RuntimeException before the part is removed from the incomplete set.
                    while (partNumFutureMap.get(partNum) == null) {
                        //This partNum was not yet added in the partNumFutureMap by the client
                        //We should wait until it shows up
                        partNumFutureMapHandle.wait();
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException("Thread interrupted in multipart upload future callback's onSuccess", e);
                }
            }

            List<MultiPartUploadFuture> multiPartUploadFutures = partNumFutureMap.get(partNum);

            LOG.debug("Total spawned multipart upload futures for partNum: " + partNum +
                    " are: " + multiPartUploadFutures.size());

            List<MultiPartUploadFuture> newMultipartUploadFutures = null;

            //Cancel the futures. Some of these may be duplicates because multiple current futures may have succeeded.
            //For them future.isDone will return true
            for (MultiPartUploadFuture multiPartUploadFuture : multiPartUploadFutures) {
                if (multiPartUploadFuture.getFuture().isDone()) {
                    multiPartUploadFuture.setEndTime(endTime);
                    //newMultipartUploadFutures must contain one object that is complete
                    newMultipartUploadFutures = new CopyOnWriteArrayList<MultiPartUploadFuture>();
                    newMultipartUploadFutures.add(multiPartUploadFuture);
                } else {
                    LOG.debug("Cancelling future for partNum: " + partNum + " running for: " +
                            (endTime.getMillis() - multiPartUploadFuture.getStartTime().getMillis()) / 1000 + " s");
                    multiPartUploadFuture.getFuture().cancel(true);
                    // If the cancelled upload still completes after commit, this flag makes it
                    // abort the upload instead of leaving an orphan part.
                    multiPartUploadFuture.getMultiPartUploadCallable().setShouldCallAbortOnCompletion(true);
                }
            }

            if (newMultipartUploadFutures != null) {
                // Keeping only the finished attempt makes index 0 the winner for commit and for
                // the timing average.
                partNumFutureMap.put(partNum, newMultipartUploadFutures);
            }

            //Remove this part from the incomplete part set
            LOG.debug("Going to remove " + partNum + " from the incomplete part num set");
            // Removal comes last so that commit sees the trimmed list before it counts the part as
            // done.
            incompletePartNums.remove(partNum);
        }
    }

    /**
     * Uploads one part from its file at the given offset. The file is always deleted afterwards,
     * whether the upload succeeds or fails.
     */
    private class MultipartUploadCallable implements Callable<UploadPartResult> {
        private final int partNumber;
        private final File partFile;
        private final long start;
        private boolean shouldCallAbortOnCompletion;

        public void setShouldCallAbortOnCompletion(boolean shouldCallAbortOnCompletion) {
            this.shouldCallAbortOnCompletion = shouldCallAbortOnCompletion;
        }

        public int getPartNumber() {
            return partNumber;
        }

        public File getPartFile() {
            return partFile;
        }

        public long getStart() {
            return start;
        }

        public MultipartUploadCallable(int partNumber, File partFile, long start) {
            this.partNumber = partNumber;
            this.partFile = partFile;
            this.start = start;
        }

        @Override
        public UploadPartResult call() throws Exception {
            InputStream inputStream = new BufferedInputStream(new FileInputStream(partFile));
            inputStream.skip(start);
            UploadPartRequest request = new UploadPartRequest()
                    .withBucketName(bucketName)
                    .withKey(key)
                    .withPartNumber(partNumber)
                    .withInputStream(inputStream)
                    .withUploadId(uploadId)
                    .withPartSize(partFile.length())
                    .withLastPart(partNumber == lastPartNumber)
                    .withGeneralProgressListener(progressListener);

            UploadPartResult result;

            try {
                LOG.debug("uploadPart " + partFile.getPath() + " " + partFile.length());
                result = s3.uploadPart(request);

                if (closed && shouldCallAbortOnCompletion) {
                    //abort only when it is canceled and it has actually completed
                    //during multipartupload close if a future is canceled that we should not call abort
                    //because that will abort all the futures
                    //the second check is for the race condition which can cause the future to succeed
                    //even when it is canceled. In that case we should clean up the orphan part if close
                    //has already executed
                    s3.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, key, uploadId));
                }
            } catch (Exception e) {
                LOG.info("uploadPart error " + e);
                throw e;
            } finally {
                // This deletion is why a retry copies the file first, and why a missing original
                // during that copy is taken to mean the part has finished.
                partFile.delete();
            }
            return result;
        }
    }
}
