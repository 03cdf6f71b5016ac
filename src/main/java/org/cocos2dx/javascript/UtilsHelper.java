/*
 * Connects game-side calls to an analytics library and to a Facebook game-request dialog on
 * Android. init stores the activity, starts analytics and builds the dialog with a callback that
 * shows a toast for each outcome. init must run before the static methods, because they reach the
 * activity through the shared singleton. Most static methods copy their arguments into a Runnable
 * and post it to the UI thread, where it makes one analytics call, so they return before the event
 * is recorded. dvdGetUserId alone reads its value directly on the calling thread.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.widget.Toast;

import com.eltenix.core.Analytics;
import com.eltenix.core.accrual.custom.EventParams;
import com.eltenix.core.data.types.AccrualType;
import com.eltenix.core.event.params.LocationEventParams;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one shared instance that owns the activity and the Facebook objects; every static method
 * reaches them through getInstance.
 */
public class UtilsHelper {

    private static UtilsHelper instance = null;
    /**
     * Public, so other code can reach the manager that the dialog's callback is registered with.
     */
    public CallbackManager callbackManager;
    public GameRequestDialog requestDialog;
    /**
     * Null until init runs; a static method that posts work before then fails when it calls
     * runOnUiThread on null.
     */
    private Activity activity = null;
    public Activity getActivity() {
        return this.activity;
    }

