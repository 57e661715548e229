/*
 * Shows one full-screen picture over a background picture, either a guide page chosen by index or
 * the discount picture. The factory methods store the kind and page in the arguments, onCreate
 * turns them into two URLs through GuideManager, and onViewCreated binds the views and starts both
 * Glide loads. For each URL a local asset named by GuideManager's cache name is preferred.
 * Otherwise the remote URL is loaded, with the matching local asset as the error fallback. The
 * progress bar is hidden when the content load ends, and on the remote path also when the
 * background load ends.
 */
package ru.zenrenix.taxophone.fragments;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.guide.GuideManager;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;

public class ImageFragment
        extends BaseInputFragment {
    /**
     * Argument keys written by the factory methods and read back in onCreate.
     */
    private static final String IMAGE_FRAGMENT_ARGS_PAGE = "IMAGE_FRAGMENT_ARGS_PAGE";
    private static final String IMAGE_FRAGMENT_ARGS_TYPE = "IMAGE_FRAGMENT_ARGS_TYPE";

    /**
     * Values for the type argument; onCreate treats any value other than the discounts one as a
     * guide page.
     */
    private static final String IMAGE_TYPE_GUIDES = "IMAGE_TYPE_GUIDES";
    private static final String IMAGE_TYPE_DISCOUNTS = "IMAGE_TYPE_DISCOUNTS";

    /**
     * Guide page passed to getGuideScreen; stays 0 for discount instances because only the guide
     * factory stores a page.
     */
    private int pageIndex;
    private String imageType;
    /**
     * Both URLs are set in onCreate; loadImages skips an image whose URL is null or empty.
     */
    private String backgroundUrl;
    private String contentUrl;
    private ImageView contentImage;
    private ImageView backgroundImage;
    private ProgressBar progressBar;

    @NonNull
    public static ImageFragment newDiscountsInstance() {
        final ImageFragment fragment = new ImageFragment();

        final Bundle args = new Bundle();
        args.putString(IMAGE_FRAGMENT_ARGS_TYPE, IMAGE_TYPE_DISCOUNTS);
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    public static ImageFragment newGuideInstance(int index) {
        final ImageFragment fragment = new ImageFragment();

        final Bundle args = new Bundle();
        args.putInt(IMAGE_FRAGMENT_ARGS_PAGE, index);
        args.putString(IMAGE_FRAGMENT_ARGS_TYPE, IMAGE_TYPE_GUIDES);
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    private RequestListener<Drawable> createLoadListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e,
                                        Object model,
                                        Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource,
                                           Object model,
                                           Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };
    }

    @NonNull
    private RequestListener<Drawable> createImageListener(boolean showProgress) {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e,
                                        Object model,
                                        Target<Drawable> target, boolean isFirstResource) {
                if (showProgress) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource,
                                           Object model,
                                           Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                if (showProgress) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }
        };
    }

    @NonNull
    private Uri resolveUri(@NonNull String url) {
        final String assetPath = GuideManager.getInstance().getAssetName(url);
        return Uri.parse(GuideManager.getInstance().getAssetUrl(GuideManager.getInstance().getCacheName(assetPath)));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            pageIndex = getArguments().getInt(IMAGE_FRAGMENT_ARGS_PAGE, 0);
            imageType = getArguments().getString(IMAGE_FRAGMENT_ARGS_TYPE, IMAGE_TYPE_GUIDES);
        }

        // With arguments present but no type key, getString's default makes this the guide branch.
        switch (imageType) {
            case IMAGE_TYPE_DISCOUNTS: {
                contentUrl = GuideManager.getInstance().getDiscountImage();
                backgroundUrl = GuideManager.getInstance().getDiscountBackgroundImage();
                break;
            }
            // any other type is shown as a guide page
            case IMAGE_TYPE_GUIDES:
            default: {
                contentUrl = GuideManager.getInstance().getGuideScreen(pageIndex);
                backgroundUrl = GuideManager.getInstance().getGuideScreensBackground();
                break;
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    private void loadImage(@NonNull String url,
                           @NonNull ImageView target,
                           boolean showProgress) {
        RequestBuilder request;
        // Local path: the cache name of the URL already exists as an asset, so the local URI is
        // loaded with full disk caching and no error fallback.
        if (GuideManager.getInstance().hasAsset(GuideManager.getInstance().getCacheName(url))) {
            request = Glide.with(this)
                    .load(Uri.parse(GuideManager.getInstance().getAssetUrl(GuideManager.getInstance().getCacheName(url))))
                    .listener(createImageListener(showProgress))
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            // A black placeholder fills the view until the drawable arrives; the casts are needed
            // because the request is held as a raw RequestBuilder.
            request = (RequestBuilder) request.placeholder(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.black)));
        } else {
            // Remote path: the URL itself is loaded with automatic disk caching, and if it fails
            // Glide runs the error request, which loads the local asset from resolveUri.
            request = Glide.with(this)
                    .load(url)
                    .error(Glide.with(this)
                    .load(resolveUri(url)).
                                                 diskCacheStrategy(DiskCacheStrategy.ALL)
                                                 .listener(createLoadListener()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(createLoadListener());
            request = (RequestBuilder) request.placeholder(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.black)));
        }

        // skipMemoryCache(true) keeps the result out of the memory cache, so every load is served
        // from disk or the network.
        request = (RequestBuilder) ((RequestBuilder) request.skipMemoryCache(true));
        request.into(target);
    }

    /**
     * The content picture drives the progress bar (showProgress true) and the background does not.
     */
    private void loadImages() {
        if (!TextUtils.isEmpty(contentUrl)) {
            loadImage(contentUrl, contentImage, true);
        }

        if (!TextUtils.isEmpty(backgroundUrl)) {
            loadImage(backgroundUrl, backgroundImage, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backgroundImage = view.findViewById(R.id.image_background);
        contentImage = view.findViewById(R.id.image_content);
        // These fields must be bound before loadImages, since loadImage and both listeners use
        // them.
        progressBar = view.findViewById(R.id.download_progress);

        loadImages();
    }
}
