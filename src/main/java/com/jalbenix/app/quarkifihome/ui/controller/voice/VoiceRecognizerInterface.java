/*
 * Declares one callback, spokenText, which receives a list of strings.
 */
package com.jalbenix.app.quarkifihome.ui.controller.voice;

import java.util.List;

/*
  Voice Recognizer Interface
 */
public interface VoiceRecognizerInterface {
    void spokenText(List<String> voiceResults);
}
