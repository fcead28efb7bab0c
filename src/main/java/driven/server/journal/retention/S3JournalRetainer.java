/*
 * Uploads gzip archive files from the journal's archive directory to an S3 bucket, keyed by their
 * path relative to that directory, and can delete each local file after its upload succeeds.
 * retain() runs from the base class timer and shutdown hook. Credentials and bucket name are read
 * once, at construction.
 */
package driven.server.journal.retention;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.PutObjectRequest;

import driven.common.DrivenProps;
import driven.common.util.ThrowableUtil;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

import static driven.common.util.logging.DrivenLogger.LOG;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

public class S3JournalRetainer extends JournalRetainer {

    final AWSCredentials awsCredentials;
    final String s3ArchiveBucket;

    public S3JournalRetainer(DrivenProps drivenProps) {
        super(drivenProps);

        LOG.info("S3 journal archive retention is enabled");
        this.awsCredentials = new BasicAWSCredentials(drivenProps.getAwsAccessKey(), drivenProps.getAwsSecretKey());
        this.s3ArchiveBucket = drivenProps.getArchiveRetentionS3Bucket();
    }

    @Override
    public void retain() {
        // A new client is built on each run from the stored credentials.
        AmazonS3Client client = new AmazonS3Client(awsCredentials);
        final File directory = new File(drivenProps.getJournalDir(), "archive");
        if (directory.exists()) {
            // Recursively gathers files with the gz extension, subdirectories included; if the
            // directory is missing, the run does nothing.
            final Collection<File> localFiles = FileUtils.listFiles(directory, new String[]{"gz"}, true);
            for (File curFile : localFiles) {
                if (curFile.isFile()) {
                    // For a directory /j/archive and a file /j/archive/sub/a.gz, path is
                    // "/sub/a.gz" and the key becomes "sub/a.gz" once the leading slash is
                    // removed.
                    final String path = curFile.getAbsolutePath().substring(directory.getAbsolutePath().length());
                    final String key = (path.startsWith("/")) ? path.substring(1) : path;
                    final String localPath = curFile.getAbsolutePath();
                    // Keys already in the bucket are neither uploaded again nor deleted locally.
                    // An S3 error other than not-found thrown by this check ends the whole run,
                    // which run() then logs.
                    if (!exists(client, s3ArchiveBucket, key)) {
                        LOG.info("archiving {} -> s3:[{}]{}", localPath, s3ArchiveBucket, key);
                        try {
                            client.putObject(new PutObjectRequest(s3ArchiveBucket, key, curFile));
                            // Local deletion happens only after putObject returns, so a file whose
                            // upload failed stays for the next run.
                            if (drivenProps.getArchiveRetentionLocalDelete()) {
                                try {
                                    if (curFile.delete()) {
                                        LOG.info("after successful archive, deleted local file {}", localPath);
                                    } else {
                                        LOG.error("could not delete local file {}", localPath);
                                    }
                                } catch (Exception e) {
                                    LOG.error("failed to delete file: {}", localPath, e);
                                }
                            }
                        } catch (Throwable e) {
                            // Any other failure on one file is logged, and the loop continues with
                            // the remaining files.
                            ThrowableUtil.propagateIfVME(e);
                            LOG.error("failed to put object: {} in {}", localPath, key, e);
                        }
                    } else {
                        LOG.info("file: " + localPath + " already exists in " + key);
                    }
                }
            }
        }
    }

    /**
     * Uses a metadata lookup as the existence test: success means present, a 404 means absent, and
     * any other S3 error status is rethrown to the caller.
     */
    public static boolean exists(AmazonS3 s3, String bucketName, String path) {

        boolean exists = true;
        try {
            s3.getObjectMetadata(bucketName, path);
        } catch (AmazonS3Exception s3e) {
            if (s3e.getStatusCode() == HTTP_NOT_FOUND) {
                exists = false;
            } else {
                throw s3e;
            }
        }
        return exists;
    }
}
