/*
 * Extends the shared property loader so that a path starting with "s3:" is read from an S3 object,
 * while any other path goes to the parent loader. The constructors log the messaging protocol
 * version and the Elasticsearch client version. An S3 load that fails is logged with its reason
 * and not thrown, so startup continues without those properties.
 */
package driven.server;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import driven.common.DrivenProps;

import java.io.InputStream;
import java.util.Properties;

import org.elasticsearch.Version;

public class DrivenServerProps extends DrivenProps {
	
	public DrivenServerProps() {
		this(null);
	}

	public DrivenServerProps(Properties properties) {
		super(properties);
        LOG.info("\n"
        		+ "******************************************\n"
        		+ "Driven server version {}\n"
        		+ "******************************************", getMessagingProtocolVersion());
        LOG.info("Elasticsearch client version {}", Version.CURRENT.number());
	}

	@Override
	protected void loadFrom(String path) {
		

		//  anything not on S3 is loaded by the parent.
		if ( ! path.startsWith("s3:")) {
			super.loadFrom(path);
			return;
		}

		String errReason = null;
		
		//  S3 file paths should come in the form:
		//  bucket-name/key
		//  where the first portion is the bucket name
		//  and everything else is considered the path
		//  after that first slash.
		int pos = path.indexOf("/");
		if (pos > -1) {
			// Index 3 skips the "s3:" prefix. For example, "s3:my-bucket/conf/driven.properties"
			// gives bucket "my-bucket" and key "conf/driven.properties".
			String bucketName = path.substring(3, pos);
			String key = path.substring(pos + 1);
			InputStream is = null;
			try {
			
				LOG.info("loading driven properties from S3: bucket="+bucketName+" key="+key);

				// Credentials come from the inherited access and secret key getters at the moment
				// this path is loaded.
				AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(getAwsAccessKey(), getAwsSecretKey()));
		        S3Object obj = s3.getObject(new GetObjectRequest(bucketName, key));
		        is = obj.getObjectContent();
				Properties properties = new Properties();
				properties.load(is);
				// The source label is recorded before the values are merged, so each property can
				// be traced back to this S3 path.
				setPropertySources(properties, "S3File:"+path);
				addAllProperties(properties);
	
				is.close();
	
			}
			catch(Exception e) {
				// Any failure, such as a missing object, bad credentials or a parse error, leaves
				// the properties unmerged and is reported below.
				errReason = e.getMessage();
			}
		}
		else {
			errReason = "path must be of format: bucket-name/key";
		}

		if (errReason != null) {
			LOG.error("unable to load S3 properties from path: {}, reason: {}", path, errReason);
		}
		
	}
	
}
