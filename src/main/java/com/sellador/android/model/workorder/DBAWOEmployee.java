/*
 * Pairs a DBA's id and name with its list of work order assignees.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;

import java.util.List;

public class DBAWOEmployee implements DbEntity<Object> {

    public String dBAId;
    public String dBAName;

    public List<WorkOrderEmployee> assigneeList;
}
