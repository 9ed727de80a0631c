package com.jalbenix.app.quarkifihome.ui.controller.voice.impl;

import com.jalbenix.app.quarkifihome.ui.controller.voice.LanguageConstructs;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * @file TeluguVoice.java
 * @brief Implementation of LanguageConstructs interface to process voices in
 * Telugu language.
 */
public class TeluguVoice implements LanguageConstructs {
    /**
     * Parses a scene or switch found by processVernacular, then an on/off word, then a verb such
     * as cheyi. Returns a new construct on each call, and voiceText must not be null.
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
        // Neither flag set means the construct is returned as processVernacular left it.
        if (voiceConstruct.isScene() || voiceConstruct.isSwitch()) {
            // Needs the on/off word and the verb after the last index. Four tokens with last index
            // 2 gives 4 - 1 - 2 = 1 and returns.
            if (voiceOutput.size() - 1 - voiceConstruct.getLastIndex() < 2) {
                return voiceConstruct;
            }
            //Cross check next token to be an on or off word, then the one after to be 'chai', 'chei', 'cheyee', 'cheyi'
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
            // Value is already set, so an unmatched verb returns without success.
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 2)) {
                case "chai":
                case "chei":
                case "cheyee":
                case "cheyi":
                    // Language and success are set together and only on this path.
                    voiceConstruct.setLanguage("telugu");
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
