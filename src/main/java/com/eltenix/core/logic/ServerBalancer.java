/*
 * Talks to the balancer and worker servers. init waits for the advertising id, then asks the
 * balancer for a worker address and settings, and passes the resulting ServerConfig to the
 * listener on the main thread. sendMetrics resolves device ids, builds a sealed MetricsPayload and
 * posts its storages to the worker's /core path one at a time, each success sending the next. A
 * failed post, or a config with no worker, puts the unsent storages back into the controller's
 * user storage and saves them through registerPush.
 */
package com.eltenix.core.logic;

import android.content.Context;
import android.os.Handler;

import com.eltenix.core.data.BalancerRequest;
import com.eltenix.core.utils.DeviceInfoCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IdResultCallback;
import com.eltenix.core.utils.StorageHelper;
import com.eltenix.core.utils.payload.MetricsPayload;
import com.eltenix.core.utils.log.Logger;
import com.eltenix.core.net.Request;
import com.eltenix.core.net.RequestTask;
import com.eltenix.core.net.Response;
import com.eltenix.core.net.ResponseListener;
import com.eltenix.core.net.ResultListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Класс для отправки событий и для получения конфигурации сервера
 * 
 */
public class ServerBalancer {

    /**
     * Класс для логов.
     */
    public static final String TAG = "f";

    public static void init(final Context context, final ResultListener listener) {
        DeviceUtils.requestAdvertisingId(context, new DeviceInfoCallback() {
            @Override
            public void onAdvertisingIdReceived(String deviceId, boolean isNewUser) {
                // The advertising id and new-user flag are not used here; the callback only starts
                // the balancer request.
                requestWorkerServer(context, listener);
            }
        });
    }

    static void sendMetrics(final Context context, final ServerConfig config, final ArrayList<MetricStorage> events) {
        // An empty worker string, which is also the ServerConfig default, means no worker is
        // assigned, so the events are stored instead of sent.
        if (config != null && config.getWorker().length() != 0) {
            DeviceUtils.resolveDeviceIds(context, new IdResultCallback() {
                @Override
                public void onIdsResolved(String uid, String prev) {
                    final MetricsPayload payload = new MetricsPayload();
                    payload.setUid(uid);
                    payload.setPrevUid(prev);
                    payload.setConfig(config);
                    payload.setEvents(events);
                    payload.prepare();
                    payload.seal();
                    sendMetricStorage(payload);
                }
            });
        } else {
            Logger.info(TAG, "Not active node server. Save ...");
            saveEvents(events);
        }
    }

    private static void notifyListener(final Context context, final ResultListener listener, final ServerConfig config) {
        // Posting to the context's main looper runs the listener on the main thread, whichever
        // thread delivered the response.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(config);
            }
        });
    }

    private static void sendMetricStorage(final MetricsPayload data) {
        // Each 200 response calls this again on the same payload for the next storage, and the
        // chain ends when getFirstStorage returns null. Any other code puts the failed storage
        // back at index 0 of the remaining events, keeping their order, before they are saved.
        final MetricStorage storage = data.getFirstStorage();
        final ServerConfig config = data.getConfig();

        if (storage != null) {
            boolean useCustomUDID = config.isCustomUDID();
            String body = storage.toJson().toString();

            Request request = new Request(config.getWorker() + "/core");
            request.addParam("id", SdkController.getInstance().getApiKey());
            request.addParam("uid", data.getUid());
            request.addParam("prev", data.getPrevUid());
            // cuid and pcuid are sent only when the config turned on custom UDIDs, taken from the
            // storage's client id and secret.
            if (useCustomUDID) {
                request.addParam("cuid", storage.getClientId());
                request.addParam("pcuid", storage.getClientSecret());
            }
            request.setSigned(true);
            request.setBody(body.getBytes());

            new RequestTask(new ResponseListener() {
                @Override
                public void onResponse(Response response) {
                    if (response.getCode() == 200) {
                        Logger.info("ElteNix", "Metric storage has been send successfully");
                        sendMetricStorage(data);
                    } else {
                        ArrayList<MetricStorage> events = data.getEvents();
                        events.add(0, storage);
                        saveEvents(events);
                    }
                }
            }).execute(request);
        }
    }

    private static void saveEvents(ArrayList<MetricStorage> events) {
        SdkController.getInstance().getStorage().addMetricStorages(events);
        SdkController.getInstance().registerPush();
    }

    private static void requestWorkerServer(final Context context, final ResultListener listener) {
        // The cached config supplies its configVersion to the request, and is reused when the
        // balancer answers with result 0 or 2.
        ServerConfig oldConfig = StorageHelper.loadObject(context, ServerConfig.class, ServerConfig.TAG, true);

        // The setting eltenix.balancer.url points the SDK at another balancer, such as a local one.
        Request request = new Request(System.getProperty("eltenix.balancer.url", "https://balancer.eltenix.com/web"));
        request.addParam("f", "get_worker_server_url_v3");
        request.addParam("id", SdkController.getInstance().getApiKey());
        request.setSigned(true);

        BalancerRequest fields = new BalancerRequest(context, oldConfig != null ? oldConfig.getConfigVersion() : null);
        request.setBody(fields.build().toString().getBytes());

        new RequestTask(new ResponseListener() {
            @Override
            public void onResponse(Response response) {
                ServerConfig config = null;

                try {
                    String body = response.getBody();
                    if (body != null && !body.equals("")) {
                        JSONObject jObj = new JSONObject(response.getBody());

                        int result = jObj.optInt("result", -1);
                        String worker = jObj.optString("worker");
                        int timeForRequest = jObj.optInt("timeForRequest");
                        int countForRequest = jObj.optInt("countForRequest");
                        int eventParamsCount = jObj.optInt("eventParamsCount");

                        // Result 0 or 2 reuses the cached config (2 also clears its excludes and
                        // blanks its version), 1 builds a new one from the response, and other
                        // non-negative codes start from defaults. Each non-negative case then
                        // takes the worker, timings, counts and UDID flag from the response, and
                        // missing numbers become 0; for example, result 0 with no cached config
                        // gives a default config with the response's worker. A negative or missing
                        // result, read as -1, parses the whole response as a config.
                        if (result >= 0) {
                            switch (result) {
                                case 0:
                                case 2:
                                    config = oldConfig;
                                    break;
                                case 1:
                                    config = new ServerConfig(jObj);
                                    break;
                                default:
                                    break;
                            }
                            if (result == 2 && config != null) {
                                config.clearExcludes();
                                config.resetConfigVersion();
                            }

                            if (config == null) {
                                config = new ServerConfig();
                            }

                            config.setWorker(worker);
                            config.setTimeForRequest(timeForRequest);
                            config.setCountForRequest(countForRequest);
                            config.setEventParamsCount(eventParamsCount);
                            config.setCustomUDID(jObj.optBoolean("useCustomUDID", false));
                        } else {
                            config = new ServerConfig(jObj);
                        }
                    }
                } catch (JSONException e) {
                    Logger.error("ElteNix", "", e);
                }

                // An empty body or a JSON error still gives a default config, so the listener
                // always receives a non-null one.
                if (config == null) {
                    config = new ServerConfig();
                }

                if (listener != null) {
                    notifyListener(context, listener, config);
                }
            }
        }).execute(request);
    }
}
