/*
 * Stand-in for db4o's com.db4o.config.EmbeddedConfiguration (db4o is served by no registry).
 */
package com.db4o.config;

public class EmbeddedConfiguration {

    private final CommonConfiguration common = new CommonConfiguration();

    public CommonConfiguration common() {
        return common;
    }
}
