package com.jalbenix.app.quarkifihome.ui.controller.voice.impl;

import com.jalbenix.app.quarkifihome.ui.controller.voice.LanguageConstructs;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * @file HindiVoice.java
 * @brief Implementation of LanguageConstructs interface to process voices in
 * Hindi language.
 */
public class HindiVoice implements LanguageConstructs {
    /**
     * Parses a scene or switch found by processVernacular, then an on/off word, then a verb such
     * as karo. Returns a new construct on each call, and voiceText must not be null.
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
        // processVernacular must run first, because it fills the scene and switch flags and the
        // last index read here.
        if (voiceConstruct.isScene() || voiceConstruct.isSwitch()) {
            // Stops before get(lastIndex + 2) can go out of range. With six tokens and last index
            // 4, 6 - 1 - 4 = 1, so it returns.
            if (voiceOutput.size() - 1 - voiceConstruct.getLastIndex() < 2) {
                return voiceConstruct;
            }
            //Cross check next token to be an on or off word, then the one after to be 'karo', 'kijiye', 'kar', 'koro'
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 1)) {
                case "chalu":
                case "chaalu":
                case "chaaloo":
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
            // Value is already "1" or "0"; an unknown verb leaves it set without success.
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 2)) {
                case "karo":
                case "kijiye":
                case "kar":
                case "koro":
                    voiceConstruct.setLanguage("hindi");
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
