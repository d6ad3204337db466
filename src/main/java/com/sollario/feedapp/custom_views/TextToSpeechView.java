package com.sollario.feedapp.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sollario.feedapp.R;

/** Text-to-speech panel of the article screens: play/pause, position, bookmark and close. */
public class TextToSpeechView extends FrameLayout {

    /** What the panel's controls ask for. */
    public interface ITextToSpeechCallback {
        void onSeekBarChanged(int value);

        void togglePlayback(boolean play);

        void onBookmarkClicked();

        void onClose();
    }

    private ITextToSpeechCallback callback;
    private boolean playing;
    private final ImageView playButton, bookmarkButton;

    public TextToSpeechView(Context context) {
        this(context, null);
    }

    public TextToSpeechView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_text_to_speech, this, true);
        playButton = findViewById(R.id.tts_play);
        bookmarkButton = findViewById(R.id.tts_bookmark);
        playButton.setOnClickListener(view -> {
            playing = !playing;
            playButton.setImageResource(playing ? R.drawable.tts_pause : R.drawable.tts_play);
            if (callback != null) callback.togglePlayback(playing);
        });
        bookmarkButton.setOnClickListener(view -> {
            if (callback != null) callback.onBookmarkClicked();
        });
        findViewById(R.id.tts_close).setOnClickListener(view -> {
            if (callback != null) callback.onClose();
        });
        ((SeekBar) findViewById(R.id.tts_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && callback != null) callback.onSeekBarChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setTextToSpeechCallback(ITextToSpeechCallback callback) {
        this.callback = callback;
    }

    public void setBookMarked(boolean bookMarked) {
        bookmarkButton.setImageResource(bookMarked ? R.drawable.bookmarkactive : R.drawable.bookmarkinactive);
    }
}
