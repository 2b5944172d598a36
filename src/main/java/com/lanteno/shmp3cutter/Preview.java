/*
 * Plays a chosen time range of one audio Uri through a single MediaPlayer and reports state and
 * position in seconds to one listener. play reuses or opens the player via ensure, prepares it
 * asynchronously the first time, seeks to the range start and starts a ticker that polls the
 * position every 100 ms on the main looper. At the range end the ticker either jumps back to the
 * start or pauses and reports "end". pause, stop and release cancel the ticker, and only release
 * drops the player.
 */
package com.lanteno.shmp3cutter;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * 네이티브 미리듣기 엔진 (MediaPlayer).
 * Uri를 setDataSource(ctx, uri)로 열어 지정 구간(from~to)을 재생하고,
 * 100ms 간격으로 재생 위치를 리스너에 알린다.
 */
final class Preview {

    /**
     * Receives "play", "pos", "pause", "stop", "end" and "error", each with a time in seconds, 0
     * for errors.
     */
    interface Listener { void onPreview(String state, double t); }

    private MediaPlayer mp;
    private String currentKey;
    private boolean prepared;
    private boolean preparing;
    private boolean playing;
    private boolean loop;
    private double fromSec;
    private double toSec;
    private Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    void setListener(Listener l) { this.listener = l; }

    private void ensure(Context ctx, Uri uri) throws Exception {
        String key = uri.toString();
        // Reuse is keyed by the Uri string, so the same Uri keeps its prepared state and skips
        // another prepareAsync; a player that reported an error has no key and is replaced.
        if (mp != null && key.equals(currentKey)) return; // 같은 파일이면 재사용
        release();
        mp = new MediaPlayer();
        mp.setDataSource(ctx, uri);
        mp.setOnErrorListener((m, what, extra) -> {
            playing = false;
            currentKey = null; // 오류 상태의 플레이어는 재사용하지 않는다
            emit("error", 0);
            return true;
        });
        currentKey = key;
        prepared = false;
        preparing = false;
    }

    void play(Context ctx, Uri uri, double from, double to, boolean loop) {
        this.fromSec = Math.max(0, from);
        // Forces the range to be at least 50 ms long; for example from=2.0 and to=1.0 give
        // toSec=2.05.
        this.toSec = Math.max(fromSec + 0.05, to);
        this.loop = loop;
        try {
            ensure(ctx, uri);
            if (prepared) {
                seek(fromSec);
                mp.start();
                playing = true;
                emit("play", fromSec);
                startTicker();
            } else {
                // Stops any pending tick until the prepared callback starts the ticker again;
                // playing marks the wish to play, which pause and stop clear before preparation
                // ends.
                handler.removeCallbacks(ticker);
                playing = true;
                mp.setOnPreparedListener(m -> {
                    prepared = true;
                    preparing = false;
                    if (!playing) return;
                    try {
                        seek(fromSec);
                        m.start();
                        playing = true;
                        emit("play", fromSec);
                        startTicker();
                    } catch (Exception e) {
                        emit("error", 0);
                    }
                });
                if (!preparing) { preparing = true; mp.prepareAsync(); }
            }
        } catch (Exception e) {
            emit("error", 0);
        }
    }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!playing || mp == null || !prepared) return;
            int posMs;
            boolean done;
            try { posMs = mp.getCurrentPosition(); done = !mp.isPlaying(); } catch (Exception e) { return; }
            double pos = posMs / 1000.0;
            // Ends 20 ms early because the position is only polled every 100 ms; with toSec=5.0
            // any reported position of 4.98 s or more triggers this. A range that ends past the
            // file ends when playback completes.
            if (done || pos >= toSec - 0.02) {
                if (loop) {
                    try {
                        seek(fromSec);
                        mp.start();
                        emit("play", fromSec);
                        handler.postDelayed(this, 100);
                    } catch (Exception ignored) {}
                } else {
                    playing = false;
                    try { mp.pause(); } catch (Exception ignored) {}
                    emit("end", toSec);
                }
                return;
            }
            emit("pos", pos);
            handler.postDelayed(this, 100);
        }
    };

    private void startTicker() {
        // Removing before posting keeps a single tick chain running even when play is called
        // repeatedly.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    void pause() {
        if (mp == null) return;
        playing = false;
        handler.removeCallbacks(ticker);
        try {
            if (prepared && mp.isPlaying()) mp.pause();
            // Before preparation there is no valid position, so the range start is reported
            // instead.
            emit("pause", prepared ? mp.getCurrentPosition() / 1000.0 : fromSec);
        } catch (Exception ignored) {}
    }

    void stop() {
        playing = false;
        handler.removeCallbacks(ticker);
        if (mp != null && prepared) {
            try {
                if (mp.isPlaying()) mp.pause();
                seek(fromSec);
            } catch (Exception ignored) {}
        }
        emit("stop", fromSec);
    }

    private void seek(double sec) {
        if (mp == null) return;
        // Rounds to whole milliseconds and clamps at 0; SEEK_CLOSEST is used from API 26, and the
        // int overload is used below that or when that call throws.
        long ms = Math.max(0, Math.round(sec * 1000));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mp.seekTo(ms, MediaPlayer.SEEK_CLOSEST);
            else mp.seekTo((int) ms);
        } catch (Exception e) {
            try { mp.seekTo((int) ms); } catch (Exception ignored) {}
        }
    }

    void release() {
        playing = false;
        prepared = false;
        handler.removeCallbacks(ticker);
        if (mp != null) {
            try { mp.reset(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
        currentKey = null;
    }

    private void emit(String state, double t) {
        if (listener != null) listener.onPreview(state, t);
    }
}
