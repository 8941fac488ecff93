/*
 * Checks that JSONUtils.valueForKeyPath returns null, without throwing, when a path steps past a
 * string value or into an empty array.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest {

    @Test
    public void keyPathThroughAStringOrAnEmptyArrayGivesNull() throws Exception {
        JSONObject json = new JSONObject("{\"name\": \"text\", \"items\": []}");

        assertNull(JSONUtils.valueForKeyPath(json, "name.first"));
        // An empty array has no first element, so the result is null.
        assertNull(JSONUtils.valueForKeyPath(json, "items.first"));
    }
}
