/*
 * A Flutter screen that opens on the "share" route, with MainKtChannel attached to its engine as
 * in MainActivity. The static sharedText and sharedTitle are shared by every instance.
 */
package com.norrilor.smart_homes;

import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class ShareFlutterActivity extends FlutterActivity {
   public static String sharedText;
   public static String sharedTitle;
   @Override
   public final String getInitialRoute() {
      // Flutter starts on this route name instead of the default "/".
      return "share";
   }
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public final void configureFlutterEngine(FlutterEngine flutterEngine) {
      super.configureFlutterEngine(flutterEngine);
      new MainKtChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),this);
   }

}
