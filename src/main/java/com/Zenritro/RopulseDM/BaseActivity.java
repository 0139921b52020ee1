package com.Zenritro.RopulseDM;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of every activity: the support library's AppCompatActivity, which gives the action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
