/*
 * Holds one image URL; lists of these sit inside MoveOutCheckListImageDetail.
 */
package com.sellador.android.model;

public class AwsUploadedImage {

    public String awsImageUrl;

}
