package tv.belsario.screen.api.adapter;

/**
 * Listener to volume changes of the player
 */
public interface IVolumeStatusListener {

    /**
     * Called with the player's new volume.
     */
    public void onVolumeChanged(float volume);
}
