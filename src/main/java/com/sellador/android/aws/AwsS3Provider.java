/*
 * Uploads photos, audio and video to S3 as public-read objects and returns the URL each object can
 * be fetched from. Each upload picks a key template from uploadFlow and a bucket from
 * getAWSBucket. The matching URL getter formats the same template with the same bucket, so the
 * returned URL points at the stored key. Callers set the flow with setUploadFlow before uploading,
 * because it decides the templates for both the key and the URL. putObject is a blocking network
 * call.
 */
package com.sellador.android.aws;

import android.content.Context;
import android.graphics.Bitmap;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.sellador.android.R;
import com.sellador.android.model.ApplicationEssentials;
import com.sellador.android.model.Profile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class AwsS3Provider {

	/**
	 * The setting sellador.s3.url points uploads and their URLs at another S3 endpoint (the
	 * stand-in), addressed path style.
	 */
	private static final String BASE_URL = System.getProperty("sellador.s3.url", "https://s3.amazonaws.com/");

	/**
	 * Built by each provider from its own credentials and settings.
	 */
	private AmazonS3Client s3Client;
	private ApplicationEssentials essentials;

	// 0 = move-out flow, 1 = work order flow
	private int uploadFlow = 0;

	private Profile profile;
	private Context mContext;

	/**
	 * No profile is stored here, so getAWSBucket returns the default bucket even when the
	 * essentials supply credentials.
	 */
	public AwsS3Provider(ApplicationEssentials applicationEssentials,
			Context context) {
		// mContext must be set before initalizeS3, because the fallback credentials are read from
		// string resources through it.
		mContext = context;
		initalizeS3(applicationEssentials);
	}

	/**
	 * userProfile must be non-null; its essentials give both the credentials and, through
	 * getAWSBucket, the bucket.
	 */
	public AwsS3Provider(Profile userProfile, Context context) {
		this.profile = userProfile;
		mContext = context;
		initalizeS3(userProfile.applicationEssentials);
	}

	/**
	 * Builds the client with 3 retries and one timeout. Credentials come from the essentials when
	 * present, else from string resources.
	 */
	private void initalizeS3(ApplicationEssentials essentials) {
		// Initiate aws-sdk
		ClientConfiguration clientConfig = new ClientConfiguration();
		int maxRetryCount = 3;
		clientConfig.setMaxErrorRetry(maxRetryCount);
		// ClientConfiguration reads this as milliseconds, and the same value is used for both the
		// connect and socket timeouts.
		int connectionTimeout = 501000;
		clientConfig.setConnectionTimeout(connectionTimeout);
		clientConfig.setSocketTimeout(connectionTimeout);

		BasicAWSCredentials credentials;
		if (essentials != null) {
			credentials = new BasicAWSCredentials(essentials.awsAccessKey,
					essentials.awsSecretKey);
		} else {
			credentials = new BasicAWSCredentials(
					mContext.getString(R.string.key),
					mContext.getString(R.string.pass));
		}
		if (s3Client == null) {
			s3Client = new AmazonS3Client(credentials,
					Region.getRegion(Regions.US_EAST_1), clientConfig);
			// Only when the property is set is the endpoint replaced and path-style addressing
			// turned on, which puts the bucket in the path the same way the URL getters do.
			if (System.getProperty("sellador.s3.url") != null) {
				s3Client.setEndpoint(BASE_URL);
				s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
			}
		}
	}

	public void setUploadFlow(int flowType) {
		uploadFlow = flowType;
	}

	public String uploadImageFile(Bitmap image, String imageName) {
		uploadFile(image, imageName, "image/jpeg");
		return getPhotosUrl(imageName);
	}

	public String uploadAudioFile(String audioPath, String audioName) {
		String url = null;
		String key = null;
		if (uploadFlow == 1) {
			key = String.format(AwsConstants.AWS_S3_WORKORDER_AUDIO_END_URL,
					audioName);
		} else {
			key = String.format(AwsConstants.AWS_S3_USER_AUDIO_END_URL,
					audioName);

		}
		File audioFile = new File(audioPath);
		// The SDK reads the file from disk at audioPath and takes the length from it.
		PutObjectRequest por = new PutObjectRequest(getAWSBucket(), key,
				audioFile);
		// PublicRead lets the returned URL be opened without signing.
		por.setCannedAcl(CannedAccessControlList.PublicRead);
		s3Client.putObject(por);
		url = getAudioUrl(audioName);
		return url;
	}

	public String uploadVideoFile(String videoPath, String videoName) {
		String url = null;
		String key = null;
		if (uploadFlow == 1) {
			key = String.format(AwsConstants.AWS_S3_WORKORDER_VIDEO_END_URL,
					videoName);

		} else {
			key = String
					.format(AwsConstants.AWS_S3_USER_VIDEO_END_URL, videoName);

		}
		File videoFile = new File(videoPath);
		PutObjectRequest por = new PutObjectRequest(getAWSBucket(), key,
				videoFile);
		por.setCannedAcl(CannedAccessControlList.PublicRead);
		s3Client.putObject(por);
		url = getVideoUrl(videoName);
		return url;
	}

	/**
	 * The format has two slots, bucket then name. It relies on BASE_URL ending in a slash, as the
	 * default value does.
	 */
	private String getAudioUrl(String audioName) {
		if (uploadFlow == 1) {
			return String
					.format(BASE_URL
							+ "%s/"
							+ AwsConstants.AWS_S3_WORKORDER_AUDIO_END_URL,
							getAWSBucket(), audioName);
		} else {
			return String.format(BASE_URL + "%s/"
					+ AwsConstants.AWS_S3_USER_AUDIO_END_URL, getAWSBucket(),
					audioName);

		}
	}

	private String getAWSBucket() {
		if (profile != null && profile.applicationEssentials != null) {
			return profile.applicationEssentials.bucketName;
		} else {
			return AwsConstants.AMAZON_AWS_S3_BUCKET_NAME;
		}
	}

	private String getPhotosUrl(String imageName) {
		if (uploadFlow == 1) {
			return String
					.format(BASE_URL
							+ "%s/"
							+ AwsConstants.AWS_S3_WORKORDER_PHOTOS_END_URL,
							getAWSBucket(), imageName);
		} else {
			return String.format(BASE_URL + "%s/"
					+ AwsConstants.AWS_S3_USER_PHOTOS_END_URL, getAWSBucket(),
					imageName);
		}
	}

	private String getVideoUrl(String videoName) {
		if (uploadFlow == 1) {
			return String
					.format(BASE_URL
							+ "%s/"
							+ AwsConstants.AWS_S3_WORKORDER_VIDEO_END_URL,
							getAWSBucket(), videoName);
		} else {
			return String.format(BASE_URL + "%s/"
					+ AwsConstants.AWS_S3_USER_VIDEO_END_URL, getAWSBucket(),
					videoName);
		}
	}

	/**
	 * The bitmap is compressed to JPEG at quality 50 in memory, and the bytes are uploaded under
	 * the flow's photo key.
	 */
	private void uploadFile(Bitmap bitmap, String imageName, String type) {
		String key = null;
		if (uploadFlow == 1) {
			key = String.format(AwsConstants.AWS_S3_WORKORDER_PHOTOS_END_URL,
					imageName);
		} else {
			key = String.format(AwsConstants.AWS_S3_USER_PHOTOS_END_URL,
					imageName);
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
		byte[] bitmapdata = bos.toByteArray();

		ObjectMetadata metaData = new ObjectMetadata();
		// Setting the length up front lets the SDK send the stream without buffering it to count
		// the bytes.
		metaData.setContentLength(bitmapdata.length);
		metaData.setContentType(type);

		ByteArrayInputStream bais = new ByteArrayInputStream(bitmapdata);
		PutObjectRequest por = new PutObjectRequest(getAWSBucket(), key, bais,
				metaData);
		por.setCannedAcl(CannedAccessControlList.PublicRead);
		s3Client.putObject(por);
	}
}
