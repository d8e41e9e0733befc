/*
 * Plays one video in a JZVideoPlayerStandard view and wires five buttons that download the video
 * and then either confirm it or share it. The source is a local file path when the intent sets
 * isDownload, and otherwise the URL at index pos of JvVideoListActivity.video_array. Each button
 * stores a code in task, checks connectivity, shows an interstitial, and calls setDownload from
 * the ad callback. setDownload either asks for storage permission, which
 * onRequestPermissionsResult resumes, or starts DownloadFileFromURL directly. That task saves the
 * file, registers it with the media store, and reads task only once the download ends, so the last
 * button pressed decides what happens.
 */
package com.sybetro.videostatus;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayerStandard;

import com.facebook.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class JvVideoPlayActivity extends AppCompatActivity {
    /**
     * Index into JvVideoListActivity.video_array, taken from the "position" extra with 0 as the
     * default. It is read only when isDownload is false.
     */
    int pos;
    String cat = "";
    /**
     * Action code for onPostExecute: "1" is download only, "2" is the system share chooser, and
     * "3", "4" and "5" share to one fixed app package.
     */
    String task = "1";
    JZVideoPlayerStandard videoPlayer;
    private RelativeLayout bannerAdContainer;
    /**
     * Storage permissions checked and requested before each download. Only the first entry's
     * result is checked once the user answers.
     */
    String[] PERMISSIONS;
    boolean isAdShow = true;
    AdView mAdView;
    /**
     * Local file path from the intent, used only when isDownload is true.
     */
    String path = "";
    /**
     * When true, the video is a file already on the device, so the download button is hidden and
     * that file is played and shared.
     */
    boolean isDownload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        PERMISSIONS = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
        pos = getIntent().getIntExtra("position", 0);
        cat = getIntent().getStringExtra("cat");
        // Missing extras leave path and cat null. path is only dereferenced on the isDownload
        // branch.
        path = getIntent().getStringExtra("path");
        isDownload = getIntent().getBooleanExtra("isDownload", false);

        videoPlayer = findViewById(R.id.videoPlayer);
        if (isDownload) {
            findViewById(R.id.img_download).setVisibility(View.GONE);
            videoPlayer.setUp(path,
                    JZVideoPlayerStandard.SCREEN_WINDOW_NORMAL, "");
        } else
            videoPlayer.setUp(JvVideoListActivity.video_array.get(pos).getSong_url(),
                    JZVideoPlayerStandard.SCREEN_WINDOW_NORMAL, "");
        // Playback starts as soon as the activity is created.
        videoPlayer.startVideo();

        findViewById(R.id.img_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // task is set before the ad is shown so that the callback, and later
                // onPostExecute, see this button's action.
                task = "1";
                // With no connection only an alert is shown, so no ad appears and no download
                // starts.
                if (!JvInterAd.getInstance().isInternetOn(JvVideoPlayActivity.this)) {
                    JvInterAd.getInstance().alert(JvVideoPlayActivity.this);
                } else {
                    JvInterAd.getInstance().displayInterstitial(JvVideoPlayActivity.this, new JvInterAd.MyCallback() {
                        @Override
                        public void callbackCall() {
                            setDownload();
                        }
                    });
                }
            }
        });

        findViewById(R.id.img_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task = "2";
                if (!JvInterAd.getInstance().isInternetOn(JvVideoPlayActivity.this)) {
                    JvInterAd.getInstance().alert(JvVideoPlayActivity.this);
                } else {
                    // This share button and rl_wht use JvFbAd for the interstitial, but the
                    // connectivity check still goes through JvInterAd.
                    JvFbAd.getInstance().displayInterstitial(JvVideoPlayActivity.this, new JvFbAd.MyCallback() {
                        @Override
                        public void callbackCall() {
                            setDownload();
                        }
                    });
                }
            }
        });

        findViewById(R.id.rl_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task = "3";
                if (!JvInterAd.getInstance().isInternetOn(JvVideoPlayActivity.this)) {
                    JvInterAd.getInstance().alert(JvVideoPlayActivity.this);
                } else {
                    JvInterAd.getInstance().displayInterstitial(JvVideoPlayActivity.this, new JvInterAd.MyCallback() {
                        @Override
                        public void callbackCall() {
                            setDownload();
                        }
                    });
                }
            }
        });

        findViewById(R.id.rl_wht).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The codes follow the buttons, not their screen order: rl_wht sets "5" and rl_ins
                // sets "4".
                task = "5";
                if (!JvInterAd.getInstance().isInternetOn(JvVideoPlayActivity.this)) {
                    JvInterAd.getInstance().alert(JvVideoPlayActivity.this);
                } else {
                    JvFbAd.getInstance().displayInterstitial(JvVideoPlayActivity.this, new JvFbAd.MyCallback() {
                        @Override
                        public void callbackCall() {
                            setDownload();
                        }
                    });
                }
            }
        });

        findViewById(R.id.rl_ins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task = "4";
                if (!JvInterAd.getInstance().isInternetOn(JvVideoPlayActivity.this)) {
                    JvInterAd.getInstance().alert(JvVideoPlayActivity.this);
                } else {
                    JvInterAd.getInstance().displayInterstitial(JvVideoPlayActivity.this, new JvInterAd.MyCallback() {
                        @Override
                        public void callbackCall() {
                            setDownload();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs only from an ad callback. Request code 801 must match the case in
     * onRequestPermissionsResult, which starts the same download once permission is granted. For a
     * saved file such as .../clip.mp4 the name argument is "clip", so the target is clip.mp4 in
     * the app folder.
     */
    public void setDownload() {
        if (!JvInterAd.getInstance().hasPermissions(JvVideoPlayActivity.this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(JvVideoPlayActivity.this, PERMISSIONS, 801);
        } else {
            // The arguments are the source URL and then the name used for the .mp4 file. A saved
            // file is its own source.
            new DownloadFileFromURL().execute(isDownload ? new String[]{Uri.fromFile(new File(path)).toString(), new File(path).getName().replaceFirst("\\.mp4$", "")}
                    : new String[]{JvVideoListActivity.video_array.get(pos).getSong_url(), JvVideoListActivity.video_array.get(pos).getName()});
        }
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed only if one was assigned.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 801: {
                // An empty grantResults array, as when the request is interrupted, matches neither
                // branch, so nothing happens and the user must tap again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the arguments built in setDownload, so both places must change
                    // together.
                    new DownloadFileFromURL().execute(isDownload ? new String[]{Uri.fromFile(new File(path)).toString(), new File(path).getName().replaceFirst("\\.mp4$", "")}
                            : new String[]{JvVideoListActivity.video_array.get(pos).getSong_url(), JvVideoListActivity.video_array.get(pos).getName()});
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(JvVideoPlayActivity.this, "You must accept permissions.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Downloads the video on screen into the app's folder on external storage while showing a
     * progress dialog. The share action then runs on the UI thread.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Set to the target just before writing and reset to null on any exception. onPostExecute
         * treats null as failure.
         */
        File videoFile;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user. A maximum of 100 lets the published
            // values be plain percentages.
            pDialog = new ProgressDialog(JvVideoPlayActivity.this);
            pDialog.setMessage("Downloading file. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.setCancelable(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // f_url[0] is the source URL and f_url[1] is the file name without the extension.
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // The length is -1 when the server does not report it. In that case an existing
                // file never matches and is always rewritten.
                int lenghtOfFile = conection.getContentLength();
                // Data is read through a second stream from openStream, separate from the
                // connection above, which is used only for the length.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // The folder is named after the app_name string and sits at the top of external
                // storage.
                File root = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) + File.separator);
                // The result of mkdirs is ignored. If the folder cannot be made, FileOutputStream
                // throws and the catch block handles it.
                root.mkdirs();
                File target = new File(root, f_url[1] + ".mp4");
                // Canonical paths resolve "..", so a name such as "../x" ends up outside root and
                // is rejected. The added separator also rejects a sibling folder whose name starts
                // with root's name.
                if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    input.close();
                    throw new IOException("Invalid file name: " + f_url[1]);
                }
                videoFile = target;
                // An existing file of the same name and full length is kept and not downloaded
                // again. onPostExecute still registers and shares it.
                if (videoFile.exists() && videoFile.length() == lenghtOfFile) {
                    input.close();
                } else {
                    OutputStream output = new FileOutputStream(videoFile);
                    byte data[] = new byte[1024];
                    long total = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // The guard prevents a division by zero when the length is unknown. For
                        // example, 512000 of 2048000 bytes gives 25. total is a long, so total*100
                        // cannot overflow int.
                        if (lenghtOfFile > 0)
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
            } catch (Exception e) {
                // onPostExecute runs either way, and stops when no file was chosen or saved.
                videoFile = null;
                Log.e("Error: ", String.valueOf(e.getMessage()));
            }
            // The result is unused. Success is signalled through videoFile.
            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {
            // Parses back the percentage string built in doInBackground.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The dialog is dismissed first so it closes on failure too.
            pDialog.dismiss();
            if (videoFile == null) {
                return;
            }
            // The file is added to the media store through its absolute path so gallery apps list
            // it. This also happens when an existing file was kept.
            ContentValues content = new ContentValues();
            content.put(MediaStore.Video.VideoColumns.DATA, videoFile.getAbsolutePath());
            content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            JvVideoPlayActivity.this.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
            if (task.equals("1")) {
                Toast.makeText(JvVideoPlayActivity.this, "Download Completed...", Toast.LENGTH_SHORT).show();
            } else if (task.equals("2")) {
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    // The authority is the package name plus ".provider", which must match a
                    // FileProvider declared by the app.
                    Uri videoUri = FileProvider.getUriForFile(JvVideoPlayActivity.this, getPackageName() + ".provider", videoFile);
                    sharingIntent.setType("video/*");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                    startActivity(Intent.createChooser(sharingIntent, "Share Video"));
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            } else if (task.equals("3")) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                Uri videoUri = FileProvider.getUriForFile(JvVideoPlayActivity.this, getPackageName() + ".provider", videoFile);
                sharingIntent.setType("video/*");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                // setPackage limits the intent to one app, so the chooser offers only that app's
                // activities.
                sharingIntent.setPackage("com.facebook.katana");
                // The install check comes after the intent is built, and on failure only a toast
                // is shown.
                if (isPackageInstalled("com.facebook.katana", getApplicationContext()))
                    startActivity(Intent.createChooser(sharingIntent, "Share Video"));
                else
                    Toast.makeText(getApplicationContext(), "Facebook have not been installed.", Toast.LENGTH_LONG).show();
            } else if (task.equals("4")) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                Uri videoUri = FileProvider.getUriForFile(JvVideoPlayActivity.this, getPackageName() + ".provider", videoFile);
                sharingIntent.setType("video/mp4");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                sharingIntent.setPackage("com.instagram.android");
                if (isPackageInstalled("com.instagram.android", getApplicationContext()))
                    startActivity(Intent.createChooser(sharingIntent, "Share Video"));
                else
                    Toast.makeText(getApplicationContext(), "Instagram have not been installed.", Toast.LENGTH_LONG).show();
            } else if (task.equals("5")) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                Uri videoUri = FileProvider.getUriForFile(JvVideoPlayActivity.this, getPackageName() + ".provider", videoFile);
                sharingIntent.setType("video/mp4");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                sharingIntent.setPackage("com.whatsapp");
                if (isPackageInstalled("com.whatsapp", getApplicationContext()))
                    startActivity(Intent.createChooser(sharingIntent, "Share Video"));
                else
                    Toast.makeText(getApplicationContext(), "WhatsApp have not been installed.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true when the package manager can resolve the package name and false on
     * NameNotFoundException. No other exception is caught.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the player does not handle the back press itself.
        if (!JZVideoPlayerStandard.backPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        // All players are released whenever the activity is paused, so playback stops when it
        // leaves the foreground.
        JZVideoPlayerStandard.releaseAllVideos();
        super.onPause();
    }
}
