// Stand-in for ParcelFileDescriptor.getFd() on a descriptor that is not a file Robolectric opened, such as the
// TUN of ShadowTunBuilder (Robolectric's getFd reads only the files it opened): as on Android, the number of
// the descriptor it holds. The rest is Robolectric's ShadowParcelFileDescriptor.
package tech.branolix.relyvpn.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowDescriptorParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int getFd() {
        // Unlike Android, this throws no IllegalStateException once the descriptor has been
        // closed.
        return ReflectionHelpers.<Integer>getField(getFileDescriptor(), "fd");
    }
}
