// Stand-in for the net.arvin.selector picture picker's SelectorHelper: opens SelectorActivity for a result.
package net.arvin.selector;

import android.app.Activity;
import android.content.Intent;

/**
 * The caller's onActivityResult gets RESULT_OK and the extra "key_back_pictures": an
 * ArrayList<String> of the picked pictures' file paths.
 */
public class SelectorHelper {

    /**
     * @param single     one picture only; otherwise the gallery may return several
     * @param withCamera offer the camera beside the gallery
     */
    public static void selectPicture(Activity activity, boolean single, boolean withCamera, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SelectorActivity.class)
                .putExtra(SelectorActivity.EXTRA_SINGLE, single)
                .putExtra(SelectorActivity.EXTRA_CAMERA, withCamera), requestCode);
    }
}
