/*
 * Builds a fresh db4o embedded configuration on each call. It sets how deep object graphs are
 * loaded and saved, and makes stores and deletes of MoveOut and WorkOrder cascade to the objects
 * they reference.
 */
package com.sellador.android.db;

import com.db4o.Db4oEmbedded;
import com.db4o.config.EmbeddedConfiguration;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.workorder.WorkOrder;

public class DbConfigurationBuilder {

    public DbConfigurationBuilder(){
    }

    public EmbeddedConfiguration getConfiguration(){

        EmbeddedConfiguration config = Db4oEmbedded.newConfiguration();

        // Retrieval and updates follow up to 12 levels of references; objects nested deeper are
        // not activated or stored automatically.
        config.common().activationDepth(12);
        config.common().updateDepth(12);
        config.common().callConstructors(true);

        //cascade the changes to and from MoveOut
        config.common().objectClass(MoveOut.class).cascadeOnUpdate(true);
        config.common().objectClass(MoveOut.class).cascadeOnDelete(true);

        //cascade the changes to and from WorkOrders
        config.common().objectClass(WorkOrder.class).cascadeOnUpdate(true);
        config.common().objectClass(WorkOrder.class).cascadeOnDelete(true);


        return config;
    }
}
