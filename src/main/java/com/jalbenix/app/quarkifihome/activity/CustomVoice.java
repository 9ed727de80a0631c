package com.jalbenix.app.quarkifihome.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceRecognizerInterface;
import com.jalbenix.app.quarkifihome.util.PermissionUtil;

import java.util.ArrayList;

/**
 * Voice command dialog. It listens through the platform SpeechRecognizer as soon as it is shown,
 * hands every text heard to the caller's VoiceRecognizerInterface and closes. Without the
 * microphone permission it asks for it (request code JalbenixHome.VOICE_RECOGNITION_REQUEST_CODE)
 * and says so instead of listening.
 */
public class CustomVoice extends DialogFragment {

    private Activity activity;
    private VoiceRecognizerInterface recognizerInterface;
    private SpeechRecognizer speechRecognizer;
    private TextView promptView;

    public CustomVoice() {
    }

    public CustomVoice(Activity activity, VoiceRecognizerInterface recognizerInterface) {
        this.activity = activity;
        this.recognizerInterface = recognizerInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_custom_voice, container, false);
        promptView = (TextView) rootView.findViewById(R.id.voicePrompt);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (recognizerInterface == null && getActivity() instanceof VoiceRecognizerInterface) {
            // Recreated by the system: every caller is its own host activity, so the results go
            // to the activity that now holds this dialog.
            activity = getActivity();
            recognizerInterface = (VoiceRecognizerInterface) activity;
        }
        if (recognizerInterface == null) {
            // No caller to hand results to.
            dismissAllowingStateLoss();
            return;
        }
        if (speechRecognizer != null) {
            return;
        }
        if (!PermissionUtil.hasSelfPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            promptView.setText(R.string.voice_permission);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                    JalbenixHome.VOICE_RECOGNITION_REQUEST_CODE);
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            promptView.setText(R.string.voice_unavailable);
            return;
        }
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        speechRecognizer.setRecognitionListener(new VoiceListener());
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        speechRecognizer.startListening(intent);
        promptView.setText(R.string.voice_prompt);
    }

    @Override
    public void onDestroyView() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.onDestroyView();
    }

    private class VoiceListener implements RecognitionListener {

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
            promptView.setText(R.string.voice_listening);
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        /**
         * The dialog stays open with the message, and closes when touched outside.
         */
        @Override
        public void onError(int error) {
            Log.e("CustomVoice", "recognition error " + error);
            promptView.setText(R.string.voice_not_heard);
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (texts != null && texts.size() != 0) {
                recognizerInterface.spokenText(texts);
            }
            dismissAllowingStateLoss();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
