/*
 * Keeps one process-wide controller that receives the app's analytics calls and turns them into
 * metrics held in the session's user storage. Nearly every public call wraps its work in a
 * Runnable for executor.runOrDefer. init drains that queue with executor.flush() at one of two
 * points: when ServerBalancer returns a ServerConfig through initListener, or at once if tracking
 * is disabled. After configuration, two tasks on the main-thread Handler reschedule themselves:
 * flushTask records an AliveEvent and sends pending metrics, and sessionCheckTask sends pending
 * metrics. pause records play time, saves storages and stops both tasks; restartTimers posts them
 * again, and DeviceUtils.lastUserId is the shared record of the current user.
 */
package com.eltenix.core.logic;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.eltenix.core.Analytics;
import com.eltenix.core.accrual.currency.CurrencyAccrual;
import com.eltenix.core.accrual.custom.CustomEvent;
import com.eltenix.core.accrual.custom.EventParams;
import com.eltenix.core.data.types.AccrualType;
import com.eltenix.core.data.types.ReferralKey;
import com.eltenix.core.data.metrics.Event;
import com.eltenix.core.data.metrics.ReferralData;
import com.eltenix.core.data.metrics.game.resources.ResourceAccrual;
import com.eltenix.core.data.metrics.game.progression.LevelMetric;
import com.eltenix.core.data.metrics.game.progression.ProgressionStatus;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.Logger;
import com.eltenix.core.data.metrics.info.AliveEvent;
import com.eltenix.core.event.info.TutorialEvent;
import com.eltenix.core.event.params.ProgressionEventParams;
import com.eltenix.core.event.payment.RealPaymentEventParams;
import com.eltenix.core.logic.startup.DeferredEventQueue;
import com.eltenix.core.logic.startup.ForegroundTracker;
import com.eltenix.core.logic.startup.InitValidator;
import com.eltenix.core.logic.startup.SdkInitializer;
import com.eltenix.core.logic.userdata.UserProfileEditor;
import com.eltenix.core.net.ResultListener;
import com.eltenix.push.PushManager;
import com.eltenix.push.messaging.MetricsQueue;

import java.util.HashMap;

/** 
 * Класс отвечает непосредственно за работу с SDK
 * 
 */
public final class SdkController {

    /** Класс для логов */
    public static final String TAG = "c";

    /**
     * Created lazily by getInstance and only assigned there, so a second init call reaches the
     * same object, and InitValidator sees the earlier session.
     */
    private static SdkController instance;

    /**
     * Null until init passes validation; getters such as getUserId, getStorage and getContext
     * check it for null, while the deferred runnables use it directly.
     */
    private SdkInitializer session;
    /**
     * Receives the deferred runnables of this class; executor.flush() is called in initListener,
     * or in init when tracking is disabled.
     */
    private DeferredEventQueue executor;
    private UserProfileEditor profileEditor;

    /**
     * Created in init on the main looper, so flushTask and sessionCheckTask run on the main
     * thread; before init it is null and the scheduling and pause steps skip it.
     */
    private Handler handler;
    private ForegroundTracker lifecycleCallbacks;

