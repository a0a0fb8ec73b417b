/*
 * Carries a list of MoveOutCheckListVoiceDetail entries under the field name data.
 */
package com.sellador.android.model;

import java.util.List;

public class VoiceTransmitData {

    public List<MoveOutCheckListVoiceDetail> data;
    
}
