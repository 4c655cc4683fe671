/*
 * Defines an Android activity that shows Flutter content through FlutterActivity.
 */
package com.zaldano.app

import io.flutter.embedding.android.FlutterActivity

/**
 * With no body, all behavior is inherited unchanged from FlutterActivity.
 */
class MainActivity : FlutterActivity()
