/*
 * Turns a spoken phrase into a Tamil on/off command held in a VoiceConstruct. The text is
 * lowercased and split on whitespace, and VoiceManager.processVernacular marks a scene or switch
 * and records lastIndex. The two tokens after lastIndex are then read: an on/off word sets value
 * "1" or "0", and a closing word sets language "tamil" and success. Any miss returns the construct
 * as it stands.
 */
package com.jalbenix.app.quarkifihome.ui.controller.voice.impl;

import com.jalbenix.app.quarkifihome.ui.controller.voice.LanguageConstructs;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * @file TamilVoice.java
 * @brief Implementation of LanguageConstructs interface to process voices in
 * Tamil language.
 */
public class TamilVoice implements LanguageConstructs {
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
            // Fewer than three tokens returns the default construct without consulting
            // VoiceManager.
            return voiceConstruct;
        }
        //Process the vernacular part
        VoiceManager.getInstance().processVernacular(voiceConstruct, voiceOutput);
        if (voiceConstruct.isScene() || voiceConstruct.isSwitch()) {
            // With 5 tokens and lastIndex 2, 5-1-2 = 2, so indexes 3 and 4 exist; lastIndex 3
            // gives 1 and returns, keeping both lookups below in range.
            if (voiceOutput.size() - 1 - voiceConstruct.getLastIndex() < 2) {
                return voiceConstruct;
            }
            //Cross check next token to be 'anaikka', 'annaikka', 'anaiykka', 'anaiyka', 'anaika', etc
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 1)) {
                case "mitu":
                case "mithu":
                case "meetoo":
                case "meethu":
                case "meetu":
                case "Mithu":
                case "mrutyu":
                case "on":
                    voiceConstruct.setValue("1");
                    break;
                case "anaikka":
                case "anika":
                case "aniqa":
                case "nayaka":
                case "annaikka":
                case "anaiykka":
                case "anaiyka":
                case "anaika":
                case "aaf":
                case "of":
                case "off":
                    voiceConstruct.setValue("0");
                    break;
                default:
                    //No operation
                    return voiceConstruct;
            }
            // Value is already set here, so an unmatched closing word leaves value filled but
            // success false and language unset.
            switch (voiceOutput.get(voiceConstruct.getLastIndex() + 2)) {
                case "kar":
                case "kara":
                case "kora":
                    voiceConstruct.setLanguage("tamil");
                    voiceConstruct.setSuccess(true);
                    break;
                default:
                    //No operation
                    return voiceConstruct;
            }
        }
        // Also reached when processVernacular marks neither scene nor switch.
        return voiceConstruct;
    }
}
