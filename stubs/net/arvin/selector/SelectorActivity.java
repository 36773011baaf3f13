// Stand-in for the net.arvin.selector picker screen: the system's pick/capture intents, results copied to files.
package net.arvin.selector;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Opens a chooser between the gallery (ACTION_GET_CONTENT image/*) and, when asked, the camera
 * (ACTION_IMAGE_CAPTURE, which returns a small bitmap in "data"). Each picked picture is copied to
 * a file in the cache folder; the paths go back in "key_back_pictures".
 */
public class SelectorActivity extends Activity {
    static final String EXTRA_SINGLE = "single";
    static final String EXTRA_CAMERA = "camera";
    public static final String KEY_BACK_PICTURES = "key_back_pictures";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !getIntent().getBooleanExtra(EXTRA_SINGLE, true));
        Intent chooser = Intent.createChooser(pick, null);
        if (getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        startActivityForResult(chooser, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> paths = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            try {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        paths.add(copy(clip.getItemAt(i).getUri(), i));
                    }
                } else if (data.getData() != null) {
                    paths.add(copy(data.getData(), 0));
                } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                    File file = newFile(0);
                    try (OutputStream out = new FileOutputStream(file)) {
                        ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 95, out);
                    }
                    paths.add(file.getPath());
                }
            } catch (Exception e) {
                paths.clear();
            }
        }
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(KEY_BACK_PICTURES, paths));
        }
        finish();
    }

    private String copy(Uri uri, int index) throws Exception {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = newFile(index);
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file.getPath();
    }

    private File newFile(int index) {
        File dir = new File(getCacheDir(), "selector");
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + "_" + index + ".jpg");
    }
}
