package com.amazon.ws.emr.hadoop.fs.cse;

import com.amazon.ws.emr.hadoop.fs.util.ConfigurationUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.Headers;
import com.amazonaws.services.s3.model.InstructionFileId;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectId;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * What client-side encryption changes for the file system: lengths, instruction files and the
 * materials description of what is written.
 */
public final class CSEUtils {
    /**
     * With this on, the description handed to the encryption materials provider names the object's
     * path, so a provider can choose its materials by path.
     */
    static final String MATERIALS_DESCRIPTION_ENABLED_KEY = "fs.s3.cse.materialsDescription.enabled";
    static final String MATERIALS_DESCRIPTION_PATH = "Path";

    private CSEUtils() {}

    public static boolean isInstructionFile(String key) {
        return key.endsWith(InstructionFileId.DOT + InstructionFileId.DEFAULT_INSTRUCTION_FILE_SUFFIX);
    }

    /**
     * The length of the object's plain text. Without client-side encryption that is its length;
     * with it, the length the encryption client recorded, or else the cipher text less the GCM tag,
     * or else (a padded cipher) the length read through the decrypting client.
     *
     * @param metadata the object's metadata, or null to fetch it
     */
    public static long getPlaintextLength(AmazonS3 s3, String bucket, String key, ObjectMetadata metadata,
                                          Configuration conf) {
        if (metadata == null) {
            metadata = s3.getObjectMetadata(bucket, key);
        }
        if (!ConfigurationUtils.isClientSideEncryptionEnabled(conf)
            || metadata.getUserMetaDataOf(Headers.CRYPTO_KEY_V2) == null
            && metadata.getUserMetaDataOf(Headers.CRYPTO_KEY) == null) {
            return metadata.getContentLength();
        }
        String plaintextLength = metadata.getUserMetaDataOf(Headers.UNENCRYPTED_CONTENT_LENGTH);
        if (plaintextLength != null) {
            return Long.parseLong(plaintextLength);
        }
        String tagLengthBits = metadata.getUserMetaDataOf(Headers.CRYPTO_TAG_LENGTH);
        if (tagLengthBits != null) {
            return metadata.getContentLength() - Long.parseLong(tagLengthBits) / 8;
        }
        try (S3Object object = s3.getObject(bucket, key); InputStream in = object.getObjectContent()) {
            long length = 0;
            byte[] buffer = new byte[64 * 1024];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                length += n;
            }
            return length;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Map<String, String> getMaterialsDescription(Configuration conf, Path path) {
        if (conf.getBoolean(MATERIALS_DESCRIPTION_ENABLED_KEY, false)) {
            return Collections.singletonMap(MATERIALS_DESCRIPTION_PATH, path.toString());
        }
        return Collections.emptyMap();
    }

    /**
     * With client-side encryption, what is written keeps its envelope in the object's metadata, so
     * an instruction file left at the key by an earlier object would be read in its place: it is
     * deleted.
     */
    public static void deletePreviousInstructionFileIfNecessary(Configuration conf, AmazonS3 s3, String bucket,
                                                                String key) {
        if (ConfigurationUtils.isClientSideEncryptionEnabled(conf)) {
            InstructionFileId instructionFile = new S3ObjectId(bucket, key).instructionFileId();
            s3.deleteObject(instructionFile.getBucket(), instructionFile.getKey());
        }
    }
}
