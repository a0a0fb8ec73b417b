/*
 * DbEntity holding a single image path string.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;

public class ImageHolder implements DbEntity<Object> {

    public String imagePath;

}
