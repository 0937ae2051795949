package com.lilithgames.mrpumpkin2.gp;

import android.app.Activity;

/**
 * Stand-in for the Unity player activity that the game's MainActivity extends; the Unity engine
 * is not part of this project. A plain Activity, so the SDK's activity callbacks run.
 */
public class UnityPlayerActivity extends Activity {
}
