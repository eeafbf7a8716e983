/*
 * Built only through of(), which reads the saved Flutter locale once and reduces it to en, tr or
 * ru. Every getter then hands its three translations to pick, so an instance keeps its language
 * for life, and callers must fetch a new one to follow a locale change.
 */
package chat.batiu.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Локализованные строки системного UI звонков (уведомления, кнопки).
 *
 * Язык берётся из ключа `flutter.app_locale` в FlutterSharedPreferences;
 * поддерживаются en и tr, всё остальное — ru.
 */
public final class CallStrings {

    public static final class Companion {
        private Companion() {}

        public CallStrings of(Context context) {
            String lang = "";
            // getString throws ClassCastException if the key holds a non-string value; any such
            // failure leaves lang empty, which later falls back to ru.
            try {
                SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("FlutterSharedPreferences",
                        Context.MODE_PRIVATE);
                String v = prefs.getString("flutter.app_locale", null);
                if (v != null) lang = v;
            } catch (Exception e) {
                // Остаётся язык по умолчанию.
            }
            // Locale.ROOT keeps lowercasing independent of the device locale. For example, "tr_TR"
            // becomes "tr_tr", splits on '-' or '_' into ["tr", "tr"] and yields "tr", while
            // "pt-BR" yields "pt" and then ru.
            lang = lang.toLowerCase(Locale.ROOT);
            String first = CollectionsKt.firstOrNull(
                StringsKt.split(lang, new char[]{'-', '_'}, false, 0));
            if (first == null) first = "";
            // From here on, lang holds exactly one of three values, which is what pick relies on;
            // an empty or unknown tag ends up as ru.
            if (!"en".equals(first) && !"tr".equals(first)) first = "ru";
            return new CallStrings(first);
        }
    }

    public static final Companion Companion = new Companion();

    /** Kotlin resolves CallStrings.Companion to the nested class, so it calls this. */
    public static CallStrings of(Context context) {
        return Companion.of(context);
    }

    /**
     * Fixed at construction; only of() supplies it, after normalisation.
     */
    private final String lang;

    private CallStrings(String lang) {
        this.lang = lang;
    }

    // --- Notification channels ---

    public String getChannelCalls() {
        return pick("Звонки", "Calls", "Aramalar");
    }

    public String getChannelCallsQuiet() {
        return pick("Звонки (без звука)", "Calls (silent)", "Aramalar (sessiz)");
    }

    public String getChannelCallsInApp() {
        return pick("Входящий звонок на экране",
            "Incoming call on screen", "Ekrandaki gelen arama");
    }

    public String getChannelOngoing() {
        return pick("Текущий звонок", "Ongoing call", "Devam eden arama");
    }

    // --- Notifications ---

    public String getIncomingCallApp() {
        return pick("Входящий звонок BatiuChat", "Incoming BatiuChat call",
            "Gelen BatiuChat araması");
    }

    public String getIncomingVideoCallApp() {
        return pick("Входящий видеозвонок BatiuChat",
            "Incoming BatiuChat video call",
            "Gelen BatiuChat görüntülü araması");
    }

    public String getOngoingCallApp() {
        return pick("Звонок BatiuChat", "BatiuChat call",
            "BatiuChat araması");
    }

    // --- Call buttons and states ---

    public String getDecline() { return pick("Отклонить", "Decline", "Reddet"); }
    public String getAccept() { return pick("Принять", "Accept", "Kabul et"); }
    public String getHangUp() { return pick("Завершить", "End call", "Bitir"); }
    public String getCalling() {
        return pick("Вызов…", "Calling…", "Aranıyor…");
    }
    public String getConnecting() {
        return pick("Соединение…", "Connecting…", "Bağlanıyor…");
    }
    public String getUnknownCaller() {
        return pick("Неизвестный", "Unknown", "Bilinmeyen");
    }

    // --- Speaker button labels ---

    public String getSpeaker() {
        return pick("Динамик", "Speaker", "Hoparlör");
    }

    public String getSpeakerOff() {
        return pick("Выкл. динамик", "Speaker off", "Hoparlörü kapat");
    }

    /**
     * Arguments are positional in the order ru, en, tr, so a getter that swaps them shows the
     * wrong language without any error; ru also covers any other value.
     */
    private String pick(String ru, String en, String tr) {
        if ("en".equals(lang)) return en;
        if ("tr".equals(lang)) return tr;
        return ru;
    }
}
