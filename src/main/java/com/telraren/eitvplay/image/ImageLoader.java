/*
 * Entry points for loading remote images into views. A URL is first made absolute, then sent with
 * a Cookie header that carries the HttpRequester session cookies only when its host is the app
 * server's. Each request is built as a bitmap load with disk caching off. The decode size comes
 * from computeSizes: it is chosen once from the free-memory check and held in a lock-guarded
 * static until CacheClearTask resets it.
 */
package com.telraren.eitvplay.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.CommonUtils;

@SuppressWarnings("unused")
public class ImageLoader {

    /**
     * Width and height in pixels, filled lazily. It is null until the first computeSizes call and
     * again after clearSizeCache.
     */
    private static int[] imageSizes;
    private final static Object lock = new Object();

    public static void loadRounded(Context context, String url, AppCompatImageView imageView) {
        loadIntoTarget(context, url, new RoundedBitmapTarget(context, imageView, null));
    }

    public static void loadRoundedSaved(Context context, String url, AppCompatImageView imageView, String saveName) {
        loadIntoTarget(context, url, new RoundedBitmapTarget(context, imageView, null, true, saveName));
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        loadIntoTarget(context, url, new TintedBitmapTarget(imageView, null));
    }

    public static void loadIntoTarget(Context context, String url, com.bumptech.glide.request.target.Target target) {
        // Missing input makes the call a no-op rather than an error.
        if (context == null || url == null || url.isEmpty() || target == null) {
            return;
        }
        url = resolveUrl(url);
        // Session cookies go only to the app's own server host; any other host gets an empty
        // Cookie header.
        String cookies = isServerUrl(url) ? HttpRequester.getCookies() : null;
        if (cookies == null) cookies = "";
        com.bumptech.glide.load.model.LazyHeaders headers = new com.bumptech.glide.load.model.LazyHeaders.Builder()
                .addHeader("Cookie", cookies)
                .build();
        com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(url, headers);
        computeSizes(context);
        CustomRequestBuilder<Bitmap> builder = ImageRequests.with(context).asBitmap();
        // Rounded targets also get a circle crop in the request, in addition to the circular
        // drawable the target applies.
        if (target instanceof RoundedBitmapTarget) {
            builder = builder.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
        }
        builder.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).load(glideUrl).into(target);
    }

    public static void loadFragmentImage(Fragment fragment, String url, ImageView imageView) {
        if (fragment == null || url == null || url.isEmpty() || imageView == null) return;
        url = resolveUrl(url);
        String cookies = isServerUrl(url) ? HttpRequester.getCookies() : null;
        if (cookies == null) cookies = "";
        com.bumptech.glide.load.model.LazyHeaders headers = new com.bumptech.glide.load.model.LazyHeaders.Builder()
                .addHeader("Cookie", cookies)
                .build();
        com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(url, headers);
        int[] s = computeSizes(imageView.getContext());
        // The bitmap is decoded at the cached size pair, for example 250 by 133 pixels when memory
        // is not low.
        ImageRequests.with(fragment).asBitmap().override(s[0], s[1]).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).load(glideUrl).into(imageView);
    }

    public static String resolveUrl(String imageUrl) {
        if (!imageUrl.startsWith("http") && !imageUrl.startsWith("https")) {
            if (imageUrl.startsWith("//")) imageUrl = "https:" + imageUrl;
            else imageUrl = HttpRequester.SERVER_ADDR_HTTPS + imageUrl;
        }
        return imageUrl;
    }

    private static boolean isServerUrl(String url) {
        String host = Uri.parse(url).getHost();
        String serverHost = Uri.parse(HttpRequester.SERVER_ADDR_HTTPS).getHost();
        // Hosts are compared case-insensitively, and a URL with no parsable host never counts as
        // the server.
        return host != null && host.equalsIgnoreCase(serverHost);
    }


    /**
     * The first call fixes both sizes until clearSizeCache. Low memory gives 120 wide by 120 /
     * 1.875 = 64 high; otherwise the size is 250 by 133 (133.33 truncated).
     */
    private static int[] computeSizes(Context context) {
        synchronized (lock) {
            if (imageSizes == null) {
                imageSizes = new int[2];
                if (CommonUtils.isLowMemory(context)) {
                    imageSizes[0] = 120;
                    imageSizes[1] = (int) (imageSizes[0] / 1.875);
                }
                else {
                    imageSizes[0] = 250;
                    imageSizes[1] = (int) (imageSizes[0] / 1.875);
                }
                return imageSizes;
            }
            return imageSizes;
        }
    }

    /**
     * Lets the next computeSizes call re-run the memory check. Sharing the lock keeps a reset from
     * interleaving with a fill.
     */
    static void clearSizeCache() {
        synchronized (lock) {
            imageSizes = null;
        }
    }
}
