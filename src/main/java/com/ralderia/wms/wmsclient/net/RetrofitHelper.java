/*
 * Builds and holds two lazily created HTTP clients: a main one for the application server, using
 * trust managers from the JVM default trust store, and a print one for the print server. Each uses
 * OkHttp with a log level from Settings, a ten-minute read timeout and a converter that turns an
 * empty body into null before Jackson sees it. shutdown sends a session-destroy request with this
 * object as callback. On success the callback drops the main Retrofit so the next getInstance
 * rebuilds it, and failures are parsed and shown in an error alert.
 */
package com.ralderia.wms.wmsclient.net;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.AppState;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.request.PostSessionDestroyRequest;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RetrofitHelper implements NetworkCallback<Object> {
    private static RetrofitHelper instance;
    private static RetrofitHelper printInstance;
    private Retrofit retrofit;
    private Retrofit printRetrofit;
    private API appApi;
    private String cookie;
    private String sessionId;

    private final TrustManager[] trustManagers;

    private final SSLContext sslContext;
    private final SSLSocketFactory sslSocketFactory;

    /**
     * A null KeyStore makes the factory use the JDK default trust store. Any setup failure is
     * rethrown unchecked.
     */
    private RetrofitHelper() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            trustManagers = tmf.getTrustManagers();
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new java.security.SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            throw new RuntimeException(e);
        }
        sslSocketFactory = sslContext.getSocketFactory();
    }

    /**
     * Synchronized, so concurrent first calls build one helper. Retrofit is checked apart from the
     * instance because responseDone clears it, and the next call then rebuilds the client from the
     * current Settings while keeping the same helper and cookie fields.
     */
    public static synchronized RetrofitHelper getInstance() {
        if (instance == null) {
            instance = new RetrofitHelper();
        }
        if (instance.retrofit == null) {
            //HTTP Logging
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            HttpLoggingInterceptor.Level loglevel = HttpLoggingInterceptor.Level.NONE;
            String s = Settings.getInstance().getHttpLogLevel();
            if (s != null) {
                try {
                    // The setting is upper-cased and matched to an OkHttp level name, so "body"
                    // gives BODY; an unknown text such as "verbose" makes valueOf throw and falls
                    // back to NONE.
                    loglevel = HttpLoggingInterceptor.Level.valueOf(s.toUpperCase());
                } catch (Exception e) {
                    loglevel = HttpLoggingInterceptor.Level.NONE;
                }
            }
            logging.setLevel(loglevel);

            //HTTP Client Settings (HTTP Logging + Timeout)
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.readTimeout(10, TimeUnit.MINUTES);
            // Relies on the first trust manager being an X509TrustManager, which OkHttp needs
            // alongside the socket factory built from the same managers.
            httpClient.sslSocketFactory(instance.sslSocketFactory, (X509TrustManager) instance.trustManagers[0]);
            httpClient.addInterceptor(logging);
            //Retrofit Instance
            instance.retrofit = new Retrofit.Builder()
                    .baseUrl(Settings.getInstance().getServerUrl())
                    .addConverterFactory(new NullOnEmptyConverterFactory())
                    .addConverterFactory(JacksonConverterFactory.create())
                    .client(httpClient.build())
                    .build();
            instance.appApi = instance.retrofit.create(API.class);
        }
        return instance;
    }

    /**
     * A separate helper with its own SSL setup, of which only printRetrofit is filled, so its
     * appApi targets the print server URL. No socket factory is set here, so this client keeps
     * OkHttp's default TLS configuration.
     */
    public static synchronized RetrofitHelper getPrintInstance() {
        if (printInstance == null) {
            printInstance = new RetrofitHelper();
        }
        if (printInstance.printRetrofit == null) {
            //HTTP Logging
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            HttpLoggingInterceptor.Level loglevel = HttpLoggingInterceptor.Level.NONE;
            String s = Settings.getInstance().getHttpLogLevel();
            if (s != null) {
                try {
                    loglevel = HttpLoggingInterceptor.Level.valueOf(s.toUpperCase());
                } catch (Exception e) {
                    loglevel = HttpLoggingInterceptor.Level.NONE;
                }
            }
            logging.setLevel(loglevel);

            //HTTP Client Settings (HTTP Logging + Timeout)
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.readTimeout(10, TimeUnit.MINUTES);
            httpClient.addInterceptor(logging);
            //Retrofit Instance
            printInstance.printRetrofit = new Retrofit.Builder()
                    .baseUrl(Settings.getInstance().getPrintServerUrl())
                    .addConverterFactory(new NullOnEmptyConverterFactory())
                    .addConverterFactory(JacksonConverterFactory.create())
                    .client(httpClient.build())
                    .build();
            printInstance.appApi = printInstance.printRetrofit.create(API.class);
        }
        return printInstance;
    }

    public String getCookie() {
        return cookie;
    }

    /**
     * Stores the full cookie, then extracts a session id; 11 is the length of "JSESSIONID=". For
     * "JSESSIONID=abc; Path=/" the parameter becomes "abc; Path=/" and sessionId becomes "abc".
     * With no semicolon after the value, sessionId stays null. Without the marker, the text up to
     * the first semicolon is taken. A null cookie throws.
     */
    public void setCookie(String cookie) {
        this.cookie = cookie;
        sessionId = null;
        int p = cookie.toUpperCase().indexOf("JSESSIONID=");
        if (p >= 0) {
            cookie = cookie.substring(p + 11);
        }
        p = cookie.indexOf(";");
        if (p >= 0) {
            sessionId = cookie.substring(0, p);
        }
    }

    public API getApi() {
        return appApi;
    }

    /**
     * With no session id nothing is sent; otherwise this helper gets the outcome under the key
     * SESSIONS_DESTROY.
     */
    public void shutdown() {
        if (sessionId == null) {
            return;
        }
        PostSessionDestroyRequest req = new PostSessionDestroyRequest(
                sessionId,
                this,
                "SESSIONS_DESTROY");
        req.makeRequest();
    }

    public TrustManager[] getTrustManagers ()  {
        return trustManagers;
    }


    /**
     * Called when the session destroy succeeds: clears the id and nulls the Retrofit of the static
     * main instance, so the next getInstance builds a new client.
     */
    @Override
    public void responseDone(Object value, String reqKey) {
        sessionId = null;
        instance.retrofit = null;
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // Error text that is not a server JSON response falls back to the plain message
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                resp = null;
            }
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The data object is the single format argument; if the translated text has a
                    // conversion it cannot fill, format throws and the bare translation is used.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (error.getLocalizedMessage() != null)
                    ? error.getLocalizedMessage()
                    : error.getMessage();
        }
        // msg is assigned in both the try and its catch, so it is not effectively final; this copy
        // lets the lambda capture it.
        String finalMsg = msg;
        // The dialog is built on the JavaFX application thread, since this callback may arrive on
        // a network thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(
                    AppState.getInstance().getMainStage(),
                    Alert.AlertType.ERROR,
                    finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Wraps the next converter in the chain, found by skipping this factory, so an empty response
     * body yields null instead of reaching Jackson.
     */
    public static class NullOnEmptyConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            final Converter<ResponseBody, ?> nextconverter = retrofit.nextResponseBodyConverter(this, type, annotations);
            return body -> {
                // Only a known length of zero counts as empty; an unknown length of -1 still goes
                // to the next converter.
                if (body.contentLength() == 0) {
                    return null;
                }
                return nextconverter.convert(body);
            };
        }
    }


}
