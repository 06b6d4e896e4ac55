/*
 * Shadows MediaPlayer so that a player which fell into ERROR can be given a source again. The
 * constructor turns on emulation of calls made in a disallowed state. setDataSource moves a player
 * in ERROR back to IDLE before Robolectric's own handling runs.
 */
package host;

import android.media.MediaPlayer;

import java.io.IOException;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the phone's media framework (registered for the start and the tests in
 * robolectric.properties). A call in a state the player does not allow is answered as a device
 * answers it: an error (-38) is posted, and with no OnErrorListener it is reported as a
 * completion. After that error the player takes a source, as the native player does (its attach of
 * a new player accepts the Idle and Error states).
 */
@Implements(MediaPlayer.class)
public class PhoneMediaPlayer extends ShadowMediaPlayer {
    public PhoneMediaPlayer() {
        setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
    }

    @Override
    public void setDataSource(DataSource dataSource) throws IOException {
        // Only ERROR is reset. A source set in any other state goes to the superclass unchanged,
        // and its state rules still apply.
        if (getState() == State.ERROR) {
            setState(State.IDLE);
        }
        super.setDataSource(dataSource);
    }
}
