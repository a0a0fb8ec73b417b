/*
 * Attachment kind codes run from 1 to 3, while MediaType numbers from 0.
 */
package com.sellador.android.enums;

public class WorkOrderAttachmentType {
	public static final int IMAGE = 1;
	public static final int AUDIO = 2;
	public static final int VIDEO = 3;
}
