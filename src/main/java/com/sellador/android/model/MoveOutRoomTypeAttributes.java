/*
 * Per-attribute move-out record: default charges with a flag per charge saying whether it may be
 * edited, comments, attached images, an optional work order, local voice and video paths beside
 * their uploaded URLs, per-media transmitted flags, and the matching move-in attribute.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;

import java.util.List;

public class MoveOutRoomTypeAttributes implements DbEntity<Object> {

    public String attributeId;
    public String description;

    public String comments;
    /**
     * Starts at -1 rather than Java's zero default, as cost does further down.
     */
    public int state = -1;
    public int defaultReplacementCharge;
    public int defaultCleaningCharge;
    public int defaultRepairCharge;

    public String moveOutCheckListDetailId;

    public List<ImageAttachments> imageAttachments;
    
    public MoveOutWorkOrder workOrderData;
    
    public String voiceCommetPath;

    public String videoCommentPath;
    public String awsVoiceUrl;
    public String awsVideoUrl;

    public double cost = -1;

    public boolean isImageTransmitted;
    public boolean  isVoiceTransmitted;
    public boolean isVideoTransmitted  ;

    public boolean isCleaningChargeEditable;
    public boolean isRepairChargeEditable;
    public boolean isReplacementChargeEditable;

    public MoveInRoomTypeAttributes moveInRoomTypeAttribute;
}
