/*
 * Stand-in for db4o's com.db4o.Db4oEmbedded (db4o is served by no registry): makes the configuration
 * and opens the object store file. Only the members the app calls.
 */
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

public class Db4oEmbedded {

    public static EmbeddedConfiguration newConfiguration() {
        return new EmbeddedConfiguration();
    }

    /**
     * Opens the store in the file at path, creating the file if it does not exist.
     */
    public static ObjectContainer openFile(EmbeddedConfiguration config, String path) {
        return new ObjectContainer(config, path);
    }
}
