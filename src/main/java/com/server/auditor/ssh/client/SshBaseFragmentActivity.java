package com.server.auditor.ssh.client;

import android.support.v7.app.AppCompatActivity;

public class SshBaseFragmentActivity extends AppCompatActivity {
}
