/*
 * Holds a work order's videos in before and after lists, both starting empty.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderVideo implements DbEntity<Object> {

    public List<Video> beforeVideos = new ArrayList<>();
    public List<Video> afterVideos = new ArrayList<>();
}
