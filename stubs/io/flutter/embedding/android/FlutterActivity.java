// Stand-in for Flutter's embedding host, which is not served here: a plain Activity with no Flutter engine.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
