/*
 * Integer codes for attachment timing: BEFORE is 1 and AFTER is 2, unlike MediaState's ordinals 0
 * and 1.
 */
package com.sellador.android.enums;

public class WorkOrderAttachmentState {
	public static final int BEFORE = 1;
	public static final int AFTER = 2;
}
