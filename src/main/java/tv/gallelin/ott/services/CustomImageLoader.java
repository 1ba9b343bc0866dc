/*
 * Loads images through the shared Universal Image Loader singleton, either into a group of
 * ImageViews or drawn onto a Canvas, and falls back to the tv_icon drawable. The constructor
 * builds one set of display options and initializes the singleton only if no earlier caller did.
 * The ImageView path first checks that the path ends in an image extension. Only then does it
 * start an asynchronous load whose listener puts the same result into every view. Otherwise, or if
 * starting the load throws, every view gets the placeholder at once. The Canvas path instead
 * blocks on a synchronous load.
 */
package tv.gallelin.ott.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.login.MainActivity;

public class CustomImageLoader {
    /**
     * The whole input must be non-whitespace and end in a dot plus jpg, jpeg, png, gif or bmp, in
     * any case because of (?i). For example "a.PNG" matches, while "a.png?v=2" and "my pic.jpg" do
     * not.
     */
    private static final String imgRegex = "([^\\s]+(\\.(?i)(jpe?g|png|gif|bmp))$)";
    private Context context;
    public ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    public CustomImageLoader(Context context){
        // With a null argument this relies on MainActivity.activity already being set; otherwise
        // the call throws.
        if(context == null){
            context = MainActivity.activity.getBaseContext();
        }
        this.context = context;
        // The tv_icon drawable stands in for empty URIs and failed loads. Views are reset before
        // loading, and results go to both the memory and disk caches.
        this.imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.tv_icon)
                .showImageOnFail(R.drawable.tv_icon)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        initImageLoader(context);
    }

    private void initImageLoader(Context context) {

        // The singleton is process-wide, so the isInited guard keeps whichever configuration was
        // applied first.
        if(imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        if(!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    public void loadImage(final String pathImg, final ImageView[] img) {
        boolean isImage = checkFileImage(pathImg);
        if(img != null && img.length > 0) {
            // stays true when starting the asynchronous load throws
            boolean loadFailed = false;
            if (isImage) {
                // Set before the try, so an exception thrown before the load call returns leaves
                // it true and the fallback loop below runs.
                loadFailed = true;
                try {

                    ImageLoadingListener il = new ImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            for(int i = 0; i < img.length; i++) {
                                // The cast requires tv_icon to resolve to a BitmapDrawable; each
                                // view gets the bitmap of a freshly fetched drawable.
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) emptyImage();
                                img[i].setImageBitmap(bitmapDrawable != null ? bitmapDrawable.getBitmap() : null);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            for(int i = 0; i < img.length; i++) {
                                // One decoded bitmap is set on all views; a null result falls back
                                // to the placeholder per view.
                                if (bitmap != null) {
                                    img[i].setImageBitmap(bitmap);
                                } else {
                                    BitmapDrawable bitmapDrawable = (BitmapDrawable) emptyImage();
                                    img[i].setImageBitmap(bitmapDrawable != null ? bitmapDrawable.getBitmap() : null);
                                }
                            }
                        }

                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    };

                    // No target view is passed, so the library only reports through the listener;
                    // the views are filled by the callbacks above.
                    imageLoader.loadImage(pathImg, null, imageOptions, il);

                    loadFailed = false;
                } catch (Exception e) {

                }
            }

            if (!isImage || loadFailed) {
                for (int i = 0; i < img.length; i++) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) emptyImage();
                    img[i].setImageBitmap(bitmapDrawable != null ? bitmapDrawable.getBitmap() : null);
                }
            }
        }
    }

    public void loadImage(final String pathImg, Canvas canvas, Rect rect) {
        if(canvas != null) {
            // This runs synchronously on the caller's thread; ImageLoader.getInstance() is the
            // same singleton held in the imageLoader field.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(pathImg, imageOptions);

            canvas.drawBitmap(bitmap, null, rect, null);
        }
    }

    private Drawable emptyImage() {
        // The themed getDrawable overload exists only from Lollipop; older versions use the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(R.drawable.tv_icon, context.getTheme());
        } else {
            return context.getResources().getDrawable(R.drawable.tv_icon);
        }
    }

    public static boolean checkFileImage(String input) {
        // A null input returns false before matching.
        Pattern pattern = Pattern.compile(imgRegex);
        if (input == null) {
            return false;
        }
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }
}