    /**
     * Heartbeat repeated every getAliveTimeout milliseconds (300 s, so 300000 ms, by default): it
     * sends anything already pending, records an AliveEvent, sends again if anything is pending,
     * then posts itself again.
     */
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flushIfPending();
            final AliveEvent event = new AliveEvent();
            addEvent(event);
            flushIfPending();
            scheduleFlush();
        }
    };

    /**
     * Runs every getTimeForRequestMs (the default 120 s gives 120000 ms) and sends only once the
     * session is ready, but posts itself again either way, so the loop continues until pause
     * removes it.
     */
    private Runnable sessionCheckTask = new Runnable() {
        @Override
        public void run() {
            if (session != null && session.isReady()) {
                sendPending();
            }
            scheduleSessionCheck();
        }
    };

    /**
     * ServerBalancer posts this on the main thread with a non-null config. The settings and user
     * storage are set up before executor.flush() runs the queued calls, which read getSettings and
     * getUserStorage. Lifecycle callbacks are registered only here, so a device with tracking
     * disabled never gets them.
     */
    private final ResultListener initListener = new ResultListener() {
        @Override
        public void onResult(ServerConfig config) {
            session.setSettings(config);
            session.prepareUserStorage();

            // Seeds the shared last user id from the first primary id in user storage, only if no
            // id was set earlier in this process, so setUserId compares against the stored user
            // rather than null.
            if (DeviceUtils.lastUserId == null) {
                DeviceUtils.lastUserId = DeviceUtils.splitPrimaryIds(session.getUserStorage())[0];
            }

            executor.flush();
            scheduleSessionCheck();
            scheduleFlush();
            initPushService();

            ((Application) session.getContext().getApplicationContext())
                    .registerActivityLifecycleCallbacks(lifecycleCallbacks);

            Logger.info("ElteNix", "Init sdk with key " + session.getAppKey() + " and version " + Analytics.getSdkVersion());
        }
    };

    private SdkController() {
        executor = new DeferredEventQueue();
        profileEditor = new UserProfileEditor();
    }

    /**
     * Get instance SdkController
     * @return Instance SdkController-a
     */
    public static SdkController getInstance() {
        // The first call creates the controller and its ForegroundTracker; every later call
        // returns that same object.
        if (instance == null) {
            instance = new SdkController();
            instance.lifecycleCallbacks = new ForegroundTracker();
        }
        return instance;
    }

    /**
     * Инциализация сдк
     * @param context
     * @param key
     * @param secondaryKey
     */
    public void init(Context context, String key, String secondaryKey) {

        InitValidator validator = new InitValidator();
        // InitValidator gets the current session, null on the first call; if it rejects the call,
        // nothing changes, and an existing session stays.
        if (!validator.validateInit(context, key, secondaryKey, session))
            return;

        session = new SdkInitializer.Builder(context)
                .withAppKey(key)
                .withSecretKey(secondaryKey)
                .build();
        // Storages are loaded before isTrackingEnabled is read and before any queued task can
        // reach the user storage.
        session.loadStorages();
        handler = new Handler(Looper.getMainLooper());

        // With tracking on, the queued calls wait for the balancer's answer; with tracking off the
        // queue is drained at once, with no settings, timers or lifecycle callbacks set up.
        if (session.isTrackingEnabled()) {
            ServerBalancer.init(context, initListener);
        } else {
            executor.flush();
            Logger.info("ElteNix", "Tracking was disabled for this device");
        }
    }

    /**
     * Stores the event, then sends everything pending at once for an immediate event, or otherwise
     * sends only when the pending count reaches the batch size; with a batch size of 10, the tenth
     * stored metric triggers a send.
     */
    public void addEvent(final Event event) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                session.getUserStorage().trackMetric(event);
                if (event.isImmediate()) {
                    sendPending();
                } else {
                    flushIfFull();
                }
            }
        });
    }

    /**
     * Lets callers such as addResourceAccrual queue work on the same path as the tracking calls.
     */
    public void execute(Runnable command) {
        executor.runOrDefer(command);
    }

    /**
     * Смена текущего пользователя
     * @param userId
     */
    public void setUserId(final String userId) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                // A null id is ignored, and the switch happens only when the id differs from the
                // last one ignoring case, so "Player1" after "player1" changes nothing.
                if (userId != null &&
                        (DeviceUtils.lastUserId == null || !userId.equalsIgnoreCase(DeviceUtils.lastUserId))) {
                    switchUser(userId);
                }
            }
        });
    }

    public void addCurrencyAccrual(final int amount, final String currencyName, final AccrualType type) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                if (currencyName == null) {
                    return;
                }
                final ServerConfig config = session.getSettings();
                final UserManager storage = session.getUserStorage();
                // A fresh CurrencyAccrual is passed only for its event key: a missing exclusion
                // list allows it, an empty list blocks it, and a non-empty list still allows it,
                // because isEventAllowed checks no sub-value for this type. Allowed accruals
                // change bought or earned totals at the current level instead of adding an event,
                // and a null config drops them.
                if(config != null && config.isEventAllowed(new CurrencyAccrual(0.0F, ""))) {
                    // Purchased goes to addBought; every other type, including null, goes to
                    // addEarned.
                    if (type == AccrualType.Purchased) {
                        storage.addBought(storage.getCurrentLevel(), amount, currencyName);
                    } else {
                        storage.addEarned(storage.getCurrentLevel(), amount, currencyName);
                    }
                    Logger.info("ElteNix", "Metric Add: Currency accrual");
                }
            }
        });
    }

    /**
     * Добавление информации об аккредитации в игре
     * @param type тип аккредитации
     * @param sourceType источник аккредитации
     * @param amount количество
     * @param balance баланс игрока
     */
    public void addResourceAccrual(final String type, final String sourceType, final int amount, final int balance, final String balanceType) {
        // Type, source type and balance type must all be non-null; the balance is stored for the
        // current level before the ResourceAccrual is handed to addEvent, which queues a second
        // deferred step.
        execute(new Runnable() {
            @Override
            public void run() {
                if (type != null && sourceType != null && balanceType != null) {
                    UserManager storage = session.getUserStorage();
                    storage.setBalance(storage.getCurrentLevel(), balance, balanceType);

                    ResourceAccrual accrual = new ResourceAccrual(type, sourceType, amount, balance, balanceType);
                    addEvent(accrual);
                }
            }
        });
    }

    /**
     * Отправка шага обучения
     * @param step
     */
    public void addTutorialStep(final int step) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                UserManager dataStorage = session.getUserStorage();

                // A step already recorded in user storage is only logged; a new step is recorded
                // right after its event is queued, so a repeated call with the same step sends
                // nothing.
                if (dataStorage.hasTutorialStep(step)) {
                    Logger.info("ElteNix", "This tutorial step already sent. Skipped...");
                } else {
                    TutorialEvent eventInfo = new TutorialEvent(step);
                    addEvent(eventInfo);
                    dataStorage.addTutorialStep(step);
                }
            }
        });
    }

    /**
     * Отслеживание транзакций
     * @param transactionId
     * @param revenue
     * @param currencyCode
     * @param itemId
     */
    public void addTransaction(final String transactionId, final float revenue, final String currencyCode, final String itemId) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                if (transactionId != null && currencyCode != null && itemId != null) {
                    UserManager storage = session.getUserStorage();
                    // A null storage and a repeated transaction id both take the else branch and
                    // only log.
                    if (storage != null && !storage.isDuplicateTransaction(transactionId)) {
                        RealPaymentEventParams eventInfo = new RealPaymentEventParams(itemId, transactionId, revenue, currencyCode);
                        addEvent(eventInfo);
                    } else {
                        Logger.info("ElteNix", "Transaction ID is duplicate or player has been marked as cheater");
                    }
                }
            }
        });
    }

    /**
     * Отслеживание пользовательских событий
     * @param eventName имя пользовательского события
     * @param parameters параметры события
     */
    public void addCustomEvent(final String eventName, final EventParams parameters) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                // Parameters may be null; only the event name is required.
                if (eventName == null) {
                    return;
                }

                CustomEvent event = new CustomEvent(eventName, parameters);
                addEvent(event);
            }
        });
    }

    /**
     * Отслевживание времени прохождения уровней
     * @param eventId идентификатор события
     * @param params параметры события
     */
    public void startProgression(final String eventId, final ProgressionEventParams params) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                String outputMessage;
                if (eventId != null && params != null) {
                    // Opening and closing a progression only record a LevelMetric in user storage,
                    // with status Opened or Closing; neither goes through addEvent, so neither
                    // triggers a send.
                    LevelMetric levelMetric = new LevelMetric(eventId, params, ProgressionStatus.Opened);
                    session.getUserStorage().trackMetric(levelMetric);
                    outputMessage = "Progression event  '" + eventId + "' is started";
                } else {
                    outputMessage = "Event id and parameters can't be null";
                }
                Logger.info("ElteNix", outputMessage);
            }
        });
    }

    /**
     * Отслевживание времени прохождения уровней
     * @param eventId идентификатор события
     * @param params параметры события
     */
    public void endProgression(final String eventId, final ProgressionEventParams params) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                if (eventId != null && params != null) {
                    // Unlike startProgression, a successful close logs nothing.
                    LevelMetric levelMetric = new LevelMetric(eventId, params, ProgressionStatus.Closing);
                    session.getUserStorage().trackMetric(levelMetric);
                } else {
                    Logger.info("ElteNix", "Event id and parameters can't be null");
                }
            }
        });
    }

    /**
     * Устновить уровень
     * @param level
     */
    public void setLevel(final int level) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                // Changes the stored level without recording an event; levelUp is the call that
                // records one.
                session.getUserStorage().setLevel(level);
            }
        });
    }

    /**
     * Отправка информации о повышении уровня
     * @param level
     * @param values
     */
    public void levelUp(final int level, final HashMap<String, Integer> values) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                Logger.info("ElteNix", "LevelUp: " + level);
                UserManager dataStorage = session.getUserStorage();
                // After trackLevelUp, flushIfFull sends only if the pending count has reached the
                // batch size.
                dataStorage.trackLevelUp(level, values, true);

                flushIfFull();
            }
        });
    }

    /**
     * Добавление реферальных данных
     * @param data
     */
    public void setReferralData(final HashMap<ReferralKey, String> data) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                SessionStorage dataStorage = session.getUserStorage().getOrCreateDataStorage();

                // Referral data is sent at most once per data storage; it is stored right after
                // the event is queued, and any later call, even with different data, is only
                // logged.
                if (dataStorage.getReferralData() == null) {
                    ReferralData info = new ReferralData(data);
                    addEvent(info);
                    dataStorage.setReferralData(info);
                } else {
                    Logger.info("ElteNix", "Referral data of the current user is already sent");
                }
            }
        });
    }

    /**
     * Добавление алиаса
     * @param newUserId текущий userId
     * @param alias    новый userId
     */
    public void addAlias(final String newUserId, final String alias) {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                // Needs both ids non-empty and not exactly equal (case-sensitive). An alias that
                // matches the last user id ignoring case returns without logging; for example,
                // alias "abc" when the last id is "ABC".
                if (alias != null && alias.length() != 0 && newUserId != null && newUserId.length() != 0 && !newUserId.equals(alias)) {
                    if (DeviceUtils.lastUserId != null && alias.equalsIgnoreCase(DeviceUtils.lastUserId)) {
                        return;
                    }
                    UserManager manager = session.getUserStorage();
                    manager.renameUser(newUserId, alias);
                    // The current user goes on under the new id, so the old one can be set again.
                    if (alias.equals(manager.getActiveUserId())) {
                        DeviceUtils.lastUserId = alias;
                    }
                } else {
                    Logger.info("ElteNix", "Parameters null or empty");
                }
            }
        });
    }

    ///////////////////Service//////////////////

    public void initPushService() {
        // Does nothing before init; any exception from sending queued push metrics is printed and
        // swallowed, so initListener still registers lifecycle callbacks and logs.
        if (session == null || session.getContext() == null) return;

        try {
            MetricsQueue.sendQueued(session.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deferred; a null user storage or an empty pending list sends nothing, and sendPending then
     * makes its own ready check.
     */
    public void flushIfPending() {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                UserManager dataStorage = session.getUserStorage();
                if (dataStorage != null && dataStorage.getPendingMetricCount() > 0) {
                    sendPending();
                }
            }
        });
    }

    /**
     * Saves all storages before registering with PushManager; ServerBalancer calls it after
     * putting unsent metrics back into storage, so they are saved too.
     */
    synchronized void registerPush() {
        session.saveStorages();
        PushManager.getInstance().register(session.getContext());
    }

    /**
     * Records play time and saves storages before removing both timers; restartTimers is the
     * counterpart that posts them again and updates the session.
     */
    public void pause() {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                session.getUserStorage().trackPlayTime();

                registerPush();

                if (handler != null) {
                    handler.removeCallbacks(flushTask);
                    handler.removeCallbacks(sessionCheckTask);
                }
            }
        });
    }

    public void restartTimers() {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                scheduleFlush();
                scheduleSessionCheck();
                session.getUserStorage().updateSession();
            }
        });
    }

    /**
     * Returns an empty string, not null, while the session is missing or not ready.
     */
    public String getUserId() {
        String userId = "";
        if (session != null && session.isReady()) {
            userId = session.getUserId();
        }
        return userId;
    }

    public UserProfileEditor getProfileEditor() {
        return profileEditor;
    }

    public ServerConfig getNetworkConfig() {
        // Before init, a new default ServerConfig (120 s interval, batch of 10) is returned on
        // each call instead of null.
        if (session == null) {
            return new ServerConfig();
        }
        return session.getSettings();
    }

    public UserManager getStorage() {
        // Null before init.
        if (session == null) {
            return null;
        }
        return session.getUserStorage();
    }

    public boolean isActive() {
        return session != null && session.isReady();
    }

    public Context getContext() {
        return session == null ? null : session.getContext();
    }

    public String getApiKey() {
        return session == null ? null : session.getAppKey();
    }

    public String getSecondaryKey() {
        return session == null ? null : session.getSecretKey();
    }

    /**
     * pause runs first, so play time and storages are saved under the old user; then the active id
     * and last id change, and restartTimers updates the session for the new user.
     */
    private void switchUser(String userId) {
        pause();
        session.getUserStorage().setActiveUserId(userId);
        DeviceUtils.lastUserId = userId;
        restartTimers();
    }

    private void scheduleSessionCheck() {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    // Removing before posting keeps at most one sessionCheckTask waiting, so
                    // scheduling again restarts the delay instead of adding a second run.
                    handler.removeCallbacks(sessionCheckTask);
                    handler.postDelayed(sessionCheckTask, session.getSettings().getTimeForRequestMs());
                }
            }
        });
    }

    private void scheduleFlush() {
        executor.runOrDefer(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    // sendPending calls this on every send, so each send pushes the next heartbeat
                    // back by the full timeout: with 300 s, sends at 0 s and 200 s move it to 500
                    // s.
                    handler.removeCallbacks(flushTask);
                    handler.postDelayed(flushTask, session.getSettings().getAliveTimeout());
                }
            }
        });
    }

    /**
     * Called from inside other deferred tasks rather than queued itself; it sends when the pending
     * count is at or above the batch size, so 10 pending with a batch size of 10 sends.
     */
    private void flushIfFull() {
        if (!session.isReady()) {
            return;
        }
        final int maxBatch = session.getMaxBatchSize();
        final int pendingCount = session.getUserStorage().getPendingMetricCount();
        if (pendingCount >= maxBatch) {
            sendPending();
        }
    }

    /**
     * Restarts the heartbeat timer before flushData, so the next AliveEvent comes a full timeout
     * after this send; it does nothing while the session is not ready or nothing is pending.
     */
    private void sendPending() {
        if (!session.isReady()) {
            return;
        }
        if (session.getUserStorage().getPendingMetricCount() > 0) {
            scheduleFlush();
            session.flushData();
        }
    }
}
