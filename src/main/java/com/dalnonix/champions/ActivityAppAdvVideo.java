/*
 * Plays a promo video, then opens the home screen or the sign-in screen, depending on the
 * USER_VALIDATED extra. onCreate reads the ANDROID_ADVURL setting. A value containing "http" is
 * streamed in the VideoView; any other value is passed to the YouTube player as the video to load.
 * A handler set from the ADVTIME setting leaves the screen on its own, and the skip text leaves at
 * once. So do video completion and YouTube's onVideoEnded, all through openNextScreen. The
 * download path fetches listed files into the app's PROMO_VID folder on an AsyncTask and plays the
 * first one from disk afterwards.
 */
package com.dalnonix.champions;

import android.app.ActivityOptions;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import app.core.AppConfig;
import app.core.ActivityDialogs;

public class ActivityAppAdvVideo extends YouTubeBaseActivity{

    /**
     * Shows streamed or downloaded video; it is hidden when the YouTube player is used.
     */
    VideoView videoView;
    TextView skipText;
    Handler handler;

    /**
     * Settings database; every CC_SETUP read below goes through it.
     */
    AppConfig database;

    /**
     * Chooses between streaming and the download path for http URLs; nothing in this class sets it
     * to true.
     */
    boolean cached = false;
    /**
     * Names of the files expected in folderName; fileIndex picks the one to play.
     */
    String[] fileNames= { "laundry.avi" };
    int fileIndex = 0;
    String folderName = "PROMO_VID";
    /**
     * Default source, replaced by the ANDROID_ADVURL setting when that row exists.
     */
    String videoUrl = "http://203.0.113.10/app/promo/laundry.avi";
    boolean isLocal = true;

    Boolean userValidated = false;

    YouTubePlayerView youtubePlayerView;
    YouTubePlayer.OnInitializedListener playerInitListener;
    private PlaybackListener playerListener;

    private void setClickListeners(){
        skipText.setOnClickListener(view -> onSkipClick(view) );
    }
    private void onSkipClick(View view){
        openNextScreen();
    }

    private void onVideoCompleted(MediaPlayer mp) {
        openNextScreen();
    }
    private static void onVideoPrepared(MediaPlayer player) {
    }

