import java.util.Hashtable;

/**
 * Texts of user interface in the chosen language
 */
public class Locale { 
    /**
     * Codes of supported languages
     */
    static final String[] SUPPORTED_LOCALES = { "en", "ru" };

    /**
     * Names of supported languages, in the same order as their codes
     */
    static final String[] SUPPORTED_LANGUAGES = { "English", "Русский" };

    /**
     * Locale of user interface, set by the last created locale
     */
    static Locale current;

    /**
     * English texts followed by their Russian translations
     */
    static final String[] RUSSIAN = { 
        "Quit", "Выход",
        "Back", "Назад",
        "Search", "Поиск",
        "Select", "Выбрать",
        "Map", "Карта",
        "Index", "Указатель",
        "Zoom In", "Крупнее",
        "Zoom Out", "Мельче",
        "Settings", "Настройки",
        "Help", "Помощь",
        "About", "О программе",
        "Select All", "Выбрать все",
        "Next", "Следующий",
        "Info", "Сведения",
        "Clean", "Очистить",
        "Save", "Сохранить",
        "Load", "Загрузить",
        "Connection Failed", "Ошибка соединения",
        "Error", "Ошибка",
        "Load Map", "Загрузка карты",
        "URL", "Адрес",
        "Connecting to", "Соединение с",
        "Fast Scroll", "Быстрая прокрутка",
        "Auto zoom", "Автомасштаб",
        "Blinking", "Мигание",
        "Locale", "Язык",
        "Level", "Уровень",
        "Position", "Позиция",
        "Version", "Версия",
        BrowserCanvas.HELP_TEXT, "Стрелки двигают карту. Указатель и Поиск находят места, Выбрать отмечает их.",
    };

    String    language;
    Hashtable resources = new Hashtable();

    /**
     * Create locale and make it current
     * @param language code of language
     */
    Locale(String language) { 
        this.language = language;
        if ("ru".equals(language)) { 
            for (int i = 0; i < RUSSIAN.length; i += 2) { 
                resources.put(RUSSIAN[i], RUSSIAN[i + 1]);
            }
        }
        current = this;
    }

    String getLanguage() { 
        return language;
    }

    /**
     * Get text in the language of this locale
     * @param text English text
     */
    String getResource(String text) { 
        String translation = (String)resources.get(text);
        return translation == null ? text : translation;
    }
}
