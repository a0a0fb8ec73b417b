/*
 * Holds a work order's pictures in before and after lists, both starting empty.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderImage implements DbEntity<Object> {

    public List<Image> beforeImages = new ArrayList<>();
    public List<Image> afterImages = new ArrayList<>();
}
