/*
 * Starts speech recognition from the dialog's extra button and writes the first recognized phrase
 * into the name field. The recognizer is created on the first click with this object as its
 * listener. onResults fills the field, then destroys the recognizer so the next click makes a new
 * one. The language is "de-DE" when the app language is "Deutsch", otherwise "en-US". Errors only
 * show their code as a message.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import com.cyratia.stracks.sTracksActivity;

import java.util.ArrayList;

import ui.DialogBuilder;

// Voice input for the waypoint name (the dialog's extra button): the first recognized phrase
// replaces the text.
public class SpeechInputListener implements DialogInterface.OnClickListener, RecognitionListener {
	final sTracksActivity act;
	final EditText name;
	SpeechRecognizer recognizer;

	public SpeechInputListener(sTracksActivity act, EditText name, DialogBuilder dialog, int code) {
		this.act = act;
		this.name = name;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		// Without a recognition service on the device, only a message is shown and no recognizer
		// is made.
		if (!SpeechRecognizer.isRecognitionAvailable(act)) {
			act.showMessage("Speech input not available", false);
			return;
		}
		// The recognizer is kept between clicks until onResults destroys it.
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createSpeechRecognizer(act);
			recognizer.setRecognitionListener(this);
		}
		Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, act.language.equals("Deutsch") ? "de-DE" : "en-US");
		recognizer.startListening(i);
	}

	@Override
	public void onResults(Bundle b) {
		ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (r != null && !r.isEmpty()) {
			name.setText(r.get(0));
			// This puts the cursor after the new text.
			name.setSelection(name.length());
		}
		// The recognizer is released and nulled after each result, so onClick creates a fresh one
		// next time.
		recognizer.destroy();
		recognizer = null;
	}

	@Override
	public void onError(int error) {
		act.showMessage("Speech input error " + error, false);
	}

	public void onReadyForSpeech(Bundle b) {}
	public void onBeginningOfSpeech() {}
	public void onRmsChanged(float rms) {}
	public void onBufferReceived(byte[] buffer) {}
	public void onEndOfSpeech() {}
	public void onPartialResults(Bundle b) {}
	public void onEvent(int type, Bundle b) {}
}
