/*
 * Stand-in for db4o's com.db4o.config.ObjectClass (db4o is served by no registry). Updates always
 * take the whole graph in the stand-in, so cascadeOnUpdate needs nothing more.
 */
package com.db4o.config;

public class ObjectClass {

    boolean cascadeOnDelete;

    public void cascadeOnUpdate(boolean flag) {
    }

    public void cascadeOnDelete(boolean flag) {
        cascadeOnDelete = flag;
    }
}
