package com.amazon.ws.emr.hadoop.fs;

import com.amazon.ws.emr.hadoop.fs.guice.EmrFSProdModule;
import com.amazon.ws.emr.hadoop.fs.util.EmrFsUtils;
import com.google.inject.Guice;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FilterFileSystem;

/**
 * The file system Hadoop loads for the s3 scheme (fs.s3.impl). It builds the injector on
 * initialize and hands every call to the file system bound there: S3NativeFileSystem2 with the
 * consistent view on, S3NativeFileSystem without it.
 */
public class EmrFileSystem extends FilterFileSystem {
    static {
        // The file system's own settings, on top of Hadoop's.
        Configuration.addDefaultResource("emrfs-site.xml");
    }

    @Override
    public void initialize(URI uri, Configuration conf) throws IOException {
        fs = Guice.createInjector(new EmrFSProdModule(uri, conf)).getInstance(FileSystem.class);
        super.initialize(uri, conf);
    }

    /**
     * EMRFSDelegate requires an authority (the bucket), and FileContext then requires the file
     * system to name a default port: S3's, over HTTPS.
     */
    @Override
    public int getDefaultPort() {
        return 443;
    }

    @Override
    public String getScheme() {
        return EmrFsUtils.getDefaultScheme();
    }
}
