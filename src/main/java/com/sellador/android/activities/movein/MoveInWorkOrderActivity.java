/*
 * Edits the work order of one move-in problem item on top of the description, category and
 * assignee fields that AttributeWorkOrderActivity shares. onCreate reads the order the application
 * holds and titles the screen with the matching area attribute's description. It then hides the
 * move-out-only fields and fills the common fields only for an existing order. saveWorkOrder
 * overrides the base class's hook: it writes the edited values into that same object, or into a
 * new one, and stores it back in the application. getDbaId answers the base class with the current
 * move-in's dbaId.
 */
package com.sellador.android.activities.movein;

import android.os.Bundle;

import com.sellador.android.R;
import com.sellador.android.activities.AttributeWorkOrderActivity;
import com.sellador.android.model.movein.MoveIn;
import com.sellador.android.model.movein.MoveInRoomType;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;
import com.sellador.android.model.movein.MoveInWorkOrder;

/**
 * The work order of one move-in problem item, held in the application's moveInWorkOrder (null
 * opens an empty one): description, category and assignee.
 */
public class MoveInWorkOrderActivity extends AttributeWorkOrderActivity {

    /**
     * Null when the application held no order, until the first save creates one; from then on it
     * is the object handed to setMoveInWorkOrder.
     */
    private MoveInWorkOrder workOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result means a new order, so the common fields stay empty and edit mode is off.
        workOrder = application.getMoveInWorkOrder();
        // The id under this key is looked up among the current move-in area's attributes; with no
        // match the subtitle is left unchanged.
        setAttributeSubtitle(getIntent().getStringExtra("moveOutAreaUnitAttributeId"));
        // A move-in work order has no priority, entry permission, required date or notes.
        findViewById(R.id.attribute_wo_move_out_fields).setVisibility(android.view.View.GONE);
        if (workOrder != null) {
            showCommonFields(workOrder.description, workOrder.workOrderCategoryId, workOrder.workAssignedTo);
        }
        // Edit mode is on only for an existing order; description, category and assignee are views
        // of the base class.
        setEditMode(workOrder != null, description, category, assignee);
    }

    @Override
    protected String getDbaId() {
        MoveIn moveIn = application.getCurrentMoveIn();
        // With no current move-in the dba id is null.
        return moveIn == null ? null : moveIn.dbaId;
    }

    private void setAttributeSubtitle(String attributeId) {
        MoveInRoomType area = application.getCurrentMoveInUnitArea();
        if (area == null || area.attributes == null) {
            return;
        }
        for (MoveInRoomTypeAttributes attribute : area.attributes) {
            // A null extra never matches, since equalsIgnoreCase(null) is false; if several
            // attributes match, the last one's description is the subtitle that stays.
            if (attribute.attributeId.equalsIgnoreCase(attributeId)) {
                getSupportActionBar().setSubtitle(attribute.description);
            }
        }
    }

    @Override
    protected void saveWorkOrder(String text, Integer categoryId, String assigneeId) {
        if (workOrder == null) {
            workOrder = new MoveInWorkOrder();
        }
        workOrder.description = text;
        // A null category keeps whatever category the order already had.
        if (categoryId != null) {
            workOrder.workOrderCategoryId = categoryId;
        }
        workOrder.workAssignedTo = assigneeId;
        // Stored back even when it was already the application's object, so a newly created order
        // becomes what getMoveInWorkOrder returns.
        application.setMoveInWorkOrder(workOrder);
    }
}
