/*
 * Holds the app and secret keys from its Builder and, once loaded, the saved server settings and
 * user manager, and persists them through StorageHelper. The expected order is loadStorages, which
 * reads both objects and moves any old single-user session data into the user manager, then
 * prepareUserStorage. isReady gates flushData until both objects are present, and saveStorages
 * writes them back.
 */
package com.eltenix.core.logic.startup;

import android.content.Context;

import com.eltenix.core.utils.ContextChecker;
import com.eltenix.core.utils.StorageHelper;
import com.eltenix.core.utils.log.Logger;
import com.eltenix.core.logic.MetricStorage;
import com.eltenix.core.logic.ServerConfig;
import com.eltenix.core.logic.SessionStorage;
import com.eltenix.core.logic.UserManager;

public class SdkInitializer {

    /**
     * Each setter writes straight into the one SdkInitializer made by the constructor, so build
     * returns that same instance every time and later setter calls still change it.
     */
    public static class Builder {
        private SdkInitializer initializer;

        public Builder(Context context) {
            this.initializer = new SdkInitializer(context);
        }

        public Builder withAppKey(String appKey) {
            initializer.appKey = appKey;
            return this;
        }

        public Builder withSecretKey(String secretKey) {
            initializer.secretKey = secretKey;
            return this;
        }

        public SdkInitializer build() {
            return initializer;
        }
    }

    private final Context context;
    private String appKey;
    private String secretKey;

    private UserManager userStorage;
    private ServerConfig settings;

    private SdkInitializer(Context context) {
        this.context = context;
    }

    // Moves data from the old single-user storages into the users storage
    private void migrateLegacyStorage() {
        // Runs only while the old session object is saved; both old objects are deleted after
        // their data is put under the session's user id, so the move happens once.
        if (StorageHelper.hasSavedObject(context, SessionStorage.TAG)) {
            SessionStorage session = StorageHelper.loadState(context);
            MetricStorage metricStorage = StorageHelper.loadObject(context, MetricStorage.class, "MetricsStorage", true);

            String userId = session.getUserId();
            metricStorage.setClientId(userId);
            metricStorage.trackLevelUp(session.getLevel(), null, false);

            userStorage.putDataStorage(userId, session);
            userStorage.putMetricStorage(userId, metricStorage);
            userStorage.setClientId(session.getToken());
            userStorage.setClientSecret(session.getAppId());

            StorageHelper.deleteObject(context, SessionStorage.TAG);
            StorageHelper.deleteObject(context, "MetricsStorage");
        }
    }

    public void setSettings(ServerConfig newSettings) {
        this.settings = newSettings;
    }

    /**
     * True once both objects are set; InitValidator treats a ready initializer as already started.
     */
    public boolean isReady() {
        return userStorage != null && settings != null;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Context getContext() {
        return context;
    }

    public UserManager getUserStorage() {
        return userStorage;
    }

    public ServerConfig getSettings() {
        return settings;
    }

    public void flushData() {
        if (isReady()) {
            userStorage.flushData(context, settings);
        }
    }

    public int getMaxBatchSize() {
        // The batch size falls back to 10 until settings are loaded.
        int count = 10;

        if (settings != null) {
            count = settings.getCountForRequest();
        }

        return count;
    }

    public String getUserId() {
        String userID = null;

        if (userStorage != null) {
            userID = userStorage.getActiveUserId();
        }

        return userID;
    }

    public void prepareUserStorage() {
        // Needs loadStorages first, as userStorage is null before it. With no saved users the
        // active id becomes the empty string; otherwise the manager's initialize runs.
        if (userStorage.getUserCount() == 0) {
            userStorage.setActiveUserId("");
        } else {
            userStorage.initialize();
        }
        userStorage.resetUserData();
        userStorage.migrateDefaultUser();
        if (ContextChecker.shouldPause(context)) {
            userStorage.setPaused(true);
        }
    }

    public boolean isTrackingEnabled() {
        return this.userStorage.isTrackingEnabled();
    }

    public void loadStorages() {
        // Both objects must be assigned before migrateLegacyStorage, which writes into
        // userStorage.
        settings = StorageHelper.loadObject(context, ServerConfig.class, ServerConfig.TAG, true);
        userStorage = StorageHelper.loadObject(context, UserManager.class, "UsersStorages", true);
        migrateLegacyStorage();
    }

    public void saveStorages() {
        // A failure in either save is only logged, and if the first save throws, the second is
        // skipped.
        try {
            StorageHelper.saveObject(context, settings, ServerConfig.TAG, true);
            StorageHelper.saveObject(context, userStorage, "UsersStorages", true);
        } catch (Exception e) {
            Logger.debug("ElteNix", e.getMessage());
        }
    }
}
