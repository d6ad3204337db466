package com.sollario.feedapp.language;

/**
 * The app's translated labels. A label left null or empty keeps the text the layout or code gives.
 */
public class Language {
    /**
     * One shared instance, so a label set on it once is seen by every screen.
     */
    private static final Language INSTANCE = new Language();

    public String page, of, textSizeTitle, textSizeDesc, save, next, previous;
    public String downloadEditionTitle, downloadEditionDesc, yesPlease, noThanks, rememberDecision;

    public static Language getInstance() {
        return INSTANCE;
    }
}
