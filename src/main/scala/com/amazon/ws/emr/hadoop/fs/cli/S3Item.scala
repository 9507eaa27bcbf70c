/*
 * Mutable pair of an S3 object key and its listed ETag.
 */
package com.amazon.ws.emr.hadoop.fs.cli

class S3Item(var key: String, var etag: String)
