/*
 * Picture media item; both constructors set type to MediaType.PICTURE, and the second also sets
 * the given state.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.enums.MediaState;
import com.sellador.android.enums.MediaType;

public class Image extends Media {

    public Image() {
        this.type = MediaType.PICTURE;
    }

    public Image(MediaState state) {
        this.type = MediaType.PICTURE;
        this.state = state;
    }
}
