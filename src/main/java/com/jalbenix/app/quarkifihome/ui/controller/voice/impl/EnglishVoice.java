package com.jalbenix.app.quarkifihome.ui.controller.voice.impl;

import com.jalbenix.app.quarkifihome.ui.controller.voice.LanguageConstructs;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * @file EnglishVoice.java
 * @brief Implementation of LanguageConstructs interface to process voices in
 * English language.
 */
public class EnglishVoice implements LanguageConstructs {
    /**
     * Expects a verb, then on/off, then whatever processEnglish reads. Language is set to english
     * as soon as the first token matches, before the other checks run.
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
            // Tokens come from the lowercased text split on whitespace, so every case label must
            // be lowercase to match.
            return voiceConstruct;
        }
        //check if first token is switch, suitch, swiitch, turn, activate
        switch (voiceOutput.get(0)) {
            case "switch":
            case "suitch":
            case "swiitch":
            case "turn":
            case "activate":
                //Legit voice command for EnglishVoice
                break;
            default:
                //No operation
                return voiceConstruct;
        }
        voiceConstruct.setLanguage("english");
        //check next token to be an on or off word
        switch (voiceOutput.get(1)) {
            case "onn":
            case "on":
            case "an":
            case "aan":
                voiceConstruct.setValue("1");
                break;
            case "off":
            case "of":
            case "aaf":
            case "auf":
                voiceConstruct.setValue("0");
                break;
            default:
                break;
        }
        // Runs on the same construct, after language and value are set.
        VoiceManager.getInstance().processEnglish(voiceConstruct, voiceOutput);
        return voiceConstruct;
    }
}
