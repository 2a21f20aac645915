/*
 * Sends one GET request per entry of BuildConfig.BRAND_DOMAIN at the same time, and reports the
 * first response that yields a non-empty list of taxi services. Each domain string is a format
 * pattern filled with BuildConfig.BRAND. The position is added as lat/lng query parameters and the
 * app language as Accept-Language. The OkHttp callbacks share two atomics: a flag that lets only
 * one response reach CustomCallback.onSuccess, and a counter of finished requests. Once every
 * request has failed or come back unusable without a success, the counter posts the listener's
 * onCacheRead to the main thread.
 */
package org.ta.easy.queries.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.BuildConfig;
import org.ta.easy.dialog.setting_data.CompanyService;
import org.ta.easy.dialog.setting_data.Taxi;
import org.ta.easy.instances.TaxiService;

/**
 * Класс параллельно запрашивает список служб такси у всех доменов бренда.
 * Ответ разбирается в {@link CompanyService}; побеждает первый непустой список,
 * а если ни один домен его не вернул, вызывается чтение из кэша.
 */

public class GetTAXIServiceList {
    LatLng position;
    /**
     * Timeout in seconds, applied alike to connect, read and write on the client built by each
     * getTaxiList call.
     */
    int sec;
    Context ctx;
    private TaxiServices.OnTaxiServiceTaskListener mListener;


    public GetTAXIServiceList(LatLng position, int sec, Context ctx, TaxiServices.OnTaxiServiceTaskListener mListener) {
        this.position = position;
        this.sec = sec;
        this.ctx = ctx;
        this.mListener = mListener;
    }

    /**
     * Returns at once; results arrive later through customCallback or the listener passed here,
     * not the one given to the constructor. With an empty domain array no request is made and
     * neither callback fires.
     */
    public void getTaxiList(final CustomCallback customCallback, TaxiServices.OnTaxiServiceTaskListener listener) {
        // Uses the modern TLS spec but enables every TLS version and cipher suite the platform
        // offers for it.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .build();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(sec, TimeUnit.SECONDS)
                .readTimeout(sec, TimeUnit.SECONDS)
                .writeTimeout(sec, TimeUnit.SECONDS)
                .connectionSpecs(Collections.singletonList(spec))
                .build();

        String[] domains = BuildConfig.BRAND_DOMAIN;
        AtomicBoolean onSuccessCalled = new AtomicBoolean(false);
        // Counts only requests that finished without delivering a list. Once the flag is set,
        // later responses return before counting, so the counter never reaches totalRequests and
        // the cache fallback stays off.
        AtomicInteger completedRequests = new AtomicInteger(0);
        final int totalRequests = domains.length;
        List<Call> calls = new ArrayList<>();

        for (String domain : domains) {
            // Each domain is a format pattern, so a placeholder in it is replaced by the brand.
            String urlString = String.format(domain, BuildConfig.BRAND);
            Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();

            // With no position the URL goes out without lat and lng parameters.
            if (position != null) {
                uriBuilder.appendQueryParameter("lat", String.valueOf(position.latitude))
                        .appendQueryParameter("lng", String.valueOf(position.longitude));
            }

            String url = uriBuilder.build().toString();

            // The default "_" means no language was chosen, and then the device locale's language
            // code is sent instead.
            String currentLang = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                    .getString("lang_app", "_");
            if (currentLang.equals("_")) {
                currentLang = Locale.getDefault().getLanguage();
            }

            Request request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Accept-Language", currentLang)
                    .build();

            Call call = okHttpClient.newCall(request);
            calls.add(call);


            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // Another domain already won, so this failure no longer counts toward the
                    // fallback.
                    if (onSuccessCalled.get()) return;

                    // Example with three domains: two fail and the third returns 200 with an empty
                    // taxi_list. Each bumps the counter, the third reaches 3, and onCacheRead is
                    // posted to the main looper.
                    if (completedRequests.incrementAndGet() == totalRequests && !onSuccessCalled.get()) {
                        new Handler(Looper.getMainLooper()).post(listener::onCacheRead);
                    }
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // Результат уже получен от другого домена
                    if (onSuccessCalled.get()) {
                        response.close();
                        return;
                    }

                    if (response.code() == 200) {
                        // The body is read fully into a string because it is parsed twice, first
                        // as a JSONObject for the check and then by Gson.
                        String responseStr = response.body().string();
                        response.close();

                        List<TaxiService> taxiServices = new ArrayList<>();
                        boolean isSuccess = false;

                        try {
                            JSONObject jsonObject = new JSONObject(responseStr);
                            // A response is usable only when taxi_list exists and is a non-empty
                            // array; a missing key, a non-array or malformed JSON leaves isSuccess
                            // false.
                            isSuccess = jsonObject.has("taxi_list")
                                    && jsonObject.getJSONArray("taxi_list").length() > 0;

                            // Только если isSuccess == true, парсим таксопарки
                            if (isSuccess) {
                                Gson gson = new Gson();
                                CompanyService companyService = gson.fromJson(responseStr, CompanyService.class);

                                for (Taxi taxi : companyService.getTaxiList()) {
                                    taxiServices.add(new TaxiService(taxi));
                                }
                            }
                        } catch (JSONException | JsonSyntaxException e) {
                            isSuccess = false;
                        }

                        // Атомарное срабатывание callback
                        if (isSuccess && !taxiServices.isEmpty()) {
                            // compareAndSet lets exactly one thread win even if two responses pass
                            // the check at once. onSuccess then runs on OkHttp's callback thread,
                            // not the main thread.
                            if (onSuccessCalled.compareAndSet(false, true)) {
                                customCallback.onSuccess(taxiServices);

                                // Отмена остальных запросов
                                for (Call c : calls) {
                                    if (c != call && !c.isExecuted()) {
                                        c.cancel();
                                    }
                                }
                            }
                        } else {
                            // Bodies that parse but are empty or invalid count the same as network
                            // failures toward the fallback.
                            if (completedRequests.incrementAndGet() == totalRequests && !onSuccessCalled.get()) {
                                new Handler(Looper.getMainLooper()).post(listener::onCacheRead);
                            }
                        }
                    } else {
                        // Any status other than 200, including other 2xx codes, is treated as a
                        // failed domain.
                        response.close();
                        if (completedRequests.incrementAndGet() == totalRequests && !onSuccessCalled.get()) {
                            new Handler(Looper.getMainLooper()).post(listener::onCacheRead);
                        }
                    }
                }
            });
        }
    }

    /**
     * onSuccess receives the winning domain's list, with one TaxiService built from each Taxi
     * entry.
     */
    public interface CustomCallback {
        void onSuccess(List<TaxiService> taxiServices);
        void onFailure(final String responseString);
    }
}
