package org.apache.hadoop.fs.s3;

import com.amazon.ws.emr.hadoop.fs.EmrFileSystem;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.DelegateToFileSystem;
import org.apache.hadoop.fs.FileSystem;

/**
 * Exposes EmrFileSystem through the AbstractFileSystem API.
 */
public class EMRFSDelegate extends DelegateToFileSystem {

  static final Log LOG = LogFactory.getLog(EMRFSDelegate.class);

  /**
   * This constructor has the signature needed by
   * {@link org.apache.hadoop.fs.AbstractFileSystem#createFileSystem(URI, Configuration)}.
   * 
   * @param theUri which must use the s3 scheme.
   */
  public EMRFSDelegate(final URI theUri, final Configuration conf) throws IOException, URISyntaxException {
      // Authority is required here, so s3 URIs without one are rejected by the superclass.
      super(theUri, new EmrFileSystem(), conf, "s3", true);

  }

    /**
     * Always delegates to a new {@link EmrFileSystem} for the s3 scheme;
     * theFsImpl and supportedScheme are ignored.
     */
    public EMRFSDelegate(final URI theUri, final FileSystem theFsImpl,
                               final Configuration conf, final String supportedScheme,
                               final boolean authorityRequired) throws IOException, URISyntaxException {
        // Only authorityRequired comes from the caller; implementation and scheme stay fixed, so
        // this always serves s3 through EmrFileSystem.
        super(theUri, new EmrFileSystem(), conf, "s3", authorityRequired);

    }

}
