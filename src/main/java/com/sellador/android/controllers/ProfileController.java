/*
 * Stores, replaces and deletes user profiles keyed by userId, and keeps one application-essentials
 * record through dbService.
 */
package com.sellador.android.controllers;

import android.content.Context;

import com.sellador.android.model.ApplicationEssentials;
import com.sellador.android.model.Profile;

import java.util.List;

public class ProfileController extends DbController {

	public ProfileController(Context context) {
		super(context);
	}

	public synchronized void saveProfile(Profile profile) {
		dbService.save(profile);
	}

	public Profile getProfile(String id) {
		return dbService.getResultById(Profile.class, "userId", id);
	}

	/**
	 * The update is a replacement: the stored profile with the same userId is deleted and the new
	 * object saved in its place.
	 */
	public void updateProfile(Profile updatedProfile) {
		Profile profile = getProfile(updatedProfile.userId);
		dbService.deleteObject(profile);
		dbService.save(updatedProfile);
	}

	/**
	 * Deletes every stored row with the profile's userId, so duplicates are removed too; a null
	 * result deletes nothing.
	 */
	public void deleteProfile(Profile currentProfile) {
		List<Profile> profiles = dbService.getResultsById(Profile.class,
				"userId", currentProfile.userId);
		if (profiles != null)
			for (Profile profile : profiles) {
				dbService.deleteObject(profile);
			}
	}

	public void deleteProfile(String userId) {
		List<Profile> profiles = dbService.getResultsById(Profile.class,
				"userId", userId);
		if (profiles != null)
			for (Profile profile : profiles) {
				dbService.deleteObject(profile);
			}
	}

	public void saveEssentials(ApplicationEssentials essentials) {
		dbService.save(essentials);
	}

	/**
	 * Returns the first stored essentials record, or null when there is none.
	 */
	public ApplicationEssentials getEssentials() {
		List<ApplicationEssentials> resultsList = dbService
				.getResults(ApplicationEssentials.class);
		return (resultsList != null && resultsList.size() > 0) ? resultsList
				.get(0) : null;
	}

	public void deleteEssentials() {
		dbService.delete(ApplicationEssentials.class);
	}

}
