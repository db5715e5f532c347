/*
 * Starts the Cordova web app and layers a native video surface beneath it. The surface gets a
 * hidden, centred progress spinner sized like the web view. The web view is made transparent and
 * brought to the front, so the HTML UI draws over the video on a black backdrop. The surface is
 * then handed to a PlayerInterface registered with App.
 */
package com.selnozo.mymtv;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quadafen.android.player.view.VideoSurfaceView;
import com.evterio.plugins.players.vmnimpl.App;
import com.evterio.plugins.players.vmnimpl.PlayerInterface;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    private VideoSurfaceView videoSurfaceView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.loadUrl(launchUrl);

        videoSurfaceView = new VideoSurfaceView(this);
        videoSurfaceView.setId(R.id.video_player);

        // Copies the web view's layout params so the loading overlay matches its size.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(this.appView.getView().getLayoutParams());

        RelativeLayout loadingLayout = new RelativeLayout(this);
        loadingLayout.setLayoutParams(lp);

        ProgressBar loadingSpinner = new ProgressBar(this);
        loadingSpinner.setId(R.id.loading_panel);
        loadingSpinner.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams loadingLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        loadingLayout.addView(loadingSpinner, loadingLp);

        videoSurfaceView.addView(loadingLayout, lp);

        this.addContentView(videoSurfaceView, this.appView.getView().getLayoutParams());

        // Assumes the web view's parent is a FrameLayout; any other parent type fails this cast.
        FrameLayout parentView = (FrameLayout)this.appView.getView().getParent();
        parentView.setBackgroundColor(Color.BLACK);

        this.appView.getView().setBackgroundColor(Color.TRANSPARENT);
        this.appView.getView().bringToFront();

        // Looks the surface up again by the id set on it above.
        videoSurfaceView = findViewById(R.id.video_player);

        PlayerInterface playerInterface = new PlayerInterface(this, videoSurfaceView);
        App.setPlayer(playerInterface);
    }
}
