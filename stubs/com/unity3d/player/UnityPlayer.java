// Stand-in for Unity's UnityPlayer, which ships only inside the Unity editor: logs each message
// that would reach the game.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
