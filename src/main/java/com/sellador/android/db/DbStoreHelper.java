/*
 * Keeps one process-wide DbService in a static field, created on the first getInstance call. Every
 * getInstance call resets that service's path, so the most recent caller's path wins.
 */
package com.sellador.android.db;

public class DbStoreHelper {
    private static DbStoreHelper dbStoreHelper;
    private static DbService dbService;

    public DbStoreHelper() {

    }

    public void closeDb(){
        if(dbService != null){
            dbService.closeDb();
        }
    }

    /**
     * @return the shared DbService object
     */
    public DbService getDbService(){
        // Null until getInstance has run once.
        return dbService;
    }

    public static DbStoreHelper getInstance(String path) {
        if (dbStoreHelper == null) {
            dbStoreHelper = new DbStoreHelper();
        }
        if(dbService == null){
            dbService = new DbService();
        }
        dbService.setPath(path);
        return dbStoreHelper;
    }
}
