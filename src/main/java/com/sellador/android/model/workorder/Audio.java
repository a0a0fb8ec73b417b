/*
 * Voice recording media item; both constructors set type to MediaType.VOICE, and the second also
 * sets the given state.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.enums.MediaState;
import com.sellador.android.enums.MediaType;

public class Audio extends Media {
    public Audio() {
        this.type = MediaType.VOICE;
    }

    public Audio(MediaState state) {
        this.type = MediaType.VOICE;
        this.state = state;
    }
}
