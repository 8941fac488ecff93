package tv.belsario.screen.api.adapter;

/**
 * Listener to the ad events inside the video
 */
public interface IAdStatusListener extends IVideoStatusListener {

    /**
     * Pod start and end bracket the individual ads; each ad reports start, quartiles and
     * completion in between.
     */
    public void onAdPodStart();
    public void onAdStart(String adId);
    public void onAdFirstQuartile();
    public void onAdMidPoint();
    public void onAdThirdQuartile();
    public void onAdCompleted();
    public void onAdPodEnd();

}
