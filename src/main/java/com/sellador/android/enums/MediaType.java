package com.sellador.android.enums;

/**
 * Used to specify type of media.
 */
public class MediaType {
    /**
     * Codes start at 0, with PICTURE; WorkOrderAttachmentType starts at 1.
     */
    public static int PICTURE = 0;
    public static int VIDEO = 1;
    public static int VOICE = 2;
}
