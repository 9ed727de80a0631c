package com.jalbenix.app.quarkifihome.ui.controller.voice.impl;

import com.jalbenix.app.quarkifihome.ui.controller.voice.LanguageConstructs;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * @file KannadaVoice.java
 * @brief Implementation of LanguageConstructs interface to process voices in
 * Kannada language.
 */
public class KannadaVoice implements LanguageConstructs {
    /**
     * Same three-part pattern as the other vernacular parsers, but only the listed on/off words
     * are accepted and the verb must be one of the spellings below.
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
        // With neither flag set, the construct is returned as processVernacular left it.
        if (voiceConstruct.isScene() || voiceConstruct.isSwitch()) {
            // Needs the on/off word and the verb after the last index. With four tokens and last
            // index 1, 4 - 1 - 1 = 2 passes.
            if (voiceOutput.size() - 1 - voiceConstruct.getLastIndex() < 2) {
                return voiceConstruct;
            }
            //Cross check next token to be 'aan', 'on', 'off', 'of', 'aaf'
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 1)) {
                // String switch compares with equals, so a duplicate label will not compile and
                // each spelling appears once per switch.
                case "aan":
                case "on":
                    voiceConstruct.setValue("1");
                    break;
                case "off":
                case "of":
                case "aaf":
                    voiceConstruct.setValue("0");
                    break;
                default:
                    //No operation
                    return voiceConstruct;
            }
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 2)) {
                case "madi":
                case "modi":
                case "maaddy":
                case "maadi":
                case "maari":
                case "mari":
                case "money":
                    voiceConstruct.setLanguage("kannada");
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
