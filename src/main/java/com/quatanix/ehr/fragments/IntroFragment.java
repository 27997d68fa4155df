/*
 * Shows an intro screen with a looping video asset behind login buttons. The video path runs: the
 * player is built and bound to the SurfaceView's holder, a data source is set from the packaged
 * asset, preparation runs asynchronously, and the prepared listener scales and starts playback.
 * The surface callbacks attach whichever player exists when the surface is created or resized, so
 * the display is wired no matter whether the surface or the player is ready first. Login buttons
 * hand loggedResult to the app's LoginManager, and a successful login leaves this screen.
 */
package com.quatanix.ehr.fragments;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.service.login.LoginManager;

import java.io.IOException;

public class IntroFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener {

    private MainActivity mainActivity;

    private MediaPlayer videoPlayer;

    private View rootView;

    private SurfaceView mediaSurface;

    private App app;

    /**
     * Left empty; with setLooping(true), MediaPlayer repeats playback and does not report
     * completion.
     */
    private MediaPlayer.OnCompletionListener onMediaCompleted = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {


        }
    };

    /**
     * Runs when prepareAsync finishes, scaling the video to fit the surface before starting it.
     */
    private MediaPlayer.OnPreparedListener onMediaPrepared = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mp.start();
        }
    };

    /**
     * On success, goBack receives shouldShowReg(), and when that is true the contact-info
     * registration screen opens. A failed login leaves the user on this screen.
     */
    private LoginManager.LoggedResult loggedResult = new LoginManager.LoggedResult() {
        @Override
        public void onLoginResult(boolean success) {

            if(success){
                mainActivity.goBack(app.getLoginManager().shouldShowReg());

                if(app.getLoginManager().shouldShowReg()){
                    mainActivity.openRegisterFragment(RegisterFragment.TYPE_CONTACT_INFO);
                }

            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        app = (App) getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_intro, container, false);

        initViews();

        return rootView;
    }

    private void initViews() {

        rootView.findViewById(R.id.ivLoginFB).setOnClickListener(this);
        rootView.findViewById(R.id.ivLoginTW).setOnClickListener(this);
        rootView.findViewById(R.id.ivLoginDR).setOnClickListener(this);
        rootView.findViewById(R.id.ivLoginMail).setOnClickListener(this);
        rootView.findViewById(R.id.ivLoginGoogle).setOnClickListener(this);
        rootView.findViewById(R.id.tvSkip).setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new MediaPlayer is made on each resume, releasing one left by a pause, and onStop
        // releases it, so every return to this screen starts the video again from a fresh player.
        initPlayerView();
        startVideo();
        mainActivity.hidePanel();
    }

    /**
     * The player is released on stop rather than on pause; a player kept across a pause is
     * released by initPlayerView on the next resume.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d("INTRO","onStop");

        destroyPlayer();

    }

    /**
     * The field is nulled after release so the surface callbacks and later calls see no player.
     */
    private void destroyPlayer(){
        if(videoPlayer != null){
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    /**
     * If the asset cannot be opened, the stack trace is printed and the method returns before the
     * listeners are set and before prepareAsync, so the new player stays idle and no video plays.
     */
    private void startVideo() {

        try
        {
            AssetManager assetManager = getActivity().getAssets();
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd("ehr_intro_1_1.mp4");

            videoPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),assetFileDescriptor.getStartOffset(),assetFileDescriptor.getLength());
            assetFileDescriptor.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        videoPlayer.setOnCompletionListener(onMediaCompleted);
        videoPlayer.setOnPreparedListener(onMediaPrepared);
        videoPlayer.setScreenOnWhilePlaying(true);
        videoPlayer.setLooping(true);
        videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepareAsync returns immediately; playback begins later, in onMediaPrepared.
        videoPlayer.prepareAsync();

    }

    private void initPlayerView()
    {
        mediaSurface = rootView.findViewById(R.id.videoSurface);
        /* Links surface holder callback for the media surface */
        mediaSurface.getHolder().addCallback(this);
        /* Size the surface from its current layout */
        mediaSurface.getHolder().setSizeFromLayout();
        // Any earlier player is released before the replacement is created.
        destroyPlayer();
        videoPlayer = new MediaPlayer();
        // A surface kept through a pause gets no new callback, so the new player takes it here.
        Surface surface = mediaSurface.getHolder().getSurface();
        if (surface != null && surface.isValid()) videoPlayer.setDisplay(mediaSurface.getHolder());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

    }

    /**
     * Attaches a player created before the surface existed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
            if (holder != null && videoPlayer != null)
            {
                videoPlayer.setDisplay(holder);
            }

    }

    /**
     * Re-binds the display after a size or format change, as long as a player exists.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (holder != null && videoPlayer != null) {
            videoPlayer.setDisplay(holder);
        }

    }

    @Override
    public void onClick(View v) {


        // Skip just returns to the previous screen. Mail goes back with true and opens the
        // registration screen in login mode. The other buttons start the matching LoginManager
        // flow with loggedResult; only the DR flow takes a third argument, false.
        switch (v.getId()){

            case R.id.tvSkip: mainActivity.goBack(); break;
            case R.id.ivLoginDR: app.getLoginManager().loginWithDR(getActivity(),loggedResult,false); break;
            case R.id.ivLoginFB: app.getLoginManager().loginWithFacebook(mainActivity,loggedResult); break;
            case R.id.ivLoginGoogle: app.getLoginManager().loginWithGoogle(mainActivity,loggedResult); break;
            case R.id.ivLoginMail: mainActivity.goBack(true); mainActivity.openRegisterFragment(RegisterFragment.TYPE_LOGIN); break;
            case R.id.ivLoginTW: app.getLoginManager().loginWithTW(mainActivity,loggedResult); break;

        }

    }
}
