/*
 * Links one check-list detail id to the list of images uploaded for it.
 */
package com.sellador.android.model;

import java.util.ArrayList;

public class MoveOutCheckListImageDetail {

  public String MoveOutCheckListDetailId;

  public ArrayList<AwsUploadedImage> UploadedImage;

}
