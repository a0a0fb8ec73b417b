/*
 * Attachment row for a work order with type and status ids, upload date, uploader and content,
 * plus isNew and isDelete flags.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;

public class WorkOrderAttachments implements DbEntity<Object> {
    public int workOrderAttachmentId;
    public int workOrderId;
    public int workOrderAttachmentTypeId;
    public int workOrderAttachmentStatusId;
    public String uploadedDate;
    public String uploadedBy;
    public String uploadedAttachment;
    public boolean isNew;

    public boolean isDelete;
}
