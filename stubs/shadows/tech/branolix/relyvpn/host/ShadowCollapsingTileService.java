// Stand-in for the system UI's side of TileService.startActivityAndCollapse(PendingIntent) (under Robolectric
// it calls an IQSService that is not there): the PendingIntent is sent, so the activity starts as on Android.
// The rest is Robolectric's ShadowTileService.
package tech.branolix.relyvpn.host;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowCollapsingTileService extends ShadowTileService {
    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        // Unlike Android, no Quick Settings panel is collapsed here.
        pendingIntent.send();
    }
}
