/*
 * Links one check-list detail id to a single uploaded voice URL.
 */
package com.sellador.android.model;

public class MoveOutCheckListVoiceDetail {

  public String MoveOutCheckListDetailId;
  public String awsVoiceUrl;

}
