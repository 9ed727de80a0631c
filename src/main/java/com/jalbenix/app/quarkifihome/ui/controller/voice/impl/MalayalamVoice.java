package com.jalbenix.app.quarkifihome.ui.controller.voice.impl;

import com.jalbenix.app.quarkifihome.ui.controller.voice.LanguageConstructs;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * @file MalayalamVoice.java
 * @brief Implementation of LanguageConstructs interface to process voices in
 * Malayalam language.
 */
public class MalayalamVoice implements LanguageConstructs {
    /**
     * Parses a scene or switch found by processVernacular, then an on/off word, then one of the
     * listed verb spellings. Returns a new construct on each call, and voiceText must not be null.
     */
    @Override
    public VoiceConstruct process(String voiceText) {
        //Initialize tokenizer with voice output
        StringTokenizer voiceTokenizer = new StringTokenizer(voiceText.toLowerCase());
        List<String> voiceOutput = new ArrayList<>();
        while (voiceTokenizer.hasMoreTokens()) {
            voiceOutput.add(voiceTokenizer.nextToken());
        }
        //Default VoiceConstruct
        VoiceConstruct voiceConstruct = new VoiceConstruct();

        //If voice size is less than 3 then return default
        if (voiceOutput.size() < 3) {
            return voiceConstruct;
        }
        //Process the vernacular part
        VoiceManager.getInstance().processVernacular(voiceConstruct, voiceOutput);
        // Both flags come from processVernacular on this same construct, so that call must stay
        // above this check.
        if (voiceConstruct.isScene() || voiceConstruct.isSwitch()) {
            // Two tokens must follow the last index. Seven tokens with last index 5 gives 7 - 1 -
            // 5 = 1 and returns here.
            if (voiceOutput.size() - 1 - voiceConstruct.getLastIndex() < 2) {
                return voiceConstruct;
            }
            //Cross check next token to be an on or off word, then the one after to be 'cheukka', 'cheyukka', 'ceyukka', 'chiluka', 'ceukka', 'choker', 'cuca', 'checker', 'cooker', 'cheuka'
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 1)) {
                // Labels must be lowercase because the text is lowercased before splitting.
                case "chaalu":
                case "chaaloo":
                case "chalu":
                case "aan":
                case "on":
                    voiceConstruct.setValue("1");
                    break;
                case "band":
                case "bondo":
                case "bond":
                case "off":
                case "of":
                case "aaf":
                    voiceConstruct.setValue("0");
                    break;
                default:
                    //No operation
                    return voiceConstruct;
            }
            // Value is already set, so an unmatched verb returns it without success or language.
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 2)) {
                case "cheukka":
                case "cheyukka":
                case "ceyukka":
                case "chiluka":
                case "ceukka":
                case "choker":
                case "cuca":
                case "checker":
                case "cooker":
                case "cheuka":
                    voiceConstruct.setLanguage("malayalam");
                    voiceConstruct.setSuccess(true);
                    break;
                default:
                    //No operation
                    return voiceConstruct;
            }
        }
        return voiceConstruct;
    }
}
