/*
 * Holds analytics names, grouped as category, action, label and parameter strings. It also has a
 * table that turns purchase result codes into readable messages, and helpers that pack name/value
 * pairs into maps for Statistics. logMelodyPlayCommon combines these: it builds a three-entry
 * parameter map and sends two events for one melody play. The values go to Statistics as written,
 * so editing a constant changes the name that is recorded.
 */
package com.melnerel.android.rbt.util;

import com.melnerel.statisticslib.Statistics;

import java.util.HashMap;

public class StatisticsEvents {

    /**
     * Grouped by category: each CATEGORY_ is followed by the actions, labels and parameter names
     * used with it. Several share the same text across groups, such as CATEGORY_SEARCH and
     * ACTION_SEARCH_ERROR, so only the constant name tells them apart.
     */
    public static final String CATEGORY_AUTH = "Авторизация";
    public static final String ACTION_AUTH_TYPE = "Тип авторизации";
    public static final String LABEL_AUTH_TYPE_MSISDN = "MSISDN";
    public static final String LABEL_AUTH_TYPE_IMSI = "IMSI";
    public static final String ACTION_AUTH_ERROR = "Auth";

    public static final String CATEGORY_ERRORS = "Ошибки";
    public static final String ACTION_API_CALL_ERROR = "Обращение к API";
    public static final String EVENT_PARAM_RESULT = "Результат";
    public static final String ACTION_LOCATION = "Место";

    public static final String CATEGORY_SEARCH = "Поиск";
    public static final String ACTION_SEARCH_ERROR = "Поиск";
    public static final String EVENT_PARAM_LOCATION_SEARCH = "Окно поиска";
    public static final String LABEL_SEARCH_ERROR_NOT_FOUND = "Ничего не найдено";

    public static final String CATEGORY_SEARCH_QUERY = "Поисковый запрос";
    public static final String ACTION_SEARCH_QUERY_TRIGGER = "Поисковый запрос";
    public static final String EVENT_PARAM_LOCATION_CATALOG = "Каталог";

    public static final String CATEGORY_MELODY_CATEGORIES = "Категория";
    public static final String ACTION_CATEGORY = "Категория";

    public static final String CATEGORY_SHARE = "Покупка за лайк";
    public static final String ACTION_SHARE_IN_VK = "Вконтакте";
    public static final String ACTION_SHARE_IN_FB = "Facebook";
    public static final String ACTION_SHARE_IN_TW = "Twitter";
    public static final String ACTION_SHARE_IN_OK = "Одноклассники";

    public static final String CATEGORY_PLAY = "Прослушивание";
    public static final String ACTION_LISTEN = "Прослушивание";
    public static final String ACTION_MELODY_TYPE = "Тип";
    public static final String LABEL_TYPE_FREE = "Бесплатная";
    public static final String LABEL_TYPE_PAID = "Платная";

    public static final String CATEGORY_SETUP_MELODY = "Установка мелодии";
    public static final String ACTION_SETUP_FOR_ALL = "На всех";
    public static final String ACTION_SETUP_FOR_CONTACT = "На номер";

    public static final String CATEGORY_PURCHASE = "Покупка";
    public static final String ACTION_PURCHASE = "Покупка";
    public static final String EVENT_PARAM_LOCATION_MELODY_SETTINGS = "Настройки мелодии";
    public static final String EVENT_PARAM_LOCATION_PURCHASE_DIALOG = "Карточка мелодии";
    public static final String EVENT_PARAM_LOCATION_USER_ACCOUNT_INFO = "Личный кабинет";
    public static final String EVENT_PARAM_LOCATION_PUSH_NOTIFICATION = "Push уведомление";
    public static final String LABEL_EMPTY = "-";
    /**
     * Also a key of purchaseCodeMessages, so the success code resolves through the same lookup as
     * the failure codes.
     */
    public static final String CODE_PURCHASE_SUCCESS = "000";

    public static final String CATEGORY_RATE_APP = "Оцените нас";
    public static final String ACTION_USER_REACTION = "Действие пользователя";
    public static final String LABEL_RATE_FROM_POPUP_DIALOG_DISMISS = "Отказ";
    public static final String LABEL_RATE_FROM_POPUP_DIALOG_AGREE = "Согласие";

    public static final String CATEGORY_PUSH = "Push";
    public static final String LABEL_PUSH_DIALOG_DISMISS = "Отказ";
    public static final String ACTION_PUSH_NOTIFICATION_OPENED = "Открытие уведомления";
    public static final String LABEL_PUSH_NOTIFICATION_OPENED_VIEW = "Открыть";
    public static final String LABEL_PUSH_NOTIFICATION_OPENED_PURHCASE = "Установить";
    public static final String ACTION_PUSH_USER_ACTION = "Действие после открытия уведомления";
    public static final String LABEL_PUSH_USER_ACTION_LISTEN = "Прослушивание";
    public static final String LABEL_PUSH_USER_ACTION_PURCHASE = "Покупка";

