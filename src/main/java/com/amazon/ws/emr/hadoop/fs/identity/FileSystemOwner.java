package com.amazon.ws.emr.hadoop.fs.identity;

/**
 * The user a file system instance acts for; handed to the credentials resolvers.
 */
public class FileSystemOwner {
}
