// Stand-in for Unity's GoogleUnityActivity, which ships only inside the Unity editor: a plain
// Activity for MainActivity to extend.
package com.google.unity;

import android.app.Activity;

public class GoogleUnityActivity extends Activity {
}