    /**
     * The order of steps matters: the activity is stored before the dialog is built with it, and
     * the callback manager is created before the callback is registered against it. Calling init
     * again replaces the activity, the manager and the dialog.
     */
    public void init(Activity activity) {
        this.activity = activity;
        Analytics.init(this.activity, "YOUR_ELTENIX_APP_ID",
                "YOUR_ELTENIX_SECRET_KEY");

        callbackManager = CallbackManager.Factory.create();
        requestDialog = new GameRequestDialog(activity);
        // Callback registration
        requestDialog.registerCallback(
                callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        handleResult(result);
                    }

                    private void handleResult(GameRequestDialog.Result result) {
                        // Each toast looks up the activity through the singleton when the event
                        // arrives, so it uses whichever activity the latest init stored.
                        Toast.makeText(UtilsHelper.getInstance().getActivity(), "Request sent", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(UtilsHelper.getInstance().getActivity(), "Request cancelled", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(UtilsHelper.getInstance().getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static UtilsHelper getInstance() {
        if (instance == null) {
            instance = new UtilsHelper();
        }
        return instance;
    }

    /**
     * Records a purchase of a resource, amount units of item in category at price in currency,
     * with the arguments passed through unchanged on the UI thread.
     */
    public static void dvdItemPurchased(final String item, final String category, final int amount, final int price, final String currency) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Analytics.addResourceAccrual(item, category, amount, price, currency);
            }
        });
    }

    public static void dvdSetCurrentLevel(final int level) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Analytics.setLevel(level);
            }
        });
    }

    public static void dvdSetUserId(final String userId) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Analytics.setUserId(userId);
            }
        });
    }

    /**
     * An empty params string records the event by name alone. Otherwise the entries parsed before
     * any failure are still sent, and entries whose type is not float, int or string are skipped.
     * A null params throws inside the posted Runnable.
     */
    public static void dvdCustomEvent(final String eventName, final String params) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (params.isEmpty()) {
                    Analytics.addCustomEvent(eventName);
                } else {
                    // params is a JSON object whose "params" array holds {name, type, value} entries
                    final EventParams eventParams = new EventParams();
                    try {
                        JSONObject json = new JSONObject(params);
                        JSONArray entries = json.getJSONArray("params");
                        // Each value is read as a string and then parsed by its declared type. For
                        // example, {"name":"score","type":"int","value":"42"} adds score=42. A
                        // value that does not parse as a number ends the loop, as malformed JSON
                        // does.
                        for (int i =0; i < entries.length(); i++) {
                            JSONObject jsonObj = entries.getJSONObject(i);
                            String name = jsonObj.getString("name");
                            String type = jsonObj.getString("type");
                            if (type.equals("float")) {
                                String value = jsonObj.getString("value");
                                eventParams.addFloat(name, Float.parseFloat(value));
                            } else if (type.equals("int")) {
                                String value = jsonObj.getString("value");
                                eventParams.addInt(name, Integer.parseInt(value));
                            } else if (type.equals("string")) {
                                String value = jsonObj.getString("value");
                                eventParams.addString(name, value);
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // This line runs even after a caught exception, so a partly filled set of
                    // parameters is sent rather than none.
                    Analytics.addCustomEvent(eventName, eventParams);
                }
            }
        });
    }

    public static void dvdRealPayment(final String item, final float price, final String currency, final String receipt) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Analytics.addTransaction(item, price, currency, receipt);
            }
        });
    }

    public static void dvdTutorialCompleted(final int step) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Analytics.addTutorialStep(step);
            }
        });
    }

    /**
     * Uses the id both as the progression name and as the source field of its parameters;
     * dvdEndProgressionEvent sets both the same way from its own id.
     */
    public static void dvdStartProgressionEvent(final String id) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LocationEventParams locationEventParams = new LocationEventParams();
                locationEventParams.setSource(id);
                Analytics.startProgression(id, locationEventParams);
            }
        });
    }

    /**
     * Wraps the outcome in location parameters that use fixed map keys. For example, id "L3",
     * success true, duration 90, money 50 and power 10 send source "L3", spent {Power=10} and
     * earned {Money=50}.
     */
    public static void dvdEndProgressionEvent(final String id, final boolean success, final int duration, final int money, final int power) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocationEventParams locationEventParams = new LocationEventParams();
                locationEventParams.setSource(id);
                locationEventParams.setSuccess(success);
                locationEventParams.setDuration(duration);

                HashMap<String, Number> spent = new HashMap<>();
                spent.put("Power", power);
                locationEventParams.setSpent(spent);

                HashMap<String, Number> earned = new HashMap<>();
                earned.put("Money", money);
                locationEventParams.setEarned(earned);

                Analytics.endProgression(id, locationEventParams);
            }
        });
    }

    /**
     * Passes the old and new user ids to the analytics alias call on the UI thread.
     */
    public static void dvdReplaceUserId(final String oldUser, final String newUser) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Analytics.addAlias(oldUser, newUser);
            }
        });
    }

    /**
     * Not posted to the UI thread and never touches the activity; it returns whatever the
     * analytics library reports, synchronously.
     */
    public static String dvdGetUserId() {
        return Analytics.getUserId();
    }

    /**
     * Sends the new level with a single-entry map keyed "Coins". For example, level 5 with coins
     * 200 sends 5 and {Coins=200}.
     */
    public static void dvdLevelUp(final int level, final int coins) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Integer> coinsMap = new HashMap<>();
                coinsMap.put("Coins", coins);
                Analytics.levelUp(level, coinsMap);
            }
        });
    }

    /**
     * Differs from dvdCurrencyPurchased only in the accrual type, Earned here.
     */
    public static void dvdCurrencyEarned(final String currency, final int amount) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Analytics.addCurrencyAccrual(currency, amount, AccrualType.Earned);
            }
        });
    }

    /**
     * Same as dvdCurrencyEarned, but records the amount with the Purchased accrual type.
     */
    public static void dvdCurrencyPurchased(final String currency, final int amount) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Analytics.addCurrencyAccrual(currency, amount, AccrualType.Purchased);
            }
        });
    }

    /**
     * The actual update comes from dvdSetUserId, which posts its own task, so the outcome matches
     * calling dvdSetUserId directly.
     */
    public static void setUserId(String userId, boolean no) {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {}
        });
        dvdSetUserId(userId);
    }

    /**
     * Builds request content limited to people who do not yet use the app, then shows the dialog
     * that init created. The result reaches the callback registered there.
     */
    public static void showFBGameRequest() {
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The content is built inside the UI-thread task, so nothing happens until the
                // activity's main thread runs it.
                GameRequestContent content = new GameRequestContent.Builder()
                        .setMessage("Let's play together!")
                        .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                        .build();
                UtilsHelper.getInstance().requestDialog.show(content);
            }
        });
    }
}
