/*
 * Shows a full-screen welcome layout and, 3 seconds after each start, tells the host activity
 * through OnWelcomeFinishListener.onFinish. onStart posts the delayed message and enters full
 * screen. onStop leaves full screen and removes any pending message, so a stop before the delay
 * cancels the jump and the next start waits the full 3 seconds again.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class FragmentWelcome extends AbstractFragment {
    public static final String TAG = "FragmentWelcome";

    private static final int MSG_JUMP = 0;
    private static final long DELAY_MILLIS = 3000;

    private Handler handler;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must implement OnWelcomeFinishListener, or this cast throws a
        // ClassCastException.
        handler = new WelcomeHandler((OnWelcomeFinishListener) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        handler.sendEmptyMessageDelayed(MSG_JUMP, DELAY_MILLIS);

        enterFullscreen();
    }

    private void enterFullscreen() {
        Window window = getActivity().getWindow();
        // FORCE_NOT_FULLSCREEN, left by an earlier onStop, is cleared so full screen takes hold.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    public void onStop() {
        super.onStop();

        exitFullscreen();

        handler.removeMessages(MSG_JUMP);
    }

    private void exitFullscreen() {
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FORCE_NOT_FULLSCREEN is added so the window leaves full screen even when other flags ask
        // for it; enterFullscreen clears it again.
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Static, so it holds only the listener and not the fragment. Only MSG_JUMP triggers an
     * action; other messages are ignored.
     */
    static class WelcomeHandler extends Handler {
        private OnWelcomeFinishListener listener;

        public WelcomeHandler(OnWelcomeFinishListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_JUMP:
                    listener.onFinish();
                    break;
            }
        }
    }

    public interface OnWelcomeFinishListener {
        void onFinish();
    }

}
