// Stand-in for the track's web service (https://api.racetrack.example/...) and for its timing
// system, which publishes each new time slip over MQTT. The real ones can't be reached from the
// build machines, so tests and the launcher start this one in their own JVM. It needs
// stubs/services.sh to have run (certificate, mosquitto on 8883) and the JVM to resolve
// api.racetrack.example through -Djdk.net.hosts.file=stubs/hosts and to trust stubs/tls/truststore.p12.
package com.dalribex.missionraceway.stubs;

import com.dalribex.missionraceway.Views.TimeSlipActivity;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackService {
    static final String BASE = "https://api.racetrack.example/";
    static final String TRACK = "mission", TRACK_MANAGER = "raceway-ops";
    static final String IV_URL = "06060606010101010505050502020202", IV_DAY = "00060904000609040006090400060904";

    /** When true every request answers HTTP 500. */
    public static volatile boolean failing;
    /** Answers as loaded from stubs/races.json; tests may change them. races: newest first, each
     *  {"timeslipdata": slip object, "weatherdata": weather object} (objects or JSON strings). */
    public static JSONObject config, sponsors, weather, message, noTimeInfo;
    public static JSONArray races;
    private static HttpsServer server;

    private TrackService() {}

    public static synchronized void start() {
        if (server != null) return;
        reload();
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("stubs/tls/server.p12")) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "TrackService"); t.setDaemon(true); return t; }));
            s.createContext("/", TrackService::handle);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("TrackService did not start", e);
        }
    }

    /** Puts every answer back as stubs/races.json has it. */
    public static synchronized void reload() {
        try {
            JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/races.json")), StandardCharsets.UTF_8));
            config = d.getJSONObject("config");
            sponsors = d.getJSONObject("sponsors");
            weather = d.getJSONObject("weather");
            message = d.getJSONObject("message");
            noTimeInfo = d.getJSONObject("noTimeInfo");
            races = d.getJSONArray("races");
        } catch (Exception e) {
            throw new IllegalStateException("stubs/races.json", e);
        }
    }

    /** As the timing system does: stores the race as the newest and publishes it to timeslips/mission. */
    public static void addRace(JSONObject race) {
        try {
            synchronized (TrackService.class) {
                JSONArray n = new JSONArray().put(race);
                for (int i = 0; i < races.length(); i++) n.put(races.get(i));
                races = n;
            }
            String payload = new JSONObject().put("json", encrypt(slips(new JSONArray().put(race), null), dayKey(), IV_DAY)).toString();
            Mqtt3BlockingClient c = MqttClient.builder().useMqttVersion3().identifier("timing-" + UUID.randomUUID())
                    .serverHost("api.racetrack.example").serverPort(8883).sslWithDefaultConfig().buildBlocking();
            c.connect();
            try {
                c.publishWith().topic("timeslips/" + TRACK).qos(MqttQos.AT_LEAST_ONCE)
                        .payload(payload.getBytes(StandardCharsets.UTF_8)).send();
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            throw new IllegalStateException("addRace", e);
        }
    }

    /** AES/CBC/PKCS5Padding with key.getBytes() and the IV the hex string denotes; uppercase hex out. */
    public static String encrypt(String plain, String key, String ivHex) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(TimeSlipActivity.hexStringToByteArray(ivHex)));
            return TimeSlipActivity.byteArrayToHexString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("encrypt", e);
        }
    }

    /** The app's getEncryptionKey(). Its time difference is app-now minus the "localtimezone" the
     *  track-manager answer gives; we give our own now, so on this machine it is 0 and we use 0. */
    public static String dayKey() {
        String s = String.format("%s%02d%s", TRACK, (System.currentTimeMillis() / 1000 / 86400) % 100, TRACK_MANAGER);
        return s.substring(0, Math.min(s.length(), 16));
    }

    /** Races as the service sends them: slip and weather as JSON strings, optionally only those of car. */
    private static String slips(JSONArray from, String car) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < from.length(); i++) {
            JSONObject r = from.getJSONObject(i);
            String slip = String.valueOf(r.get("timeslipdata"));
            JSONObject o = new JSONObject(slip);
            if (car == null || car.equalsIgnoreCase(o.optString("leftCar")) || car.equalsIgnoreCase(o.optString("rightCar")))
                out.put(new JSONObject().put("timeslipdata", slip).put("weatherdata", String.valueOf(r.get("weatherdata"))));
        }
        return out.toString();
    }

    private static String sealed(String plain, String key, String iv) throws Exception {
        return new JSONObject().put("json", encrypt(plain, key, iv)).toString();
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), car = "", type = "application/json";
            String q = ex.getRequestURI().getRawQuery();
            for (String p : q == null ? new String[0] : q.split("&"))
                if (p.startsWith("searchcar=")) car = URLDecoder.decode(p.substring(10), "UTF-8");
            byte[] body = null;
            if (failing) {
                ex.sendResponseHeaders(500, -1);
                return;
            } else if (path.matches("/images/[\\w-]+\\.png") && Files.exists(Paths.get("stubs" + path))) {
                body = Files.readAllBytes(Paths.get("stubs" + path));
                type = "image/png";
            } else if (path.matches("/\\w+/" + TRACK)) {
                String a = answer(path.substring(1, path.lastIndexOf('/')), car);
                if (a != null) body = a.getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static synchronized String answer(String fn, String car) throws Exception {
        switch (fn) {
            case "ctsGetAppConfig": return config.toString();
            case "ctsGetSponsorImages": return sponsors.toString();
            case "ctsGetTrackManager":
                return sealed(new JSONObject().put("trackname", TRACK).put("trackmanager", TRACK_MANAGER)
                        .put("localtimezone", (int) (System.currentTimeMillis() / 1000)).toString(),
                        (BASE + "ctsGetTrackManager/").substring(0, 32), IV_URL);
            case "ctsGetFunctionsUrl":
                return sealed(new JSONObject().put("getLastRacesUrl", BASE + "ctsGetLastRaces/")
                        .put("getCarLastRacesUrl", BASE + "ctsGetLastCarRaces/").put("getWeatherUrl", BASE + "ctsGetWeather/")
                        .put("getTrackMessagesUrl", BASE + "ctsGetTrackMessages/").put("getNoTimeSlipUrl", BASE + "ctsGetLastNoTimeRaces/")
                        .put("mqtthost", "api.racetrack.example").put("mqttport", "8883")
                        .put("activemqsecret", "pit-lane-secret").put("nameinfo", "missionapp").toString(),
                        (BASE + "ctsGetFunctionsUrl/").substring(0, 32), IV_URL);
            case "ctsGetNoTimeInfo": return sealed(noTimeInfo.toString(), dayKey(), IV_DAY);
            case "ctsGetWeather": return sealed(new JSONArray().put(weather).toString(), dayKey(), IV_DAY);
            case "ctsGetTrackMessages": return sealed(new JSONArray().put(message).toString(), dayKey(), IV_DAY);
            case "ctsGetLastRaces": return sealed(slips(races, null), dayKey(), IV_DAY);
            case "ctsGetLastCarRaces":
            case "ctsGetLastNoTimeRaces": return sealed(slips(races, car), dayKey(), IV_DAY);
            default: return null;
        }
    }
}
