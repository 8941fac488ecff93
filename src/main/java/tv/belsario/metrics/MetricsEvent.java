/*
 * Lists every event kind the metrics layer can report, grouped by the flow that raises it. A
 * constant's name is the text the router matches against the configured event filters and the
 * value the transport writes into the event field. Renaming a constant therefore changes what is
 * sent and which filters select it.
 */
package tv.belsario.metrics;

public enum MetricsEvent {
    NEW_SESSION,

    /***
     * Entry Point Experiences
     */
    SDK_ENTRY_POINT,
    DEVICE_SELECTION_CARD_SHOWN,
    DEVICE_SELECTED,

    /***
     * Install App Experiences
     */
    APP_INSTALL_CARD_SHOWN,
    APP_INSTALL_COMPLETED,
    APP_INSTALL_CANCELLED,
    APP_INSTALL_ERROR,
    APP_INSTALL_APPSTORE_SCREEN_SHOWN,
    APP_INSTALL_CONFIRMATION_SCREEN_SHOWN,
    APP_INSTALL_WAITING_SCREEN_SHOWN,
    /**
     * Router event filters search for a substring, so a filter of APP_INSTALL also selects this
     * constant.
     */
    MANUAL_APP_INSTALL_CARD_SHOWN,

    /**
     * Launch App Experiences
     */
    APP_LAUNCH_CONNECT_STARTED,
    APP_LAUNCH_FAILURE,
    APP_LAUNCH_SUCCESS,
    APP_CONNECTION_FAILURE,
    APP_CONNECTION_SUCCESS,
    APP_LAUNCH_CONNECT_SUCCESS,
    APP_LAUNCH_CONNECT_CANCELLED,
    APP_DISCONNECTED,

    /**
     * Video Launch Experiences
     */
    VTV_LAUNCH_CONNECT_STARTED,
    VTV_LAUNCH_FAILURE,
    VTV_LAUNCH_SUCCESS,
    VTV_CONNECTION_FAILURE,
    VTV_CONNECTION_SUCCESS,
    VTV_LAUNCH_CONNECT_SUCCESS,
    VTV_LAUNCH_CONNECT_CANCELLED,
    VTV_DISCONNECTED,

    NEW_MOBILE_VIEW,
    NEW_TV_VIEW,


    /*****
     * Device Discovery Events
     **/

    DEVICE_DISCOVERY_STARTED,
    DEVICE_DISCOVERED,


    /*****
     * Receiver Events
     */
    VZB_LINK_RECEIVED,
    SCREEN_AD_VIEW,
    SCREEN_TV_VIEW,
    SCREEN_TV_VIEW_START,
    SCREEN_TV_VIEW_DURATION,
    SCREEN_LAUNCHED,
    SCREEN_REMOTE_CONNECTED,
    SCREEN_TV_SIGNIN

}
