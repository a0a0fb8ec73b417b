/*
 * One checklist item within a room type: comments, approval comments, image attachments, local
 * video and voice paths, uploaded URLs, per-medium transmit flags, an optional work order and an
 * int state that defaults to 0.
 */
package com.sellador.android.model.movein;

import com.sellador.android.model.ImageAttachments;

import java.util.List;

public class MoveInRoomTypeAttributes {

    public String attributeId;
    public String description;
    public String roomTypeId;
    public String comments;
    public String moveInCheckListDetailId;
    public String approvalComments;
    public List<ImageAttachments> imageAttachments;
    public String videoCommentPath;
    public String voiceCommetPath;

    public boolean isVideoTransmitted;
    public boolean isVoiceTransmitted;
    public boolean isImageTransmitted;
    public String awsVoiceUrl;
    public String awsVideoUrl;
    public MoveInWorkOrder workOrderData;
    public int state = 0;
}
