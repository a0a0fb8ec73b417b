package com.sellador.android.model.workorder;

import com.sellador.android.enums.MediaState;
import com.sellador.android.enums.MediaType;

public class Video extends Media {
    /**
     * Both constructors set type to VIDEO; state stays null unless passed in.
     */
    public Video() {
        this.type = MediaType.VIDEO;
    }

    public Video(MediaState state) {
        this.type = MediaType.VIDEO;
        this.state = state;
    }
}
