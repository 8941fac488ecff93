package tv.belsario.screen.api.adapter;

/**
 * Base of the physical remote adapters. The activity they inject keys into is kept the same way
 * as a player adapter's, so this adds only the constructors.
 */
public abstract class BasePhysicalRemoteAdapter extends BelsarioPlayerAdapter {

    public BasePhysicalRemoteAdapter() {
        super();
    }

    /**
     * adapterAfter is passed to BelsarioPlayerAdapter unchanged.
     */
    public BasePhysicalRemoteAdapter(VZBAdapter adapterAfter) {
        super(adapterAfter);
    }
}
