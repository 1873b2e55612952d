// Stand-in for the Unity player: the activity the game's player activity extends.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
