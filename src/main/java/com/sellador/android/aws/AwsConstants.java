/*
 * Holds the S3 bucket names and object key templates; each template's %s is filled with a media
 * name through String.format, and the templates differ for move-out and work order uploads.
 */
package com.sellador.android.aws;

public class AwsConstants {

	public static final String AMAZON_AWS_S3_BUCKET_NAME = "sellador-moveouts";
	public static final String AMAZON_AWS_S3_BUCKET_NAME_DEBUG = "moveouts";
	/**
	 * Used both as the object key and, with base URL and bucket prepended, as the public URL path,
	 * so a change here changes both.
	 */
	public static final String AWS_S3_USER_PHOTOS_END_URL = "moveoutphotos/%s.png";
	public static final String AWS_S3_USER_VIDEO_END_URL = "moveoutvideo/%s.mp4";
	public static final String AWS_S3_USER_AUDIO_END_URL = "moveoutaudio/%s.mp4";
	public static final String AWS_S3_WORKORDER_PHOTOS_END_URL = "workorderphotos/%s.png";
	public static final String AWS_S3_WORKORDER_VIDEO_END_URL = "workordervideos/%s.mp4";
	public static final String AWS_S3_WORKORDER_AUDIO_END_URL = "workorderaudios/%s.mp4";

	public AwsConstants() {

	}
}
