/*
 * Image attached to an attribute: its local path, its uploaded URL and an isUploaded flag.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;

public class ImageAttachments implements DbEntity<Object> {
    public String attributeImagePath;
    public String awsImageUrl;
    public boolean isUploaded;
}
