package com.amazon.ws.emr.hadoop.fs.guice;

import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStore;
import com.amazon.ws.emr.hadoop.fs.s3n.S3NativeFileSystem;
import com.amazon.ws.emr.hadoop.fs.s3n2.S3NativeFileSystem2;
import com.amazon.ws.emr.hadoop.fs.util.ConfigurationUtils;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.s3.AmazonS3;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend this module to provide the AWS clients and entity store.
 * <p>
 * Derived classes should implement
 * <ul>
 * <li>{@link #getAwsCredentialsProvider()}</li>
 * <li>{@link #createAmazonS3()}</li>
 * <li>{@link #createAmazonDynamoDB()}</li>
 * <li>{@link #createEntityStore(com.amazonaws.services.dynamodbv2.AmazonDynamoDB)}</li>
 * </ul>
 * </p>
 */
public abstract class EmrFSBaseModule extends AbstractModule {
    private static final Logger LOG = LoggerFactory.getLogger(EmrFSBaseModule.class);

    private static final String S3_THREADPOOL_BUFFER_SIZE = "fs.s3.threadpool.buffer.size";
    private static final int DEFAULT_S3_THREADPOOL_BUFFER_SIZE = 10000;
    private static final String S3_THREADPOOL_SIZE = "fs.s3.threadpool.size";
    private static final int DEFAULT_S3_THREADPOOL_SIZE = 20;
    private static final int MAX_THREAD_POOL_SIZE = 40;

    protected URI uri;
    protected Configuration configuration;

    /**
     * provideConfiguration and provideBaseUri return these same field values.
     */
    public EmrFSBaseModule(URI uri, Configuration configuration) {
        this.uri = uri;
        this.configuration = configuration;
    }

    /**
     * Binds the entity store and chooses the FileSystem implementation depending on whether
     * consistency is enabled.
     */
    @Override
    protected void configure() {
        // The anonymous TypeLiteral keeps the generic type, so raw EntityStore injections receive
        // the singleton EntityStore<Entity> from provideEntityStore.
        bind(EntityStore.class).to(new TypeLiteral<EntityStore<Entity>>() {
        });

        // Read once while the injector is built; later configuration changes do not switch the
        // implementation.
        if (ConfigurationUtils.isConsistencyEnabled(configuration)) {
            LOG.info("Consistency enabled, using {} as FileSystem implementation.",
                    S3NativeFileSystem2.class.getCanonicalName());
            bind(FileSystem.class).to(S3NativeFileSystem2.class);
        } else {
            LOG.info("Consistency disabled, using {} as FileSystem implementation.",
                    S3NativeFileSystem.class.getCanonicalName());
            bind(FileSystem.class).to(S3NativeFileSystem.class);
        }

    }

    /**
     * @return an AWS credentials provider.
     */
    abstract AWSCredentialsProvider getAwsCredentialsProvider();

    /**
     * @return a new {@link AmazonS3} instance
     */
    abstract AmazonS3 createAmazonS3();

    /**
     * @return a new {@link AmazonDynamoDB} instance
     */
    abstract AmazonDynamoDB createAmazonDynamoDB();

    /**
     * @param client the DynamoDB client needed to construct the entity store.
     * @return a new {@link EntityStore} instance
     */
    abstract EntityStore<Entity> createEntityStore(AmazonDynamoDB client);

    /**
     * One store, one S3 client and one DynamoDB client per injector; subclasses' create methods
     * are called at most once each.
     */
    @Singleton
    @Provides
    EntityStore<Entity> provideEntityStore(final AmazonDynamoDB client) {
        return createEntityStore(client);
    }

    @Singleton
    @Provides
    AmazonS3 provideAmazonS3() {
        return createAmazonS3();
    }

    @Singleton
    @Provides
    AmazonDynamoDB provideAmazonDynamoDB() {
        return createAmazonDynamoDB();
    }

    @Provides
    Configuration provideConfiguration() {
        return configuration;
    }

    @Provides
    URI provideBaseUri() {
        return uri;
    }

    /**
     * Not a singleton: each injection point gets its own new pool.
     */
    @Provides
    ExecutorService provideExecutorService() {
        // daemon thread factory
        ThreadFactory daemonThreadFactory = new ThreadFactory() {
            // Names count from 1 per pool: s3n-worker-1, s3n-worker-2, and so on.
            private int threadCount = 1;
            
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("s3n-worker-" + this.threadCount++);
                // Daemon threads let the JVM exit while idle workers remain.
                thread.setDaemon(true);
                return thread;
            }
        };

        // block threads when overloaded
        RejectedExecutionHandler blockHandler = new BlockFastProducerPolicy();

        // read configuration
        int threadPoolSize = this.configuration.getInt(S3_THREADPOOL_SIZE, DEFAULT_S3_THREADPOOL_SIZE);
        // check valid number
        if (0 >= threadPoolSize || threadPoolSize > MAX_THREAD_POOL_SIZE) {
            // For example 0, -5 or 41 all become 20.
            threadPoolSize = DEFAULT_S3_THREADPOOL_SIZE;
            LOG.warn("Thread pool size not in (0, {}], using default {}", MAX_THREAD_POOL_SIZE, DEFAULT_S3_THREADPOOL_SIZE);
        }
        
        // The bound matters: ThreadPoolExecutor starts threads beyond the core size, up to 40,
        // only when this queue is full; those extra threads stop after 60 idle seconds, and tasks
        // arriving while 40 threads are busy and the queue is full go to the rejection handler.
        int threadPoolBufferSize = this.configuration.getInt(S3_THREADPOOL_BUFFER_SIZE, DEFAULT_S3_THREADPOOL_BUFFER_SIZE);
        // check valid number
        if (threadPoolBufferSize < threadPoolSize) {
            // A buffer below the pool size, say 5 with 20 threads, resets to 10000 rather than to
            // the pool size, and no warning is logged.
            threadPoolBufferSize = DEFAULT_S3_THREADPOOL_BUFFER_SIZE;
        }
        
        // set up task buffer
        BlockingQueue<Runnable> taskBuffer = new LinkedBlockingDeque<>(threadPoolBufferSize);

        // create thread pool
        return new ThreadPoolExecutor(threadPoolSize,
                                      MAX_THREAD_POOL_SIZE, 60, TimeUnit.SECONDS,
                                      taskBuffer,
                                      daemonThreadFactory,
                                      blockHandler);
    }

    @Provides
    ListeningExecutorService provideListeningExecutorService(ExecutorService executorService) {
        // Decorates the injected executor, so tasks share its threads and queue.
        return MoreExecutors.listeningDecorator(executorService);
    }
}
