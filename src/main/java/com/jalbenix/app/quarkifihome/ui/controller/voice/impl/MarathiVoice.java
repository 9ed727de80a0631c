package com.jalbenix.app.quarkifihome.ui.controller.voice.impl;

import com.jalbenix.app.quarkifihome.ui.controller.voice.LanguageConstructs;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * @file MarathiVoice.java
 * @brief Implementation of LanguageConstructs interface to process voices in
 * Marathi language.
 */
public class MarathiVoice implements LanguageConstructs {
    /**
     * Parses a scene or switch found by processVernacular, then an on/off word, then kar, kara or
     * kora. Returns a new construct on each call, and voiceText must not be null.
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
        // processVernacular sets these flags and the last index, so it must run before this check.
        if (voiceConstruct.isScene() || voiceConstruct.isSwitch()) {
            // Guards both reads below. Five tokens with last index 2 gives 5 - 1 - 2 = 2, so
            // indexes 3 and 4 are read.
            if (voiceOutput.size() - 1 - voiceConstruct.getLastIndex() < 2) {
                return voiceConstruct;
            }
            //Cross check next token to be 'chaalu', 'bond', 'off', 'of', 'aaf', etc
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 1)) {
                case "chaaloo":
                case "chalu":
                case "chaalu":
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
            // Value is already set; an unmatched verb returns without success.
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 2)) {
                case "kar":
                case "kara":
                case "kora":
                    voiceConstruct.setLanguage("marathi");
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
