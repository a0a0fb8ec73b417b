/*
 * Carries a list of MoveOutCheckListImageDetail entries under the field name data.
 */
package com.sellador.android.model;

import java.util.List;

public class ImageTransmitData {


    public List<MoveOutCheckListImageDetail> data;
}
