package tv.belsario.utils.Async;

import android.text.TextUtils;

import java.util.List;

/**
 * One HTTP response header: its name and values.
 */
public class Header {

    private final String mName;
    private final List<String> mValues;

    public Header(String name, List<String> values) {
        mName = name;
        mValues = values;
    }

    public String getName() {
        return mName;
    }

    /** @return the values joined with ", ", as they would stand in one header line */
    public String getValue() {
        // For example, ["gzip", "br"] gives "gzip, br". Null values give null, and toString then
        // prints "name: null".
        return (mValues != null) ? TextUtils.join(", ", mValues) : null;
    }

    @Override
    public String toString() {
        return mName + ": " + getValue();
    }
}
