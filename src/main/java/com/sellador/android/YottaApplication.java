/*
 * Application class that keeps the session's state in memory for the whole process: the logged-in
 * user id, the selected move-out or move-in and its unit area, work orders, the purchase order,
 * the delinquency, the profile and scroll positions. Screens share this state by calling the
 * setters and getters. Editing a move-out comment goes from saveComment to
 * changeCurrentMoveoutState to saveCurrentMoveout, and MoveoutController stores the result.
 * completeCurrentMoveout follows the same save path.
 */
package com.sellador.android;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.model.Deliquency;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.model.MoveOutWorkOrder;
import com.sellador.android.model.PayOrder;
import com.sellador.android.model.Profile;
import com.sellador.android.model.movein.MoveIn;
import com.sellador.android.model.movein.MoveInRoomType;
import com.sellador.android.model.movein.MoveInWorkOrder;
import com.sellador.android.model.workorder.WorkOrder;

import java.util.HashMap;
import java.util.Map;

public class YottaApplication extends MultiDexApplication {

    /**
     * Set by setUserId and read by getLoggedInUserId.
     */
    private String userId;

    private MoveOut currentMoveOut;

    /**
     * The area whose attributes saveComment edits; it and currentMoveOut must be set before
     * saveComment is called.
     */
    private MoveOutRoomType currentMoveOutUnitArea;
    private MoveInRoomType currentMoveInUnitArea;

    private WorkOrder currentWorkOrder;
    private PayOrder currentPo;
    private MoveOutWorkOrder moWorkOrder;
    private Deliquency currentDeliquency;

    private Profile currentProfile;
    /**
     * Scroll positions keyed by a screen tag; scrollHeight separately holds the last value passed
     * to either setScrollHeight.
     */
    private Map<String, Integer> scrollmap = new HashMap<String, Integer>();
    private int scrollHeight;

    private boolean isProfileUpdated;

    private MoveIn currentMoveIn;
    private MoveInWorkOrder moveInWorkOrder;

    @Override
    protected void attachBaseContext(Context base) {

        // Loads the secondary dex files into the base context before the superclass sets it up.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Forces the light theme whatever the system night-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLoggedInUserId() {
        return userId;
    }

    public MoveOut getCurrentMoveOut() {
        return this.currentMoveOut;
    }

    public void setCurrentMoveOut(MoveOut moveout) {
        this.currentMoveOut = moveout;
    }

    public void setCurrentMoveOutArea(MoveOutRoomType area) {
        this.currentMoveOutUnitArea = area;
    }

    public MoveOutRoomType getCurrentMOUnitArea() {
        return this.currentMoveOutUnitArea;
    }

    public void saveCurrentMoveout() {
        // A new controller bound to the application context saves whatever move-out is current
        // when this is called.
        new MoveoutController(getApplicationContext()).saveMoveOut(getCurrentMoveOut());
    }

    public void saveComment(String roomTypeAttributeId, String comment) {
        // Each attribute whose id matches, ignoring case, gets the comment and causes a save; when
        // no id matches, nothing is saved.
        for (MoveOutRoomTypeAttributes attr : currentMoveOutUnitArea.attributes) {
            if (attr.attributeId.equalsIgnoreCase(roomTypeAttributeId)) {
                attr.comments = comment;
                changeCurrentMoveoutState();
            }
        }
    }

    private void changeCurrentMoveoutState() {
        // The first edit moves an OPEN move-out to PENDING; other states stay as they are, but the
        // move-out is saved either way.
        if (currentMoveOut.moveOutstate == MoveOutType.OPEN) {
            currentMoveOut.moveOutstate = MoveOutType.PENDING;
        }
        saveCurrentMoveout();
    }

    public void completeCurrentMoveout() {
        // Sets COMPLETED whatever the earlier state was, then saves.
        currentMoveOut.moveOutstate = MoveOutType.COMPLETED;
        saveCurrentMoveout();
    }

    public WorkOrder getCurrentWorkOrder() {
        return this.currentWorkOrder;
    }

    public void setCurrentWorkOrder(WorkOrder workOrder) {
        this.currentWorkOrder = null;
        this.currentWorkOrder = workOrder;
    }

    /**
     * Returns a fresh WorkOrder without making it current; setCurrentWorkOrder does that.
     */
    public WorkOrder createWorkOrder() {
        return new WorkOrder();
    }

    public void setCurrentPo(PayOrder po) {
        this.currentPo = po;
    }

    public PayOrder getCurrentPo() {
        return this.currentPo;
    }

    public void setCurrentDeliquency(Deliquency delinquency) {
        currentDeliquency = delinquency;
    }

    public Deliquency getCurrentDeliquency() {
        return this.currentDeliquency;
    }

    public void setProfile(Profile profile) {
        this.currentProfile = profile;
    }

    public Profile getProfile() {
        return this.currentProfile;
    }

    /**
     * Not tag-specific: returns the last height given to either setScrollHeight.
     */
    public int getScroolHeight() {
        return this.scrollHeight;
    }

    public void setScrollHeight(int scrollHeight) {
        this.scrollHeight = scrollHeight;
    }

    /*
     Generic method that can be used for keeping track of scroll position
     of any page from anywhere in the app
     */
    public void setScrollHeight(String tag, int height) {
        // A second call with the same tag overwrites its entry.
        scrollmap.put(tag, height);
        this.scrollHeight = height;
    }

    public int getScroolHeight(String tag) {
        // Unknown tags give 0; for example, after setScrollHeight("list", 320), the tag "list"
        // gives 320 and "grid" gives 0.
        if(scrollmap.size() > 0) {
            if(scrollmap.containsKey(tag)){
                return scrollmap.get(tag);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public boolean isProfileUpdated() {
        return isProfileUpdated;
    }

    public void setProfileUpdated(boolean profileUpdated) {
        isProfileUpdated = profileUpdated;
    }

    public MoveOutWorkOrder getMoWorkOrder() {
        return moWorkOrder;
    }

    public void setMoWorkOrder(MoveOutWorkOrder moWorkOrder) {
        this.moWorkOrder = moWorkOrder;
    }

    public void saveCurrentMoveIn() {
    }

    public MoveIn getCurrentMoveIn() {
        return currentMoveIn;
    }

    public void setCurrentMoveIn(MoveIn currentMoveIn) {
        this.currentMoveIn = currentMoveIn;
    }

    public void setCurrentMoveInArea(MoveInRoomType area) {
        this.currentMoveInUnitArea = area;
    }

    public MoveInRoomType getCurrentMoveInUnitArea() {
        return currentMoveInUnitArea;
    }

    public MoveInWorkOrder getMoveInWorkOrder() {
        return moveInWorkOrder;
    }

    public void setMoveInWorkOrder(MoveInWorkOrder moveInWorkOrder) {
        this.moveInWorkOrder = moveInWorkOrder;
    }
}
