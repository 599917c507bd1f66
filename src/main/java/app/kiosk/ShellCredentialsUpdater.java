package app.kiosk;

import android.app.Application;
import android.util.Log;

import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;

import app.exit.Credentials;
import app.exit.ShellChannel;
import kotlin.io.FilesKt;
import jsonconfig.JsonDefaults;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;

public final class ShellCredentialsUpdater implements Function2 {
  public final KioskActivity activity;

  public ShellCredentialsUpdater(final KioskActivity activity) {
    this.activity = activity;
  }

  @Override
  public final Object invoke(final Object p1, final Object p2) {
    final KioskActivity activity = this.activity;
    final String apiUrl = (String)p1;
    final String token = (String)p2;
    final Application application = activity.getApplication();
    // Does nothing when the application is not a PlayerApp; an uninitialized shellChannel throws
    // instead.
    final PlayerApp playerApp = application instanceof PlayerApp ? ((PlayerApp) application) : null;
    if (playerApp != null) {
      final ShellChannel shellChannel = playerApp.shellChannel;
      if (shellChannel == null) {
        Intrinsics.throwUninitializedPropertyAccessException("shellChannel");
        throw null;
      }
      synchronized (shellChannel) {
        // Strip trailing slashes from the API URL.
        final char[] trimChars = {'/'};
        int i = apiUrl.length() - 1;
        CharSequence withoutSlashes = "";
        while (i >= 0) {
          final char c = apiUrl.charAt(i);
          int found = -1;
          for (int j = 0; j < trimChars.length; j++) {
            if (c == trimChars[j]) {
              found = j;
              break;
            }
          }
          if (found < 0) {
            withoutSlashes = apiUrl.subSequence(0, i + 1);
            break;
          }
          --i;
        }
        final String url = withoutSlashes.toString();
        final Credentials credentials = new Credentials(url, token);
        if (!(StringsKt.startsWith(url, "https://", false) && !StringsKt.isBlank(token))) {
          Log.w("ShellChannel", "refusing unusable channel credentials");
        }
        else if (!credentials.equals(shellChannel.current())) {
          try {
            final File file = shellChannel.file;
            final String encoded = JsonDefaults.defaultJson.encodeToString(Credentials.Companion.serializer(), credentials);
            final byte[] bytes = encoded.getBytes(Charsets.UTF_8);
            FilesKt.writeBytes(file, bytes);
            shellChannel.credentials = credentials;
            shellChannel.events.log("channel", "credentials updated");
          }
          catch (final Throwable t) {
            Log.w("ShellChannel", "could not store channel credentials", t);
          }
        }
      }
    }
    return Unit.INSTANCE;
  }
}
