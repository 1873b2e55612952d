/*
 * Forwards the Unity activity's lifecycle, permission and result callbacks to the link library's
 * auth and purchase entry points. Auth is initialised in onCreate after the Unity player is set
 * up, and resumes and pauses with the activity.
 */
package com.norlanex.unity;

import android.content.Intent;
import android.os.Bundle;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: joins the link library to the Unity player's lifecycle.
 */
public class CustomUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AimingLinkAuth.initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AimingLinkAuth.onResume(this);
    }

    @Override
    protected void onPause() {
        // Auth is paused before the superclass pauses, the reverse of onResume, which resumes auth
        // after the superclass.
        AimingLinkAuth.onPause(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase gets the first claim on each activity result. Auth sees the result only when
        // purchase returns false, so no result reaches both.
        if (!AimingLinkPurchase.onActivityResult(this, requestCode, resultCode, data)) {
            AimingLinkAuth.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AimingLinkAuth.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Purchase is released before the superclass tears the activity down.
        AimingLinkPurchase.onDestroy(this);
        super.onDestroy();
    }
}
