package com.jalbenix.app.quarkifihome.ui.controller.voice;

/*
 * Language that can be understood
 */
public interface LanguageConstructs {
    /**
     * Lowercase language tags.
     */
    public static final String ENGLISH    = "english";
    public static final String HINDI      = "hindi";
    public static final String MARATHI    = "marathi";
    public static final String KANNADA   = "kannada";
    public static final String BENGALI    = "bengali";
    public static final String MALAYALAM = "malayalam";
    public static final String TELUGU     = "telugu";
    public static final String TAMIL      = "tamil";


    /*
      Process input text and return a voice construct that can be worked upon
     */
    VoiceConstruct process(String inputText);
}
