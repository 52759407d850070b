package com.valdelio.lgudavidiztmblofln;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) saying the track info could not be obtained.
 */
final class Audioplayer$19 implements Runnable {
  final Audioplayer this$0;

  Audioplayer$19(Audioplayer audioplayer)
  {
    this.this$0 = audioplayer;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