    /**
     * Shared exit for skip, completion, the ADVTIME timer and YouTube end; it removes pending
     * timer callbacks first so a later timer tick cannot start the next screen a second time.
     */
    private void openNextScreen()
    {
        try {
            handler.removeCallbacksAndMessages(null);
            Intent toPage = userValidated?new Intent(this, ActivityAppHome.class):new Intent(this, ActivityAppSignIn.class);
            Bundle optns = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.slide_to_left).toBundle();
            startActivity(toPage,optns);
            finish();
        } catch (Exception err) {
            ActivityDialogs.showErrorDialog(this,"",err.getMessage());
        }
    }
    private void playRemoteVideo(String url)
    {
        try {
            if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1) {
                // From API 27 up, the last three characters of the URL are swapped for "mov", e.g.
                // "…/laundry.avi" becomes "…/laundry.mov"; the URL is assumed to end in a
                // three-letter extension.
                url = url.substring(0, url.length() - 3) + "mov";
            }
            videoView.setVideoURI(Uri.parse(url));
            videoView.requestFocus();
            videoView.start();
        }
        catch (Exception err)
        {
            Toast.makeText(this.getBaseContext(),err.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    private void playLocalVideo(String file)
    {
        try {
            // Files live under getExternalFilesDir()/PROMO_VID, the same folder
            // downloadMissingVideos cleans and downloadFiles writes to.
            File vf = new File(getExternalFilesDir(null), folderName);
            String fileName = vf.getPath() + "/" + file;
            videoView.setVideoPath(fileName);
            videoView.requestFocus();
            videoView.start();
        }
        catch (Exception err)
        {
            Toast.makeText(this.getBaseContext(),err.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    private void initYoutubePlayer()
    {
        try {

            youtubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_player);
            youtubePlayerView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            // onInitializationSuccess reads playerListener when it runs, not when this anonymous
            // listener is built, so the assignment after initialize still reaches it.
            playerInitListener = new YouTubePlayer.OnInitializedListener(){
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                                    boolean wasRestored) {
                    player.setPlayerStateChangeListener(playerListener);
                    player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                    player.loadVideo(videoUrl);
                    player.play();
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                        YouTubeInitializationResult errorReason) {
                }
            };
            String API_key = "";
            // AND_YOUTUBE_KEY supplies the API key; without that row the key stays empty.
            Cursor reader = database.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='AND_YOUTUBE_KEY'",null);
            if(reader.getCount()>0)
            {
                reader.moveToFirst();
                API_key = reader.getString(0);
            }
            reader.close();
            youtubePlayerView.initialize(API_key, playerInitListener);

            playerListener = new PlaybackListener();

        }
        catch(Exception err)
        {
            Toast.makeText(this.getBaseContext(),err.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Syncs the folder with fileNames and then plays. Files not in the list are deleted, and
     * wanted names that are absent are joined with "~" and downloaded. Example: the folder holds
     * only "old.mp4". That file is deleted, localFiles stays "" (splitting it gives [""]), and
     * serverFiles becomes "laundry.avi", so LoadVideoTask fetches it. If nothing is missing, it
     * plays fileNames[fileIndex] directly.
     */
    private void downloadMissingVideos()
    {
        String serverFiles="", localFiles="";
        File vf = new File(getExternalFilesDir(null),folderName);
        if(!vf.exists())
        {
            vf.mkdirs();
        }
        File[] downloadedVideos = vf.listFiles();
        List<String> fileNamesList = Arrays.asList(fileNames);

        for(File file: downloadedVideos)
        {
            if(fileNamesList.contains(file.getName())) {
                if(localFiles.length()<1){
                    localFiles = file.getName();
                }else{ localFiles += "~" + file.getName(); }
            }else{
                file.delete();
            }
        }

        List<String> localFilesList = Arrays.asList(localFiles.split("~"));
        for(String fName : fileNames){
            if(!localFilesList.contains(fName)){
                if(serverFiles.length()<1){
                    serverFiles = fName;
                }else { serverFiles +="~"+fName; }
            }
        }
        if(serverFiles.length()>0)
        {
            new LoadVideoTask().execute(serverFiles);
        }else{
            if(fileNames.length>0) {
                playLocalVideo(fileNames[fileIndex]);
            }
        }
    }
    private void setVideoListeners(){
        videoView.setOnCompletionListener(mediaPlayer -> onVideoCompleted(mediaPlayer));
        videoView.setOnPreparedListener(mediaPlayer -> onVideoPrepared(mediaPlayer));
    }

    /**
     * Runs on the AsyncTask's worker thread. Each name is fetched from PROMO_URL + "/" + name and
     * copied to the folder in 5 KB chunks. It returns "DONE", or the exception message on the
     * first failure. "DONE" is also returned when no PROMO_URL row exists and nothing is fetched.
     */
    private String downloadFiles(String filesToDownload)
    {
        String mainURL="";
        String[] fileNames = filesToDownload.split("~");
        try {
            Cursor reader = database.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='PROMO_URL'", null);
            if(reader.getCount()>0){
                reader.moveToFirst();
                mainURL=reader.getString(0);
            }
            reader.close();
            if(mainURL.length()>0&&fileNames.length>0) {
                File vf = new File(getExternalFilesDir(null), folderName);
                for(String fName : fileNames) {
                    URL sURL = new URL(mainURL + "/" + fName);
                    URLConnection urlConnection = sURL.openConnection();
                    InputStream is = urlConnection.getInputStream();
                    InputStream inputStream = new BufferedInputStream(is, 1024 * 5);

                    FileOutputStream fileOutput = new FileOutputStream(vf.getPath() + "/" + fName);

                    byte[] buffer = new byte[5 * 1024];
                    int bufferLength = 0;
                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    fileOutput.flush();
                    fileOutput.close();
                }
            }
            return "DONE";
        } catch (Exception err) {
            Log.d("ImageManager", "Error: " + err.getMessage());
            return err.getMessage();
        }
    }
    /**
     * Moves the blocking download off the main thread; onPostExecute runs back on the main thread,
     * where touching the VideoView is allowed.
     */
    private class LoadVideoTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... param) {
            try
            {
                return downloadFiles(param[0]);
            }catch(Exception err){
                Toast.makeText(getBaseContext(),err.getMessage(), Toast.LENGTH_LONG).show();
                err.printStackTrace();
            }
            return "Executed";
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                // Playback starts only on "DONE"; an error message returned by downloadFiles is
                // ignored here.
                if(result.equals("DONE")) {
                    if(fileNames.length>0) {
                        playLocalVideo(fileNames[fileIndex]);
                    }else
                    {
                        throw new Exception(result);
                    }
                }
            }catch(Exception err)
            {
                Toast.makeText(getBaseContext(),err.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected void onProgressUpdate(Void... values) { }
    }

    /**
     * ADVTIME is in seconds and defaults to 180; the long literal makes the multiply 64-bit, so
     * 180 becomes 180000 ms.
     */
    private void startSkipTimer() {
        try{
            int time = 180;
            Cursor reader = database.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='ADVTIME'", null);
            if(reader.getCount()>0) {
                reader.moveToFirst();
                time = reader.getInt(0);
            }
            reader.close();
            // This is the handler openNextScreen clears, so the timer must be started before any
            // playback can reach openNextScreen.
            handler = new Handler();
            handler.postDelayed(()->openNextScreen(), time * 1000L);
        }
        catch(Exception err) {
            ActivityDialogs.showErrorDialog(this,"",err.getMessage());
        }
    }

    /**
     * Tracks YouTube playback state as a text label. Only onVideoEnded() acts on state, moving to the next
     * screen.
     */
    private final class PlaybackListener implements YouTubePlayer.PlayerStateChangeListener {

        String playbackState = "UNINITIALIZED";

        @Override
        public void onVideoEnded() {
            playbackState = "VIDEO_ENDED";
            openNextScreen();
        }

        @Override
        public void onAdStarted() {
            playbackState = "AD_STARTED";
        }

        @Override
        public void onLoading() {
            playbackState = "LOADING";
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {

            playbackState = "ERROR (" + errorReason + ")";
            if (errorReason == YouTubePlayer.ErrorReason.EMBEDDING_DISABLED) {
            }
        }

        @Override
        public void onLoaded(String videoId) {
            playbackState = String.format("LOADED %s", videoId);
        }

        @Override
        public void onVideoStarted() {
            playbackState = "VIDEO_STARTED";
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_adv_video);
        database = AppConfig.getInstance(this);

        // true sends the exit to ActivityAppHome, otherwise to ActivityAppSignIn.
        if(getIntent().hasExtra("USER_VALIDATED")) userValidated=getIntent().getExtras().getBoolean("USER_VALIDATED");
        videoView =  findViewById(R.id.vvPlayAdv);
        skipText =  findViewById(R.id.tvSkip);

        Cursor reader = database.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ( 'ANDROID_ADVURL')",null);
        if(reader.getCount()>0) {
            reader.moveToFirst();
            videoUrl = reader.getString(0);
        }
        reader.close();

        // A value without "http" is treated as a YouTube video id, not as a file path.
        isLocal = !videoUrl.contains("http");

        // Listeners are attached before playback starts so a completion is never missed.
        setVideoListeners();

        setClickListeners();

        startSkipTimer();
        if(!isLocal) {
            if(!cached) {
                playRemoteVideo(videoUrl);
            }else if(cached && fileNames.length>0)
            {
                downloadMissingVideos();
            }
        }else{
            initYoutubePlayer();
        }

    }
    @Override
    protected void onDestroy() {
        // A recreated screen schedules its own ADVTIME exit; this one's must not fire as well.
        if(handler!=null) handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * super.onKeyDown is never called, so the activity's default key handling, back included, does
     * not run from here while the video plays.
     */
    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        return false;
    }

}
