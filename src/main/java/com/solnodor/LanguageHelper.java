package com.solnodor;

import java.util.Arrays;
import java.util.List;

/**
 * The languages the app is translated into. The same codes are stored as the app language and
 * sent to the server for trivia steps and kinds.
 */
public class LanguageHelper {

    public static List<String> getTranslations() {
        return Arrays.asList("de", "en", "pt-BR");
    }
}
