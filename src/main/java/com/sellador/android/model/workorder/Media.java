/*
 * Base of Image, Video and Audio, holding local and remote paths, a state, and a type code each
 * subclass sets.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;
import com.sellador.android.enums.MediaState;

public abstract class Media implements IMedia, DbEntity<Object> {

    public String localPath;

    public String awsPath;

    public MediaState state;

    public int type;
}
