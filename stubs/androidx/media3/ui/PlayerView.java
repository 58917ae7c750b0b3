// Stand-in for androidx.media3.ui.PlayerView (media3), for running under Robolectric: there is no video
// surface, so the view draws a plain solid frame while its player has rendered a frame.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    /** The colour of the "video" drawn once the player has rendered. */
    private static final int FRAME_COLOR = 0xFF37474F;

    private Player player;
    private boolean useController = true;

    public PlayerView(Context context) {
        super(context);
    }

    public boolean getUseController() { return useController; }

    public void setUseController(boolean useController) { this.useController = useController; }

    public Player getPlayer() { return player; }

    public void setPlayer(Player newPlayer) {
        player = newPlayer;
        setBackground(null);
        if (newPlayer == null) return;
        newPlayer.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {
                if (player == newPlayer) setBackgroundColor(FRAME_COLOR);
            }
        });
    }
}
