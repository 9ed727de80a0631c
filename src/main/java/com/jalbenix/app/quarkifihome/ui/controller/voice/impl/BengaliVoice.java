package com.jalbenix.app.quarkifihome.ui.controller.voice.impl;

import com.jalbenix.app.quarkifihome.ui.controller.voice.LanguageConstructs;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * @file BengaliVoice.java
 * @brief Implementation of LanguageConstructs interface to process voices in
 * Bengali language.
 */
public class BengaliVoice implements LanguageConstructs {
    /**
     * Parses a scene or switch found by processVernacular, then an on/off word, then a verb. Every
     * call returns a new construct. Success is set only when all three match, and voiceText must
     * not be null.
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
            // Empty or whitespace-only text gives zero tokens and ends here with the default
            // construct.
            return voiceConstruct;
        }
        //Process the vernacular part
        VoiceManager.getInstance().processVernacular(voiceConstruct, voiceOutput);
        if (voiceConstruct.isScene() || voiceConstruct.isSwitch()) {
            // Two tokens must follow the last index. With five tokens and last index 2, 5 - 1 - 2
            // = 2, so indexes 3 and 4 are read.
            if (voiceOutput.size() - 1 - voiceConstruct.getLastIndex() < 2) {
                return voiceConstruct;
            }
            //Cross check next token to be an on or off word, then the one after to be 'koro', 'karo', 'kore', 'korun', 'koregaon', 'kar', etc
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 1)) {
                case "chaaloo":
                case "chaalu":
                case "chalu":
                case "on":
                case "aan":
                    voiceConstruct.setValue("1");
                    break;
                case "bondo":
                case "band":
                case "bond":
                case "off":
                case "of":
                case "aaf":
                case "bandho":
                case "bandha":
                case "bondho":
                    voiceConstruct.setValue("0");
                    break;
                default:
                    //No operation
                    return voiceConstruct;
            }
            // Value is already set here, so an unrecognised verb returns it without success or
            // language.
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 2)) {
                case "kor":
                case "kare":
                case "kore":
                case "karo":
                case "karun":
                case "korun":
                case "koregaon":
                case "kar":
                case "koro":
                case "koredao":
                    voiceConstruct.setLanguage("bengali");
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