    public static final String EVENT_OPEN_WEB_PAGE = "Открытие сайта";
    public static final String ACTION_MELODY = "Мелодия";
    public static final String LABEL_LOCATION_MELODY_SETTINGS = "Настройки мелодии";
    public static final String LABEL_LOCATION_PURCHASE_DIALOG = "Карточка мелодии";
    public static final String LABEL_LOCATION_POPUP_DIALOG = "Алерт диалог";
    public static final String LABEL_LOCATION_USER_ACCOUNT_SCREEN = "Личный кабинет";

    /**
     * Filled once by the instance initializer of an anonymous HashMap subclass. Codes match only
     * as exact strings, so "0" or " 101" find nothing, and the "" entry is the fallback that
     * getPurchaseCodeVerbalized reads. Codes 104 and 105 share one message.
     */
    private static final HashMap<String, String> purchaseCodeMessages = new HashMap<String, String>() {
        {
            put(CODE_PURCHASE_SUCCESS, "Успешно");
            put("101", "Мелодии нет в аудиобазе оператора");
            put("102", "Мелодия уже есть в списке мелодий абонента");
            put("103", "Абонент не подписан на услугу");
            put("104", "Достигнут предел макс. количества мелодий абонента");
            put("105", "Достигнут предел макс. количества мелодий абонента");
            put("106", "Мелодия не доступна для заказа");
            put("107", "Абонент не активен");
            put("108", "Абонент заблокирован");
            put("111", "Превышено число лицензий");
            put("190", "Недостаточно средств на счёте");
            put("199", "Ошибка биллинговой системы");
            put("100", "Внутренняя ошибка процедуры");
            put("", "Неизвестный код");
        }
    };

    /**
     * Returns a new mutable map on each call; with 2, 4 or 6 arguments, Java picks these fixed
     * overloads before the varargs one.
     */
    public static HashMap<String, String> param(String name1, String value1) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(name1, value1);

        return hashMap;
    }

    /**
     * If name2 equals name1, value2 replaces value1 and the map holds one entry.
     */
    public static HashMap<String, String> param(String name1, String value1, String name2, String value2) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(name1, value1);
        hashMap.put(name2, value2);

        return hashMap;
    }

    public static HashMap<String, String> param(String name1, String value1, String name2, String value2, String name3, String value3) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(name1, value1);
        hashMap.put(name2, value2);
        hashMap.put(name3, value3);

        return hashMap;
    }

    /**
     * Reached for other argument counts, such as 8 or any odd count; arguments are read in pairs,
     * name first and then value.
     */
    public static HashMap<String, String> param(String... valuesWithNames) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (valuesWithNames.length % 2 != 0) {
            // Only logs; the loop below still runs over every name.
            Log.e("StatisticsEvents", "param(...) method: Number of parameters is not even, last parameter will be omitted");
        }

        for (int i = 0; i < valuesWithNames.length; i += 2) {
            // With an odd count the last name is still stored, with a placeholder value:
            // ("a","1","b") gives a=1 and b mapped to the placeholder text. A repeated name
            // overwrites its earlier value.
            hashMap.put(valuesWithNames[i], (i + 1) < valuesWithNames.length ? valuesWithNames[i + 1] : "[Wrong statistics parameters]");
        }

        return hashMap;
    }

    /**
     * Unknown codes and null fall back to the "" entry, because HashMap.get(null) returns null
     * when no null key was put. "190" gets its own entry, and "999" gets the unknown-code message.
     */
    public static String getPurchaseCodeVerbalized(String code) {
        String verbCode = purchaseCodeMessages.get(code);
        if (verbCode == null) {
            verbCode = purchaseCodeMessages.get("");
        }

        return verbCode;
    }


    /**
     * The first event, under CATEGORY_PLAY, carries the melody id, category id and action under
     * the ACTION_MELODY, ACTION_CATEGORY and ACTION_LOCATION keys. The second passes the category
     * id as the label of a CATEGORY_MELODY_CATEGORIES listen event, so each call records two
     * events.
     */
    public static void logMelodyPlayCommon(String melodyId, String catId, String action) {
        Statistics.getInstance().log(StatisticsEvents.CATEGORY_PLAY,
                StatisticsEvents.param(StatisticsEvents.ACTION_MELODY, melodyId,
                        StatisticsEvents.ACTION_CATEGORY, catId,
                        StatisticsEvents.ACTION_LOCATION, action));
        Statistics.getInstance().log(StatisticsEvents.CATEGORY_MELODY_CATEGORIES, StatisticsEvents.ACTION_LISTEN, catId);

    }
}
