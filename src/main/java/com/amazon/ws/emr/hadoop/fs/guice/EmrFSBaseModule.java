package com.amazon.ws.emr.hadoop.fs.guice;

import com.amazon.ws.emr.hadoop.fs.dynamodb.Entity;
import com.amazon.ws.emr.hadoop.fs.dynamodb.EntityStore;
import com.amazon.ws.emr.hadoop.fs.notification.NotificationDispatcher;
import com.amazon.ws.emr.hadoop.fs.notification.Notifier;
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
import com.google.inject.name.Names;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice dependency injection module common for all EmrFilesystems
 * <p>
 * Extend this module to provide the AWS clients and entity store.
 * Derived classes should implement
 * <ul>
 * <li>{@link #getAwsCredentialsProvider()}</li>
 * <li>{@link #createAmazonS3()}</li>
 * <li>{@link #createAmazonDynamoDB()}</li>
 * <li>{@link #createEntityStore(com.amazonaws.services.dynamodbv2.AmazonDynamoDB)}</li>
 * <li>{@link #getNotifiers()}</li>
 * </ul>
 * </p>
 */
public abstract class EmrFSBaseModule extends AbstractModule
{
    /**
     * Logger for this class
     */
    private static final Logger LOG = LoggerFactory.getLogger(EmrFSBaseModule.class);

    /**
     * Capacity of the pending task queue. A value below the pool size falls back to the default,
     * not to the pool size.
     */
    private static final String S3_THREADPOOL_BUFFER_SIZE = "fs.s3.threadpool.buffer.size";
    private static final int DEFAULT_S3_THREADPOOL_BUFFER_SIZE = 10000;
    /**
     * Core thread count. Values outside (0, MAX_THREAD_POOL_SIZE] fall back to the default of 20.
     */
    private static final String S3_THREADPOOL_SIZE = "fs.s3.threadpool.size";
    private static final int DEFAULT_S3_THREADPOOL_SIZE = 20;
    /**
     * Caps the configured core size and is always the pool's maximum thread count.
     */
    private static final int MAX_THREAD_POOL_SIZE = 40;

    /**
     * URI for the Hadoop file system
     */
    protected URI uri;

    /**
     * Configuration to inject into the classes
     */
    protected Configuration configuration;

    /**
     * File system identifier for file systems based on S3N
     */
    public static final String S3N = "s3n";

    /**
     * File system identifier for file systems based on S3N2
     */
    public static final String S3N2 = "s3n2";

    /**
     * Constructor
     * @param uri for the Hadoop file system
     * @param configuration configuration
     */
    public EmrFSBaseModule(URI uri, Configuration configuration)
    {
        this.uri = uri;
        this.configuration = configuration;
    }

    /**
     * "unchecked" covers binding the raw EntityStore class to a parameterized type. "serial"
     * covers the anonymous TypeLiteral subclass.
     */
    @SuppressWarnings({"serial", "unchecked"})
    @Override
    protected void configure()
    {
        // Raw entity store type resolves to the provided EntityStore<Entity>
        bind(EntityStore.class).to(new TypeLiteral<EntityStore<Entity>>(){});

        // Bind classes identified with @Named annotation
        bind(FileSystem.class).annotatedWith(Names.named(S3N)).to(S3NativeFileSystem.class);
        // Callers choose an implementation by injecting FileSystem with @Named("s3n") or
        // @Named("s3n2").
        bind(FileSystem.class).annotatedWith(Names.named(S3N2)).to(S3NativeFileSystem2.class);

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
     * @return AWS credentials provided to the enabled modules
     */
    protected abstract AWSCredentialsProvider getAwsCredentialsProvider();

    /**
     * @return the amazon s3 client
     */
    protected abstract AmazonS3 createAmazonS3();

    /**
     * @return the amazon dynamodb client
     */
    protected abstract AmazonDynamoDB createAmazonDynamoDB();

    /**
     * @param amazonDynamoDB The client for dynamodb
     * @return the entity store
     */
    protected abstract EntityStore<Entity> createEntityStore(AmazonDynamoDB amazonDynamoDB);

    /**
     * @return Notifiers used by the system
     */
    protected abstract List<Notifier> getNotifiers();

    /**
     * Singleton scope means each abstract factory method runs at most once per injector, and every
     * consumer shares the result.
     */
    @Singleton
    @Provides
    AWSCredentialsProvider provideAWSCredentialsProvider()
    {
        return getAwsCredentialsProvider();
    }

    /**
     * Built on the singleton DynamoDB client, so the store and other consumers share one client.
     */
    @Singleton
    @Provides
    EntityStore<Entity> provideEntityStore(AmazonDynamoDB amazonDynamoDB)
    {
        return createEntityStore(amazonDynamoDB);
    }

    @Singleton
    @Provides
    AmazonS3 provideAmazonS3()
    {
        return createAmazonS3();
    }

    @Singleton
    @Provides
    AmazonDynamoDB provideAmazonDynamoDB()
    {
        return createAmazonDynamoDB();
    }

    /**
     * Providing configuration
     * @return the configuration
     */
    @Provides
    Configuration provideConfiguration()
    {
        return configuration;
    }

    /**
     * Providing uri
     * @return the URI
     */
    @Provides
    URI provideBaseUri()
    {
        return uri;
    }

    /**
     * Provides the service executor
     * @return the executor
     */
    @Provides
    ExecutorService provideExecutorService()
    {
        // This provider is not a singleton, so every injection builds a new pool and a new thread
        // factory. Thread names restart at s3n-worker-1 in each pool.
        ThreadFactory daemonThreadFactory = new ThreadFactory()
        {
            private int threadCount = 1;

            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r);
                thread.setName("s3n-worker-" + threadCount++);
                // Daemon threads do not keep the JVM alive once other work ends.
                thread.setDaemon(true);
                return thread;
            }
        };
        // The threadPoolSize is set by the user, and shall be between (0, MAX_THREAD_POOL_SIZE].
        int threadPoolSize = configuration.getInt(S3_THREADPOOL_SIZE, DEFAULT_S3_THREADPOOL_SIZE);
        if (threadPoolSize <= 0 || threadPoolSize > MAX_THREAD_POOL_SIZE) {
            threadPoolSize = DEFAULT_S3_THREADPOOL_SIZE;
            LOG.warn("Thread pool size not in (0, {}], using default {}",
                MAX_THREAD_POOL_SIZE, DEFAULT_S3_THREADPOOL_SIZE);
        }

        // The threadPoolBufferSize shall be at least threadPoolSize.
        int threadPoolBufferSize = configuration.getInt(S3_THREADPOOL_BUFFER_SIZE, DEFAULT_S3_THREADPOOL_BUFFER_SIZE);
        // For example, pool size 20 with buffer 5 gives a buffer of 10000, not 20.
        if (threadPoolBufferSize < threadPoolSize) {
            threadPoolBufferSize = DEFAULT_S3_THREADPOOL_BUFFER_SIZE;
        }

        // A bounded queue, so BlockFastProducerPolicy decides what happens to submissions once it
        // is full.
        LinkedBlockingDeque<Runnable> taskBuffer =
            new LinkedBlockingDeque<Runnable>(threadPoolBufferSize);
        // Threads beyond the core size start only when the queue is full. Those extra threads end
        // after 60 idle seconds.
        return new ThreadPoolExecutor(threadPoolSize,
            MAX_THREAD_POOL_SIZE,
            60L,
            TimeUnit.SECONDS,
            taskBuffer,
            daemonThreadFactory,
            new BlockFastProducerPolicy());
    }

    /**
     * Provides a listening version of the service executor
     * @param executorService the executor
     * @return provides the listening executor service
     */
    @Provides
    ListeningExecutorService provideListeningExecutorService(ExecutorService executorService)
    {
        // Wraps a newly provided executor each time, so each injection gets its own pool.
        return MoreExecutors.listeningDecorator(executorService);
    }

    /**
     * Provides a notification dispatcher instance populated with the given notifiers
     * @return provides the notification dispatcher
     */
    @Provides
    @Singleton
    NotificationDispatcher provideNotificationDispatcher()
    {
        // Singleton scope means getNotifiers is consulted only once. Notifiers added to that list
        // later are not picked up.
        NotificationDispatcher nd = new NotificationDispatcher();
        nd.addNotifiers(getNotifiers());
        return nd;
    }
}
