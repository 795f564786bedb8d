/*
 * Runs a game on a GL surface and connects the activity's lifecycle to the SDK. onCreate
 * initializes the SDK with the launch intent's key and a listener that puts each new global id in
 * the title, then turns on debug mode for the game view.
 */
package com.bradero.sample;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.bradero.ghsdk.BradeRoSdk;
import com.bradero.ghsdk.Types;

/** Example: a game's Activity using the SDK. Its launch intent may carry the game's API key. */
public class SampleGameActivity extends Activity {

    public static final String EXTRA_API_KEY = "apiKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GLSurfaceView gameView = new GLSurfaceView(this);
        setContentView(gameView);

        String apiKey = getIntent().getStringExtra(EXTRA_API_KEY);
        // A missing extra becomes the empty string, so the SDK is never given null as the key.
        BradeRoSdk.sdkInitialize(this, apiKey != null ? apiKey : "", new Types.GlobalIdListener() {
            @Override
            public void onChanged(String globalId) {
                setTitle("Global id: " + globalId);
            }
        });
        BradeRoSdk.enableDebugMode(gameView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only when the SDK's call returns false does the result reach the superclass.
        if (!BradeRoSdk.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The SDK is told first, while the activity has not yet run its own teardown.
        BradeRoSdk.onActivityDestroy();
        super.onDestroy();
    }
}
